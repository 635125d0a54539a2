package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Date;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The sync engine between an account and the relay: packages as the relay sends them (RelayLink, Mailbox)
 * go through the client's session into the account's stores, and what the client sends back is read
 * on a relay-side session.
 */
public class SyncTest {

	private static final int PKG_TYPE = 1051657, PKG_CHANGE_COUNT = 1051681, PKG_ITEMS = 1051661;
	/** Each test signs in its own account: the emulator's record stores outlive a test */
	private static int nextAccountId = 3;
	private static final NodeId RELAY = new NodeId(7, 1, (byte) 0);
	private static final NodeId CLIENT = new NodeId(7, 2, (byte) 0);

	/** The relay's delivery observer (the relay needs one for a request) */
	private static final ItemListener ACKS = new ItemListener() {
		public void onAction(NodeId nodeId, Object item) {}
		public void onCancel(NodeId nodeId, Object item) {}
		public void onActionCode(NodeId nodeId, Object item, byte actionCode) {}
	};

	private SecureSession relay;
	/** the client's address for the account: its node, the account id as instance */
	private NodeId accountAddress;
	private Account account;
	/** what reached the relay: {packet handle, command, package, header} */
	private final Object[] received = new Object[4];

	/** The core with only what the stores ask of it: record stores of the emulator's RMS */
	static final class TestCore extends CoreClient {
		protected void onShutdown(boolean force) {}
		protected void release() {}
		public void onResult(boolean result) {}
		public void onPause() {}
		public boolean onSettingsChanged() { return false; }
		public void onResume() {}
		public void onContactChanged(Account account, boolean flag) {}
		public void onContactAdded(Account account) {}
		protected boolean canSelfShutdown() { return false; }
		public boolean isOnline() { return true; }
		public boolean isRoaming() { return false; }
		public String getStringSetting(String key) { return null; }
		public String getAppProperty(String key) { return null; }
		public FileHandle openFile(String fileName, int type) { return null; }
		public boolean hasFeature(int port, int feature) { return false; }
		public Persistence openStore(int store, int idBase) { return new PooledRecordStore(store, idBase); }
		public ContactSelection createContactManager() { return null; }
		public String getDeviceId() { return "test"; }
		public int getSmsPort() { return 0; }
		public int getTriggerMode() { return 0; }
		public String getUserAgent() { return "test"; }
		public String getMidpVersionString() { return "2.0"; }
		public String getProfileVersion() { return "1.1"; }
		public String getPhoneVendor() { return "test"; }
		public String getDeviceModel() { return "test"; }
		public String getUserAgentName() { return "test"; }
		public String getPlatformName() { return "test"; }
		public String getImsi() { return null; }
		public String getMsisdn() { return null; }
		public String getCarrierId() { return null; }
		public String getUsername() { return null; }
		public String getLocaleName() { return "en_US"; }
		public String getVersion() { return "1"; }
		public String getBuild() { return "1"; }
		public int getRegion() { return 0; }
		public int getRevision() { return 0; }
		public String getPlatformProperty(String key) { return null; }
		public boolean isValidationAvailable() { return false; }
	}

	/** Keeps what the client sends to the relay */
	private final class RelaySide implements StreamHandler {
		private Result keep(Object source, Source header, short cmd, InputStream in) {
			IntObjectMap pkg;
			try {
				pkg = (IntObjectMap) ObjectWriter.read(in);
			} catch (IOException e) {
				return Result.READ_FAILED;
			}
			synchronized (received) {
				received[0] = source;
				received[1] = new Short(cmd);
				received[2] = pkg;
				received[3] = header;
				received.notifyAll();
			}
			return Result.OK;
		}

		public Result handleRead(Object source, Source header, short cid, short cmd, InputStream in) {
			return keep(source, header, cmd, in);
		}

		public Result handleWrite(Object source, Source header, short cid, short cmd, InputStream in) {
			return keep(source, header, cmd, in);
		}

		public Result handleSync(Object source, Source header, short cid, short cmd, InputStream in) {
			return keep(source, header, cmd, in);
		}
	}

