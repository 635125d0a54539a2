package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.io.IOException;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * The application: the core with the MIDlet's answers (app properties, System properties, the
 * record stores, the PIM contacts, files, SMS) and the screens: the splash, the language choice, the
 * provisioning wizard on a first run, the main tabs (a mail tab per account, the calendar and the
 * contacts), the PIN lock and the exit dialog.
 */
public final class SdccApplication extends CoreClient implements CommandListener, ChangeListener, Attachable {

	/** time the splash stays up */
	private static final long SPLASH_DELAY = 2500L;

	/** interval of the clock refresh in the title bars */
	private static final long CLOCK_INTERVAL = 60000L;

	/** delay of the auto-start alarm registered at exit */
	private static final long AUTO_START_DELAY = 15L * 60000L;

	/** generic info key of the device id made on the first start */
	private static final int DEVICE_ID_KEY = 10005;

	/** tab ids of the calendar and the contacts (content ids; mail tabs use the account id) */
	private static final int CALENDAR_TAB = 257;
	private static final int CONTACTS_TAB = 261;

	private static SdccApplication app;

	/** true while a PIN lock is set by the settings; cleared when the user saved the settings */
	public static boolean pinEnforced;

	private final MIDlet midlet;

	/** the main screen: a tab per mail account, the calendar and the contacts */
	public TabCanvas tabs;

	/** the mail views by account (the mail tabs of the main screen) */
	public TabCanvas folderViews;

	private boolean started;

	/** the accounts the main tabs were made for (accountKey) */
	private String tabKey = "";

	private EmptyPanel splash;

	private CancellableTask splashTask;

	private FlushTask clockTask;

	private SmsMessageHandler smsHandler;

	private DatagramHandler datagramHandler;

	public SdccApplication(MIDlet midlet) {
		this.midlet = midlet;
		app = this;
		instance = this;
		settingsNotifier = this;
	}

	public static SdccApplication getInstance() {
		return app;
	}

	public static SdccApplication getInstance2() {
		return app;
	}

	public static SdccApplication getAppContext() {
		return app;
	}

	public static MIDlet getMidlet() {
		return app.midlet;
	}

	// ---- start

	/**
	 * The start (Z7Socrates.startApp): the core (storage, accounts, texts, relay session, handlers,
	 * scheduler), the splash, the wake-up listener, then the first screen after the splash delay.
	 */
	public final void saveGenericInfo() {
		if (started) {
			showUI(true);
			return;
		}
		started = true;
		UiBridge.setHandler(new ScreenEventHandler());
		UiBridge.setChangeListener(UiBridge.handler);
		Z7Socrates.getDisplayManager();

		start2(new SocketStream(), new StreamCodec());

		splash = new EmptyPanel(this);
		splash.splashMode = true;
		Z7Socrates.setCurrentDisplayable(splash);

		if (Flags.flags[10] && Config.notifyEnabled) {
			new EventMenuNotifier().initialize();
		}
		startTriggerListener();

		clockTask = new FlushTask(this);
		scheduleTask(clockTask, CLOCK_INTERVAL, CLOCK_INTERVAL);
		splashTask = new CancellableTask(this);
		scheduleTask(splashTask, SPLASH_DELAY);
	}

	/** Listens for the relay's wake-ups by SMS (mode 1) or UDP (mode 2) on the configured port */
	private void startTriggerListener() {
		int port = getSmsPort();
		if (port <= 0) {
			return;
		}
		switch (getTriggerMode()) {
		case 1:
			smsHandler = new SmsMessageHandler(getSettings(), port);
			smsHandler.start3();
			break;
		case 2:
			datagramHandler = new DatagramHandler(getSettings(), port);
			datagramHandler.register();
			break;
		default:
			break;
		}
	}

	protected final void onPreStart() {
		Log.info(new StringBuffer().append("SDCC starting ").append(getAppProperty("MIDlet-Name"))
				.append(' ').append(getAppProperty("MIDlet-Version")).toString());
	}

	protected final void onGenericInfoLoaded(boolean loaded) {
		if (!loaded) {
			Log.info("SDCC first start, no generic info yet");
		}
		if (getGenericInfo(DEVICE_ID_KEY) == null) {
			Random random = new Random(System.currentTimeMillis() ^ jitterSeed);
			setGenericInfo(DEVICE_ID_KEY, new StringBuffer().append(Long.toString(random.nextLong() & 0x7fffffffffffffffL, 36))
					.append(Integer.toString(random.nextInt() & 0x7fffffff, 36)).toString());
		}
	}

