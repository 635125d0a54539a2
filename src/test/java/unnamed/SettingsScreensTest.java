package unnamed;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The wizard up to the sign-in, the account and settings screens, the log viewer and the presets, in one
 * run, in name order. The relay is a silent socket; its connector list goes to the client's reply handler.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsScreensTest {

	private static ServerSocket relay;
	private static Socket link;

	@AfterClass
	public static void stop() throws Exception {
		Phone.stop();
		link.close();
		relay.close();
	}

	@Test
	public void a_wizardAsksRelayAddressConnectsAndSignsInToAConnector() throws Exception {
		relay = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		relay.setSoTimeout(15000);
		Phone.start();
		if (Phone.waitFor(new Phone.Condition() {
			public boolean holds(Displayable d) {
				return d != null && !(d instanceof EmptyPanel); // past the splash
			}
		}) instanceof ListSelectDisplay) {
			Phone.press(Canvas.FIRE); // the language
		}
		ProvisioningWizard wizard = (ProvisioningWizard) show(TextViewer.class).commandListener;
		assertEquals("permissions page", 2, wizard.stage);
		Phone.command(Commands.next);
		show(ConfigFormScreen.class);
		Phone.press(Canvas.DOWN);
		type(""); // the port left empty: Back goes to the welcome page
		Phone.command(Commands.back);
		assertEquals("welcome page", 0, wizard.stage);
		show(TextViewer.class);
		Phone.command(Commands.ok);
		Phone.command(Commands.next);
		show(ConfigFormScreen.class);
		type("127.0.0.1");
		Phone.press(Canvas.DOWN);
		type(Integer.toString(relay.getLocalPort()));
		Phone.command(Commands.next);
		assertEquals("127.0.0.1", CoreClient.getInstance().getGenericInfo(8));
		assertEquals(Integer.toString(relay.getLocalPort()), CoreClient.getInstance().getGenericInfo(9));
		assertEquals(Strings.validationTitle, CommandCanvas.getTopDialog().title);
		relay.accept().close(); // no greeting: the validation fails and the wizard asks for the connectors
		link = relay.accept(); // left open and silent: the app waits for the relay's greeting
		for (int i = 0; i < 100 && (wizard.stage != 99 || !CommandCanvas.hasDialogs()); i++) {
			Thread.sleep(100);
		}
		InfoDialog progress = CommandCanvas.getTopDialog();
		assertEquals("asking for the connectors", Strings.progressTitle, progress.title);

		// the relay's connector list replaces the progress; FIRE on the service opens the sign-in page
		CoreClient.getRequestQueue().handleRequest(new Integer(progress.getOwnerId()), null, connectorReply());
		show(SettingsDisplay.class);
		assertFalse(CommandCanvas.hasDialogs());
		Phone.press(Canvas.FIRE);
		AccountSetupForm form = show(AccountSetupForm.class);
		type("ann@example.com");
		selectElement(form, 3); // the password
		type("secret");
		Phone.command(Commands.ok);
		InfoDialog wait = CommandCanvas.getTopDialog();
		assertEquals("the login runs", Strings.PLEASE_WAIT, wait.title);
		IntObjectMap login = TaskScheduler.getTaskById(wait.getOwnerId()).getParams(1);
		assertEquals("ann@example.com", login.getString(24, null));
		assertEquals("secret", login.getString(38, null));
		assertEquals("Mail", form.account.accountName);
		CommandCanvas.clearDialogs();
	}

	@Test
	public void b_accountScreens() throws Exception {
		Account account = Phone.addAccount(7, "bob@example.com");
		// a settings package made after a restart (a new mediator) gives the services as the account keeps them
		SettingsMediator restarted = new SettingsMediator(account, account.address);
		restarted.activate(null, null);
		restarted.collectSettings(false, false, true);
		assertEquals(1, restarted.settingsPackage.getSecondary((short) 0).getStatus()); // mail, the first
		show(TabCanvas.class);
		Phone.command(Commands.settings);
		assertEquals("the account is highlighted", 2, show(SettingsDisplay.class).selectedIndex);
		Phone.press(Canvas.FIRE);
		AccountEditForm edit = show(AccountEditForm.class);
		// Options (MailOptionsPage values): a value above the page's range (1..100) is refused, one in it is saved
		Phone.press(Canvas.FIRE);
		show(TabCanvas.class);
		type("8080");
		Phone.command(Commands.SAVE);
		assertTrue(CommandCanvas.getTopDialog().title.endsWith(" 100."));
		Phone.key(-6);
		type("80");
		Phone.command(Commands.SAVE);
		show(SettingsDisplay.class);
		assertEquals(new Integer(80), account.serviceHandler.lookupSettingAt((short) 256, 0, 1));
		// the calendar tab (SyncIntervalSetting values): the next sync period is saved
		Phone.press(Canvas.FIRE);
		edit = show(AccountEditForm.class);
		Phone.press(Canvas.FIRE);
		show(TabCanvas.class);
		toTab(edit, 3);
		int period = choose(edit, 5);
		Phone.command(Commands.SAVE);
		show(SettingsDisplay.class);
		assertEquals(new Integer(SyncIntervalSetting.DAY_OPTIONS[period]),
				account.serviceHandler.lookupSettingAt((short) 257, 0, -2));

		// Status, then its log viewer: Clear empties the log, Back returns
		Phone.press(Canvas.FIRE);
		edit = show(AccountEditForm.class);
		selectElement(edit, 2);
		Phone.press(Canvas.FIRE);
		Phone.command(Commands.SHOW_ITEMS);
		show(ItemListScreen.class);
		int lines = Log.instance.size();
		assertTrue(lines > 5);
		Phone.command(Commands.clear);
		assertTrue("cleared", Log.instance.size() < lines);
		Phone.command(Commands.back);
		assertSame(edit, show(AccountEditForm.class));
		Phone.command(Commands.BACK); // from the status to the account's menu
		// Edit account: a new name is saved
		selectElement(edit, 3);
		Phone.press(Canvas.FIRE);
		type("Work");
		Phone.command(Commands.SAVE);
		assertEquals("Work", CoreClient.getDatabase().getAccountById(7).accountName);
		show(SettingsDisplay.class);
	}

	@Test
	public void b_sendLog() throws Exception {
		// Status ▸ Send log: a mail with the log, to support; leaving it asks to discard it
		Phone.press(Canvas.FIRE);
		AccountEditForm edit = show(AccountEditForm.class);
		selectElement(edit, 2);
		Phone.press(Canvas.FIRE);
		Phone.command(Commands.REFRESH_STATUS);
		ComposeScreen mail = show(ComposeScreen.class);
		assertEquals(Strings.logRecipient + ";", mail.getElementAt(1).label);
		assertEquals(Strings.appName + " Log", mail.getElementAt(5).label);
		Phone.command(Commands.back);
		Phone.key(-6);
		assertSame(edit, show(AccountEditForm.class));
		Phone.command(Commands.BACK);
		Phone.command(Commands.BACK);
		show(SettingsDisplay.class);
	}

	@Test
	public void c_settings() throws Exception {
		SettingsDisplay list = show(SettingsDisplay.class);
		// "Add" asks the relay for the connectors; their list has Back to the accounts
		selectElement(list, 4);
		Phone.press(Canvas.FIRE);
		InfoDialog progress = CommandCanvas.getTopDialog();
		assertEquals(Strings.connectingTitle, progress.title);
		CoreClient.getRequestQueue().handleRequest(new Integer(progress.getOwnerId()), null, connectorReply());
		for (int i = 0; i < 100 && list.state3 != 1; i++) {
			list = show(SettingsDisplay.class);
			Thread.sleep(100);
		}
		assertEquals("Mail", list.getElementAt(1).label);
		Phone.command(Commands.back);
		assertEquals("the accounts again", 0, list.state3);

		// Settings: the tabs of SettingsScreen; Save keeps the values (AppSettings, accounts, generic info)
		Account account = CoreClient.getDatabase().getAccountById(7);
		Phone.command(Commands.generalSettings);
		TabCanvas tabs = show(TabCanvas.class);
		SettingsScreen page = (SettingsScreen) tabs.commandListener;
		assertEquals("quiet time page first", 1, page.state);
		toTab(page, 2);
		boolean sound = toggle(page, 29); // mail sound: bit 4 of 256/0/-1
		toTab(page, 5);
		boolean alerts = toggle(page, 4); // generic info 12
		int level = choose(page, 9); // log level 0/0/14, 1..7
		Phone.command(Commands.SAVE);
		show(SettingsDisplay.class);
		assertEquals(Boolean.valueOf(alerts), CoreClient.getInstance().getGenericInfo(12));
		assertEquals(new Short((short) (level + 1)), account.serviceHandler.lookupSettingAt((short) 0, 0, 14));
		int flags = ((Integer) account.serviceHandler.lookupSettingAt((short) 256, 0, -1)).intValue();
		assertEquals(sound, (flags & 4) != 0);

		// Phone page: "Preset messages"; Add keeps a new text, Delete (after Yes) drops it
		Phone.command(Commands.generalSettings);
		tabs = show(TabCanvas.class);
		page = (SettingsScreen) tabs.commandListener;
		toTab(page, 3);
		selectElement(page, 5);
		Phone.press(Canvas.FIRE);
		ElementScreen presets = show(ElementScreen.class);
		assertEquals(Strings.presetListTitle, presets.getTitle());
		Phone.command(Commands.add);
		TextBox box = show(TextBox.class);
		box.setString("On my way");
		((PresetMessageManager) presets.commandListener).commandAction(Commands.ok, box);
		presets = show(ElementScreen.class);
		assertEquals(6, savedPresets().size());
		assertEquals("On my way", savedPresets().get(5));
		assertEquals("the new text is highlighted", 5, ((ChoiceList) presets.getElementAt(0)).getSelectedIndex());
		Phone.command(Commands.delete);
		Phone.key(-6);
		final Displayable before = presets;
		Phone.waitFor(new Phone.Condition() {
			public boolean holds(Displayable d) {
				return d instanceof ElementScreen && d != before; // the list is shown anew
			}
		});
		assertEquals(-1, savedPresets().indexOf("On my way"));
		Phone.command(Commands.back);
		assertSame(tabs, show(TabCanvas.class));
	}

	@Test
	public void d_removeAccount() throws Exception {
		Phone.command(Commands.back); // from the settings tabs to the account list
		show(SettingsDisplay.class);
		Phone.press(Canvas.FIRE);
		AccountEditForm edit = show(AccountEditForm.class);
		selectElement(edit, 4);
		Phone.press(Canvas.FIRE);
		assertEquals(StringUtils.format(Strings.CONFIRM_REMOVE_FORMAT, new String[] { "Work" }),
				CommandCanvas.getTopDialog().title);
		Phone.key(-6); // Yes: the logout goes to the relay, which would then drop the account
		assertEquals(StringUtils.format(Strings.REMOVING_ACCOUNT_FORMAT, new String[] { "Work" }),
				CommandCanvas.getTopDialog().title);
		assertTrue("logout queued", TaskScheduler.getInstance().hasTaskOfType(13));
	}

	/** Waits for a screen of the class and fails when it does not come */
	private static <T> T show(Class<T> screen) throws Exception {
		Displayable d = Phone.waitFor(screen);
		assertTrue("expected a " + screen.getName() + ", not " + d, screen.isInstance(d));
		return screen.cast(d);
	}

	/** Types text into the focused field: a digit key opens its text box, OK takes the text */
	private static void type(String text) throws Exception {
		Displayable screen = Phone.current();
		Phone.key(Canvas.KEY_NUM1);
		InputTextBox box = show(InputTextBox.class);
		box.setString(text);
		box.commandAction(Commands.okCommand, box);
		show(screen.getClass());
	}

	/** RIGHT on the tab canvas until the page shows the tab */
	private static void toTab(ElementScreen page, int tab) {
		for (int i = 0; i < 5 && page.state != tab; i++) {
			Phone.press(Canvas.RIGHT);
		}
		assertEquals(tab, page.state);
	}

	/** Moves the highlight down to the element with the id */
	private static void selectElement(ElementScreen page, int id) {
		for (int i = 0; i < 40 && page.elements.keyAt(page.selectedIndex) != id; i++) {
			Phone.press(Canvas.DOWN);
		}
		assertEquals(id, page.elements.keyAt(page.selectedIndex));
	}

	/** FIRE on a check box; returns its new state */
	private static boolean toggle(ElementScreen page, int id) {
		selectElement(page, id);
		boolean was = ((CheckBoxItem) page.dispatchKey(id)).checked;
		Phone.press(Canvas.FIRE);
		assertEquals(!was, ((CheckBoxItem) page.dispatchKey(id)).checked);
		return !was;
	}

	/** Opens a choice and takes the next entry; returns its index */
	private static int choose(ElementScreen page, int id) {
		selectElement(page, id);
		ChoiceItem choice = (ChoiceItem) page.dispatchKey(id);
		int was = choice.getSelectedIndex();
		Phone.press(Canvas.FIRE);
		Phone.press(Canvas.DOWN);
		Phone.press(Canvas.FIRE);
		assertEquals(was + 1, choice.getSelectedIndex());
		return was + 1;
	}

	/** The relay's answer to "get connectors": one mail service (name 11, level 39) in the list 36 */
	private static IntObjectMap connectorReply() {
		IntObjectMap connector = new IntObjectMap(), reply = new IntObjectMap();
		connector.put(11, "Mail");
		connector.put(39, new Integer(1));
		ObjectList connectors = new ObjectList();
		connectors.add(connector);
		reply.put(36, connectors);
		return reply;
	}

	private static ObjectList2 savedPresets() throws Exception {
		Integer id = (Integer) CoreClient.getGlobalSettings().getGenericInfo(10003);
		return (ObjectList2) Persistence.loadRecord(8, 0, id.intValue());
	}
}