	/** Answers the change request the relay got with the results package Mailbox.apply makes */
	private void answerChanges() throws IOException {
		ObjectList results = new ObjectList();
		ObjectList2 items = ((IntObjectMap) received[2]).getTable(PKG_ITEMS);
		for (int i = 0; i < items.size(); i++) {
			ChangeItem change = new ChangeItem((IntObjectMap) items.get(i));
			ItemResponse response = new ItemResponse(Result.OK);
			response.setItemId(change.getItemId());
			response.setParentId(change.getParentId());
			response.put(ChangeItem.KEY_CHANGE_NUMBER, new Short(change.getChangeNumber()));
			response.setLastChangeNumber(change.getLastChangeNumber());
			results.add(response);
		}
		Source request = (Source) received[3];
		assertEquals(Result.OK, relay.sendResponse((byte) 0, request.getSourceAddress(), (short) 256, (short) 5,
				ObjectWriter.write(pack(5, results)), received[0]));
	}

	/** A relay package (Mailbox.pack) */
	private static IntObjectMap pack(int type, ObjectList items) {
		IntObjectMap pkg = new IntObjectMap();
		pkg.put(1051676, new Short((short) 1));
		pkg.put(PKG_TYPE, new Short((short) type));
		pkg.put(1051658, new Short((short) 2));
		pkg.put(1051659, new Short((short) 0));
		pkg.put(1051660, new Integer(0));
		pkg.put(PKG_CHANGE_COUNT, new Integer(1));
		pkg.put(1051680, new Integer(0));
		pkg.put(PKG_ITEMS, items);
		return pkg;
	}

	/** A new item as the relay sends it (Mailbox.toClient): change number 1, nothing of the client's seen */
	private static ChangeItem add(int folder, int id, IntObjectMap data) {
		ChangeItem change = new ChangeItem(folder, id, (short) 1, (short) 0, (short) 101);
		change.setChangeType(1);
		change.setItemData(new Record(data));
		return change;
	}

	private static IntObjectMap mail(String subject, String from) {
		IntObjectMap mail = new IntObjectMap();
		mail.put(1054721, subject);
		mail.put(1054722, "body of " + subject);
		mail.put(1054723, new Date(1700000000000L));
		mail.put(1054724, Boolean.TRUE);
		IntObjectMap sender = new IntObjectMap();
		sender.put(1054740, from);
		mail.put(1054725, sender);
		return mail;
	}

	/** Waits for the relay to get a package of that command */
	private IntObjectMap await(int command) throws InterruptedException {
		synchronized (received) {
			long end = System.currentTimeMillis() + 5000;
			while ((received[1] == null || ((Short) received[1]).shortValue() != command) && System.currentTimeMillis() < end) {
				received.wait(100);
			}
			assertNotNull("nothing sent to the relay", received[1]);
			assertEquals(command, ((Short) received[1]).shortValue());
			return (IntObjectMap) received[2];
		}
	}

	/** Waits for the scheduler to have (or no more have) a task of that type */
	private static void awaitTask(int type, boolean queued) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (TaskScheduler.getInstance().hasTaskOfType(type) != queued && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertEquals(queued, TaskScheduler.getInstance().hasTaskOfType(type));
	}

	private Thread[] readers;

	/** Ends this test's links, so that nothing of it reaches the next test's account */
	@After
	public void closeLinks() throws Exception {
		for (int i = 0; i < readers.length; i++) {
			readers[i].interrupt();
			readers[i].join(5000);
		}
	}

	@Before
	public void setUp() throws Exception {
		if (CoreClient.instance == null) {
			PersistenceTest.installRms();
		}
		installScreen();
		byte accountId = (byte) nextAccountId++;
		accountAddress = new NodeId(7, 2, accountId);
		CoreClient.instance = new TestCore();
		CoreClient.accountList = new AccountList();
		if (ReminderManager.instance == null) {
			new ReminderManager() { // the calendar store's reminders, without the phone's PIM
				protected void onReminderFired(IntObjectMap uiReminder) {}
				protected void onReminderListFired(ObjectList validUiList) {}
				protected void onRefresh(boolean silent) {}
				protected void onReminderAdded(IntObjectMap digest) {}
				protected void onAlarm(int accountId) {}
				protected void setActive(boolean silent) {}
				protected void onEnable(boolean silent) {}
				protected void scheduleAlarm(long offset) {}
				protected void cancelUiTimer() {}
				protected void showMessage(String m) {}
				protected String formatTime(Date d, boolean time) { return ""; }
			};
		}

		SecureSession client = new SecureSession(null, null, MessageConnection2Test.settings(CLIENT), new StreamCodec());
		relay = new SecureSession(null, null, MessageConnection2Test.settings(RELAY), new StreamCodec());
		PipedInputStream clientIn = new PipedInputStream(1 << 16);
		PipedInputStream relayIn = new PipedInputStream(1 << 16);
		client.setStreams(new DataOutputStream(new PipedOutputStream(relayIn)), new DataInputStream(clientIn));
		relay.setStreams(new DataOutputStream(new PipedOutputStream(clientIn)), new DataInputStream(relayIn));
		new TaskScheduler(client);
		SyncHandler sync = new SyncHandler(client);
		client.register((byte) 0, (short) 256, sync);
		client.register((byte) 0, (short) 257, sync);
		relay.register((byte) 0, (short) 256, new RelaySide());
		relay.register((byte) 0, (short) 257, new RelaySide());
		readers = new Thread[] { MessageConnection2Test.receive(client), MessageConnection2Test.receive(relay) };

		account = new Account("ann");
		account.accountId = accountId;
		account.address = RELAY;
		account.serviceStates.put(257, new Byte((byte) 1));
		CoreClient.getDatabase().clearAccounts(); // the accounts of earlier tests
		CoreClient.getDatabase().storeAccount(account);
		account.initServiceHandler();
		account.initialize();
	}