	/** The stores are record stores pooled in the MIDlet suite */
	public final Persistence openStore(int store, int idBase) {
		return new PooledRecordStore(store, idBase);
	}

	// ---- screens

	/**
	 * The first screen after the splash: the language choice while no language is chosen, else the
	 * start screen.
	 */
	public final void showUI(boolean resumed) {
		Locales locales = Locales.getInstance();
		if (!locales.hasLocale() && locales.getLocaleNames().length > 1) {
			Z7Socrates.setCurrentDisplayable(new ListSelectDisplay());
			return;
		}
		showStartScreen(null, resumed);
	}

	/** A language was chosen in the language choice */
	public final void onLocaleSelected(boolean hasAccounts) {
		showStartScreen(null, false);
	}

	/**
	 * The provisioning wizard when there is no account yet, else the main tabs with the given account
	 * (or the current one) selected.
	 */
	public final void showStartScreen(Account account, boolean resumed) {
		if (resumed && tabs != null && AccountRegistry.hasAccounts()) {
			Z7Socrates.setCurrentDisplayable(tabs);
			return;
		}
		if (!AccountRegistry.hasAccounts()) {
			tabs = null;
			folderViews = null;
			new ProvisioningWizard().setStage(0, false);
			return;
		}
		showMainScreen(account);
	}

	private void showMainScreen(Account selected) {
		AccountList store = getStore();
		if (selected != null) {
			store.setCurrentAccount(selected);
		}
		TabCanvas main = new TabCanvas();
		ObjectList accounts = store.accounts.getAccounts();
		for (int i = 0; i < accounts.size(); i++) {
			Account account = (Account) accounts.get(i);
			main.addTab(account.accountId, EmailFolderView.getInstance());
			TaskScheduler.submitRunnable(new CloseTask(this, account), "SDCC.start.refresh");
		}
		main.addTab(CALENDAR_TAB, CalendarManager.forAccount(store.getActiveAccount()));
		main.addTab(CONTACTS_TAB, ItemList.open(main));
		tabs = main;
		folderViews = main;
		tabKey = accountKey();
		Account current = store.getCurrentAccount();
		if (current != null) {
			main.selectTabById(current.accountId);
			if (current == accounts.get(0)) {
				// the first tab is selected from the start: selecting it again does not open its folder
				main.getCurrentTab().onTabChanged(current.accountId, true);
			}
		}
		Z7Socrates.setCurrentDisplayable(main);
	}

	/**
	 * Back from the top settings screen: the main tabs when there are accounts; else the exit
	 * dialog, or with hide the dialog that sends what is pending and hides the application.
	 */
	public final void exitApp(Displayable from, boolean hide) {
		if (!hide && tabs != null && AccountRegistry.hasAccounts()) {
			Z7Socrates.setCurrentDisplayable(tabs);
			return;
		}
		InfoDialog dialog = new InfoDialog(Strings.exitAppPrompt, 64);
		if (hide) {
			dialog.setCommands(Commands.exitAfterSync, Commands.back);
			dialog.setListener(new ExitCommandListener());
		} else {
			dialog.setCommands(Commands.exitAfterSync, Commands.exit);
			dialog.setListener(new CommandListener2(this));
		}
		CommandCanvas.pushDialog(dialog);
	}

	/** The user accepted the upgrade: the download opens in the browser, then the application ends */
	public final void updateClient(long build) {
		String url = getAppProperty("MIDlet-Jar-URL");
		Log.info(new StringBuffer().append("SDCC upgrade to ").append(build).append(" from ").append(url).toString());
		if (url == null) {
			CommandCanvas.showDialog(Strings.NOTICE_TEXT, 4096, null);
			return;
		}
		new PlatformRequestThread(this, url).start();
	}

	/** The about page (help URL) */
	public static void checkAutoStartExit() {
		UiUtils.showFormattedMessage("about");
	}

	public static void launch() {
		checkAutoStartExit();
	}

	/** The new-mail alert of the external display was dismissed */
	public final void commandAction(Command c, Displayable d) {
		if (tabs != null) {
			Z7Socrates.setCurrentDisplayable(tabs);
		}
	}

	/** The message of a core that ended by itself was read: the application ends */
	public final void onDialogCommand(Command c, InfoDialog dialog) {
		midlet.notifyDestroyed();
	}