	/** The screen the sync engine refreshes: the emulator's default device without a window (as Headless) */
	private static void installScreen() throws IOException {
		if (DeviceFactory.getDevice() == null) {
			EmulatorContext context = new EmulatorContext() {
				private final DisplayComponent component = new NoUiDisplayComponent();
				private final InputMethod input = new J2SEInputMethod();
				private final DeviceDisplay display = new J2SEDeviceDisplay(this);
				private final FontManager fonts = new J2SEFontManager();
				public DisplayComponent getDisplayComponent() { return component; }
				public InputMethod getDeviceInputMethod() { return input; }
				public DeviceDisplay getDeviceDisplay() { return display; }
				public FontManager getDeviceFontManager() { return fonts; }
				public InputStream getResourceAsStream(String name) { return SyncTest.class.getResourceAsStream(name); }
				public boolean platformRequest(String url) { return false; }
			};
			DeviceFactory.setDevice(DeviceImpl.create(context, SyncTest.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
		}
		MIDletBridge.registerMIDletAccess(new MIDletAccess(null) {
			public void startApp() {}
			public void pauseApp() {}
			public void destroyApp(boolean unconditional) {}
		});
		UiBridge.setHandler(new ScreenEventHandler());
	}

	/** Sends two new mails as a relay request and waits for the client's answer */
	private IntObjectMap sendTwoMails() throws Exception {
		ObjectList items = new ObjectList();
		items.add(add(1, 1001, mail("Lunch on Friday", "bob@correo.example")));
		items.add(add(1, 1002, mail("Budget", "eve@correo.example")));
		assertEquals(Result.OK, relay.sendRequest((byte) 0, accountAddress, (short) 256, (short) 2, ObjectWriter.write(pack(2, items)), ACKS, "t"));
		return await(5);
	}

	@Test
	public void twoNewMailsLandInTheInboxAndAreAnswered() throws Exception {
		IntObjectMap results = sendTwoMails();

		ObjectList2 items = results.getTable(PKG_ITEMS);
		assertEquals(5, results.getShort(PKG_TYPE, (short) 0));
		assertEquals(2, items.size());
		for (int i = 0; i < 2; i++) {
			IntObjectMap item = (IntObjectMap) items.get(i);
			assertEquals(1001 + i, new ChangeItem(item).getItemId());
			assertEquals(1, new ChangeItem(item).getParentId());
			assertTrue(Result.isSuccess(new ItemResponse(item).getResult()));
		}
		MailDataStore mail = account.getDataStore().getItemStore();
		Folder inbox = (Folder) mail.folders.get2(1);
		assertEquals(2, inbox.messageIds.size());
		assertEquals("Lunch on Friday", mail.getHeaderById(inbox.getMailId(0)).subject + "");
		assertEquals("Budget", mail.getHeaderById(inbox.getMailId(1)).subject + "");
	}

	@Test
	public void markAsReadGoesOutAndItsResultSettlesIt() throws Exception {
		sendTwoMails();
		MailDataStore mail = account.getDataStore().getItemStore();
		Folder inbox = (Folder) mail.folders.get2(1);
		MailHeader header = mail.getHeaderById(inbox.getMailId(0));
		FlagUpdate read = new FlagUpdate();
		read.setUnread(false);

		// the flag change as the scheduler's pending-transaction task hands it to the account's data store
		account.getDataStore().itemChanged(mail.getSyncItem(header), read);
		ContentSyncHandler mailSync = account.getEntry(256);
		mailSync.sendPending(true); // what the scheduler's send-pending task does

		IntObjectMap request = await(2);
		ObjectList2 changes = request.getTable(PKG_ITEMS);
		assertEquals(1, changes.size());
		ChangeItem change = new ChangeItem((IntObjectMap) changes.get(0));
		assertEquals(2, change.getChangeType());
		assertEquals(1001, change.getItemId());
		assertFalse(change.getItemData().getBoolean(1054724, true));

		// sent, the change waits for its result
		TransactionLog log = mailSync.getChangeLog();
		assertEquals(1, log.countChangeState((short) 0, TransactionLog.SYNC_STATE_SEND_PENDING));
		assertTrue(mail.getSyncItem(header).hasNext()); // a local change waits for the server

		answerChanges();
		long end = System.currentTimeMillis() + 5000;
		while (log.countChangeState((short) 0, TransactionLog.SYNC_STATE_SEND_PENDING) > 0 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertEquals(0, log.countChangeState((short) 0, TransactionLog.SYNC_STATE_SEND_PENDING));
		assertFalse(mail.getSyncItem(header).hasNext());
		assertFalse(mail.getMailFromFolder(header.mailId, 1).isUnread());
	}

	@Test
	public void markAsReadWhileTheAccountIsDownGoesOutWhenItIsBack() throws Exception {
		sendTwoMails();
		awaitTask(1, true); // the sync done, the account's send-all task (SUBMIT_PENDING_TRANSACTION) is queued
		account.accountStatus = 4; // then the account loses its login, and the mail is marked read
		MailDataStore mail = account.getDataStore().getItemStore();
		MailHeader header = mail.getHeaderById(((Folder) mail.folders.get2(1)).getMailId(0));
		CoreClient.instance.connectionManager = new ConnectionManager(null, TaskScheduler.getConnection(), CoreClient.getDatabase());
		CoreClient.settingsNotifier = CoreClient.instance; // told of the first connection
		CoreClient.instance.setGenericInfo(3, new Long(System.currentTimeMillis())); // no update check due
		CoreClient.getSessionManager().onConnected(); // the relay link is up
		header.unread = false;
		mail.updateHeader(header, false);

		TaskScheduler.getInstance().start(); // the task finds the account down and is set aside for retry
		awaitTask(1, false);
		account.setAccountStatus((byte) 3); // the account is back: its retries go again
		ChangeItem change = new ChangeItem((IntObjectMap) await(2).getTable(PKG_ITEMS).get(0));
		assertEquals(1001, change.getItemId());
		assertFalse(change.getItemData().getBoolean(1054724, true));
		TaskScheduler.getInstance().shutdown();
	}

	@Test
	public void newEventLandsInTheCalendarStoreAndItsDayIndex() throws Exception {
		TimeZone utc = TimeZone.getTimeZone("UTC");
		Date start = new Date(System.currentTimeMillis() / 86400000L * 86400000L + 86400000L + 9 * 3600000L);
		IntObjectMap event = new IntObjectMap();
		event.put(1055745, "Dentist");
		event.put(1055749, start);
		event.put(1055773, new Date(start.getTime() + 3600000L));
		event.put(1055757, Boolean.FALSE);
		event.put(1055763, "ann/dentist".getBytes("UTF-8"));
		ObjectList items = new ObjectList();
		items.add(add(1, 2001, event));
		assertEquals(Result.OK, relay.sendRequest((byte) 0, accountAddress, (short) 257, (short) 2, ObjectWriter.write(pack(2, items)), ACKS, "t"));

		IntObjectMap results = await(5);
		IntObjectMap item = (IntObjectMap) results.getTable(PKG_ITEMS).get(0);
		assertTrue(Result.isSuccess(new ItemResponse(item).getResult()));
		CalendarStore calendar = (CalendarStore) account.getDataStore().getDataStore(257);
		ObjectList day = calendar.getApptsForDay(start, utc);
		assertEquals(1, day.size());
		assertEquals("Dentist", ((CalendarEvent) day.get(0)).getString(1055745, null));
		assertEquals(0, calendar.getApptsForDay(new Date(start.getTime() - 86400000L), utc).size());
	}
}