	/** A task of "send all pending" (SyncHandler.forceSendAll) finished */
	public final void onChange(Task task, Result result) {
		Log.debug(new StringBuffer().append("SDCC pending sent: ").append(task).append(' ').append(result).toString());
		UiBridge.serviceRepaints();
	}

	// ---- SMS

	/** Sends a text message; @return true if it went out */
	public static boolean sendSms(String to, String text) {
		MessageConnection connection = null;
		try {
			String address = new StringBuffer().append("sms://").append(to).toString();
			connection = (MessageConnection) Connector.open(address);
			TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
			message.setAddress(address);
			message.setPayloadText(text);
			connection.send(message);
			return true;
		} catch (Exception e) {
			Log.error(new StringBuffer().append("SDCC SMS to ").append(to).append(" failed").toString(), e);
			return false;
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (IOException e) {
				}
			}
		}
	}

	// ---- the core's hooks

	/** @return true if the application should start by itself later (it has accounts to keep in sync) */
	public static boolean loadGenericInfo() {
		return AccountRegistry.hasAccounts();
	}

	protected final void onShutdown(boolean registerAlarm) {
		exiting = true;
		shutDown(true, registerAlarm);
		midlet.notifyDestroyed();
	}

	protected final void onShutdownHook(boolean registerAlarm) {
		super.onShutdownHook(registerAlarm);
		if (!registerAlarm && !exiting) { // the core ended by itself (remote wipe, a failed start): so does the application, once its message is read
			exiting = true;
			InfoDialog message = CommandCanvas.getTopDialog();
			if (message == null) {
				midlet.notifyDestroyed();
			} else {
				message.setListener(this);
			}
		}
		if (registerAlarm) {
			try {
				PushRegistry.registerAlarm(midlet.getClass().getName(), System.currentTimeMillis() + AUTO_START_DELAY);
			} catch (Exception e) {
				Log.warn("SDCC could not register the auto-start alarm", e);
			}
		}
	}

	protected final void release() {
		if (splashTask != null) {
			splashTask.cancel();
		}
		if (clockTask != null) {
			clockTask.cancel();
		}
		if (smsHandler != null) {
			smsHandler.stop();
		}
		if (datagramHandler != null) {
			datagramHandler.unregister();
		}
	}

	/** The MSISDN was confirmed (or not) by the relay */
	public final void onResult(boolean result) {
		Log.info(new StringBuffer().append("SDCC MSISDN confirmed: ").append(result).toString());
	}

	/** The application goes to the background: no keep-alive while suspended */
	public final void onPause() {
		suspended = true;
		Z7Socrates.sendToBackground();
	}

	/**
	 * The inactivity timer ticked (ActionTimerTask 1): the PIN lock comes back when the user has been
	 * inactive for the set time and no lock is up, else the timer is set from the last activity
	 */
	public final void onResume() {
		suspended = false;
		if (isPinLockOn() && !CommandCanvas.busy) {
			Short minutes = (Short) SettingsMediator.getSettingValue(new Z7Setting((short) 0, 0, 11));
			if (System.currentTimeMillis() - lastUserActivity >= minutes.shortValue() * 60000L) {
				CommandCanvas.showBusy();
			} else {
				setInactivityTimer();
			}
		}
	}

	private static boolean isPinLockOn() {
		Boolean on = (Boolean) SettingsMediator.getSettingValue(new Z7Setting((short) 0, 0, 9));
		return on != null && on.booleanValue();
	}

	/** The PIN lock settings changed on the relay: @return true if the PIN lock is on now */
	public final boolean onSettingsChanged() {
		pinEnforced = isPinLockOn();
		return pinEnforced;
	}

	/**
	 * The accounts changed: when the main tabs are up they are made again if an account came or went,
	 * else repainted.
	 */
	public final void onContactChanged(Account account, boolean show) {
		if (tabs == null && !show) {
			return;
		}
		boolean visible = tabs != null && Z7Socrates.getCurrentDisplayable() == tabs;
		if (!show && visible && tabKey.equals(accountKey())) {
			tabs.repaint();
		} else if (visible || show) {
			showStartScreen(account, false);
		} else {
			tabs = null;
			folderViews = null;
		}
	}

	/** @return the ids of the accounts, as the main tabs show them */
	private static String accountKey() {
		StringBuffer key = new StringBuffer();
		ObjectList accounts = getDatabase().getAccounts();
		for (int i = 0; i < accounts.size(); i++) {
			key.append(((Account) accounts.get(i)).accountId).append(',');
		}
		return key.toString();
	}

	/** An account finished its sign-in: the main tabs with it */
	public final void onContactAdded(Account account) {
		CommandCanvas.clearDialogs();
		showStartScreen(account, false);
	}

	protected final boolean canSelfShutdown() {
		return inBackground;
	}

	public final boolean isOnline() {
		return !inBackground && !pauseRequested;
	}

	public final boolean isRoaming() {
		return Config.isRoaming();
	}

	public final String getStringSetting(String key) {
		String value = getAppProperty(key);
		return value != null ? value : System.getProperty(key);
	}

	public final String getAppProperty(String key) {
		return midlet.getAppProperty(key);
	}

	public final String getPlatformProperty(String key) {
		return System.getProperty(key);
	}

	public final FileHandle openFile(String fileName, int mode) {
		return new FileHandle(fileName, mode);
	}

	/** @return true if an account subscribed that feature of that service */
	public final boolean hasFeature(int serviceId, int featureId) {
		ObjectList accounts = getDatabase().getAccounts();
		for (int i = 0; i < accounts.size(); i++) {
			java.util.Vector features = ((Account) accounts.get(i)).subscribedFeatures;
			for (int j = 0; j < features.size(); j++) {
				int[] f = (int[]) features.elementAt(j);
				if (f[0] == serviceId && f[1] == featureId) {
					return true;
				}
			}
		}
		return false;
	}

	public final ContactSelection createContactManager() {
		return new PIMContactManager();
	}

	public final String getDeviceId() {
		return (String) getGenericInfo(DEVICE_ID_KEY);
	}

	/** Port of the wake-up listener (MIDlet property Trigger-Port), 0 for none */
	public final int getSmsPort() {
		String port = getAppProperty("Trigger-Port");
		try {
			return port != null ? Integer.parseInt(port.trim()) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Wake-up by SMS (1) or UDP (2), MIDlet property Trigger-Mode "sms" or "udp"; 0 for none */
	public final int getTriggerMode() {
		String mode = getAppProperty("Trigger-Mode");
		if ("sms".equals(mode)) {
			return 1;
		}
		if ("udp".equals(mode)) {
			return 2;
		}
		return 0;
	}

	public final boolean isValidationAvailable() {
		String method = Strings.validationMethod;
		return method != null && method.length() > 0;
	}

	public final String getUserAgent() {
		return new StringBuffer().append(getUserAgentName()).append('/').append(getAppProperty("MIDlet-Version"))
				.append(" (").append(getPlatformName()).append("; ").append(getProfileVersion()).append("; ")
				.append(getMidpVersionString()).append(')').toString();
	}

	public final String getUserAgentName() {
		return Strings.APP_NAME;
	}

	public final String getMidpVersionString() {
		return System.getProperty("microedition.configuration");
	}

	public final String getProfileVersion() {
		return System.getProperty("microedition.profiles");
	}

	public final String getPlatformName() {
		return System.getProperty("microedition.platform");
	}

	public final String getDeviceModel() {
		return getPlatformName();
	}

	/** @return the vendor part of the platform name */
	public final String getPhoneVendor() {
		String platform = getPlatformName();
		if (platform == null) {
			return null;
		}
		int end = platform.indexOf(' ');
		if (end < 0) {
			end = platform.indexOf('/');
		}
		return end < 0 ? platform : platform.substring(0, end);
	}

	public final String getImsi() {
		return getPlatformName();
	}

	public final String getMsisdn() {
		return getProfileVersion();
	}

	public final String getCarrierId() {
		return new StringBuffer().append(getAppProperty("MIDlet-Version")).append('.').append(Strings.BUILD_NUMBER)
				.toString();
	}

	public final String getUsername() {
		return getDeviceModel();
	}

	public final String getLocaleName() {
		return System.getProperty("microedition.locale");
	}

	public final String getVersion() {
		return new StringBuffer().append(getProfileVersion()).append(' ').append(getMidpVersionString()).toString();
	}

	public final String getBuild() {
		CommandCanvas canvas = tabs != null ? (CommandCanvas) tabs : splash;
		if (canvas == null) {
			canvas = splash = new EmptyPanel(this);
		}
		return new StringBuffer().append(canvas.getWidth()).append('x').append(canvas.getHeight()).toString();
	}

	/** client major version */
	public final int getRegion() {
		return Strings.CLIENT_MAJOR;
	}

	/** client revision */
	public final int getRevision() {
		return Strings.CLIENT_REVISION;
	}
}
