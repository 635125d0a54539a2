package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Test;

import javax.microedition.lcdui.Canvas;

/**
 * The client against the replacement relay (stubs/relay) on a free loopback port: the MIDlet runs in
 * MicroEmulator without a window and goes through the wizard (the relay's host and port, the number
 * check over the relay's validation URL, the connector list, the account form), signs in, gets the
 * seeded inbox, opens a mail's attachment that the relay sends, and a mail it sends to its own address
 * goes to Sent and comes back into the inbox; off line, it is woken by the relay's trigger and gets new mail.
 */
public class RelayTest {

	static final String SEED = "stubs/relay/relay-seed.txt";
	static final String USER = "ana@correo.example";

	relay.RelayServer relay;
	private File state;
	private File jad;
	File home;

	@After
	public void stop() throws Exception {
		TimeZone.setDefault(null);
		if (CoreClient.getInstance() != null) {
			CoreClient.shutDown(true, false);
		}
		if (relay != null) {
			relay.close();
		}
		if (state != null) {
			state.delete();
		}
		if (jad != null) {
			jad.delete();
		}
		if (home != null) {
			Phone.delete(home);
		}
	}

	/** Walks the wizard against a new relay and a new phone, until the seeded inbox is in */
	Account signIn() throws Exception {
		state = File.createTempFile("relay", ".properties");
		// the relay's wake-up trigger goes to a free UDP port, which the JAD's Trigger-Port gives the app
		DatagramSocket free = new DatagramSocket();
		int triggerPort = free.getLocalPort();
		free.close();
		Files.write(state.toPath(), ("trigger.port=" + triggerPort + "\n").getBytes("UTF-8"));
		relay = new relay.RelayServer(0, 0, state, new File(SEED));
		relay.start();
		// the JAD's Validation-URL points at this relay's HTTP port
		jad = File.createTempFile("relay", ".jad");
		String properties = new String(Files.readAllBytes(Paths.get("src/main/resources/NubeCorreo.jad")), "UTF-8");
		Files.write(jad.toPath(), properties.replace(":7071/", ":" + relay.getHttpPort() + "/")
				.replace("Trigger-Port: 7072", "Trigger-Port: " + triggerPort).getBytes("UTF-8"));
		home = Files.createTempDirectory("relay").toFile();
		System.setProperty("user.home", home.getPath()); // the emulator's file system root c/ is in it
		org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--impl",
				"org.microemu.cldc.file.FileSystem", "com.pelvitec.client.Z7Socrates",
				"--propertiesjad", jad.getPath() });
		waitFor("the core to start", new Condition() {
			public boolean holds() {
				return CoreClient.getInstance() != null && CoreClient.getRequestQueue() != null;
			}
		});

		// the wizard, as the user goes through it: the language, the permissions page, the relay's host and port
		Phone.waitFor(ListSelectDisplay.class);
		Phone.press(Canvas.FIRE);
		Phone.waitFor(TextViewer.class);
		Phone.commandSerially(Commands.next);
		ConfigFormScreen server = (ConfigFormScreen) Phone.waitFor(ConfigFormScreen.class);
		server.getElementAt(1).label = "127.0.0.1";
		server.getElementAt(2).label = Integer.toString(relay.getPort());
		Phone.commandSerially(Commands.next);
		// the device is identified over the relay's validation URL, then the verify page's Register goes on
		waitFor("the verify page", new Condition() {
			public boolean holds() {
				return Phone.current() instanceof TextViewer && Boolean.TRUE.equals(CoreClient.getInstance().getGenericInfo(22));
			}
		});
		assertTrue(((String) CoreClient.getInstance().getGenericInfo(5)).matches("346\\d{8}"));
		Phone.commandSerially(Commands.verify);

		Account account = addAccount(true);
		waitForSeededInbox(account);
		return account;
	}

	/** On the connector list: Next, the account form with the user's address, name and password, OK, and the answer to the calendar question */
	static Account addAccount(boolean calendar) throws Exception {
		waitFor("the connector list", new Condition() {
			public boolean holds() {
				return Phone.current() instanceof SettingsDisplay && ((SettingsDisplay) Phone.current()).state3 == 1;
			}
		});
		Phone.commandSerially(Commands.nextStep);
		AccountSetupForm form = (AccountSetupForm) Phone.waitFor(AccountSetupForm.class);
		form.dispatchKey(1).label = USER;
		form.dispatchKey(2).label = "ana"; // the user name, which is not the address
		form.dispatchKey(3).label = "secreto";
		Phone.commandSerially(Commands.ok);
		Account account = CoreClient.getRequestQueue().account;
		// signed in, the client asks whether to sync the calendar too
		waitFor("the calendar question", new Condition() {
			public boolean holds() {
				InfoDialog top = CommandCanvas.getTopDialog();
				return top != null && top.itemId == 257;
			}
		});
		InfoDialog question = CommandCanvas.getTopDialog();
		question.onCommand(calendar ? question.primaryCommand : question.secondaryCommand);
		return account;
	}

	/** In the message viewer: its attachments row, the attachment list's row picked with FIRE, Open; waits for the downloaded file */
	static void openAttachment(int row) throws InterruptedException {
		Phone.pressSerially(Canvas.UP);
		for (int i = 0; i < 4; i++) {
			Phone.pressSerially(Canvas.DOWN);
		}
		Phone.pressSerially(Canvas.FIRE);
		Phone.waitFor(ElementScreen.class);
		for (int i = 0; i < row; i++) {
			Phone.pressSerially(Canvas.DOWN);
		}
		Phone.pressSerially(Canvas.FIRE);
		Phone.commandSerially(Commands.open);
		waitForDialog("the downloaded attachment", Strings.openFilePrompt);
	}

	/** Waits for the dialog with that title on top */
	static void waitForDialog(String what, final String title) throws InterruptedException {
		waitFor(what, new Condition() {
			public boolean holds() {
				return CommandCanvas.getTopDialog().title.equals(title);
			}
		});
	}

	/** Waits for the seed's mails in the account's inbox */
	static void waitForSeededInbox(final Account account) throws Exception {
		final List<String> seeded = seededSubjects();
		waitFor("the seeded inbox " + seeded, new Condition() {
			public boolean holds() {
				return subjects(account, 1).containsAll(seeded);
			}
		});
	}

	@Test
	public void signsInSyncsTheSeededInboxAndSendsMail() throws Exception {
		final Account account = signIn();

		// the newest mail's attachment: its header row, the attachment list, Open; the relay sends the file
		EmailFolderView inbox = (EmailFolderView) ((TabCanvas) Phone.waitFor(TabCanvas.class)).getCurrentTab();
		if (!inbox.hasSelection()) {
			Phone.pressSerially(Canvas.DOWN);
		}
		Phone.pressSerially(Canvas.FIRE);
		Phone.waitFor(MessageViewer.class);
		openAttachment(0);
		Phone.keySerially(-6); // yes
		TextViewer text = (TextViewer) Phone.waitFor(TextViewer.class);
		Field chars = TextViewer.class.getDeclaredField("text");
		chars.setAccessible(true);
		byte[] file = Files.readAllBytes(new File(home, ".microemulator/filesystem/c/orden-del-dia.txt").toPath());
		assertTrue(file.length > 0);
		assertEquals(new String(file, "UTF-8"), new String((char[]) chars.get(text)));

		// the invitation below: "I accept" puts it in the calendar; opened again, "I do not accept" takes it out
		final CalendarStore calendar = (CalendarStore) account.getDataStore().getEntry(257);
		Phone.showFirstTab();
		Phone.pressSerially(Canvas.DOWN);
		Phone.pressSerially(Canvas.FIRE);
		MessageViewer invitation = (MessageViewer) Phone.waitFor(MessageViewer.class);
		final Date meeting = invitation.message.getMap(1054745).getDate(1055749);
		Phone.commandSerially(Commands.accept);
		waitFor("the accepted meeting", new Condition() {
			public boolean holds() {
				return titles(calendar, meeting).contains("Revisión trimestral");
			}
		});
		Phone.showFirstTab();
		Phone.pressSerially(Canvas.FIRE);
		Phone.waitFor(MessageViewer.class);
		Phone.commandSerially(Commands.decline);
		waitFor("the declined meeting out of the calendar", new Condition() {
			public boolean holds() {
				return !titles(calendar, meeting).contains("Revisión trimestral");
			}
		});

		// an event the editor saves to repeat weekly: the relay makes its recurrence, so the next week has it too
		final Date start = new Date(DateUtil.truncateToDay(null).getTime() + 24 * 3600000L + 11 * 3600000L);
		CalendarEvent weekly = new CalendarEvent();
		weekly.put(1055745, "Yoga");
		weekly.setStartDate(start);
		weekly.setEndDate(new Date(start.getTime() + 1800000L));
		weekly.setRepeatType(new Integer(0));
		weekly.put(1055754, new Integer(1));
		assertTrue(Result.isSuccess(calendar.addAppt(weekly)));
		waitFor("the event a week later", new Condition() {
			public boolean holds() {
				return titles(calendar, new Date(start.getTime() + 7 * 24 * 3600000L)).contains("Yoga");
			}
		});

		// the next mail marked read, then Select more marks it, UP and FIRE the mail read above; Delete marked, yes
		MailDataStore store = account.getDataStore().getItemStore();
		Phone.showFirstTab();
		Phone.pressSerially(Canvas.DOWN);
		Phone.commandSerially(Commands.markRead);
		Phone.commandSerially(Commands.markMultiple);
		Phone.pressSerially(Canvas.UP);
		Phone.pressSerially(Canvas.FIRE);
		final java.util.Vector marked = EmailFolderView.getSelectedIds(inbox);
		final List<String> deleted = new ArrayList<String>();
		for (int i = 0; i < marked.size(); i++) {
			deleted.add(store.getHeaderById(((Integer) marked.elementAt(i)).intValue()).subject);
		}
		assertEquals(2, deleted.size());
		Phone.commandSerially(Commands.deleteSelected);
		Phone.keySerially(-6);
		final Folder folder = (Folder) store.folders.get2(1);
		waitFor("the marked mails deleted", new Condition() {
			public boolean holds() {
				return folder.containsId(((Integer) marked.elementAt(0)).intValue()) == -1
						&& folder.containsId(((Integer) marked.elementAt(1)).intValue()) == -1;
			}
		});

		// a mail to the account's own address: the relay keeps it in Sent and delivers it to the inbox; the
		// pending deletes go with it
		Log.getInstance().clear();
		MailHeader header = new MailHeader((short) 2);
		header.date = new Date();
		header.subject = "Prueba del relay";
		MailMessage mail = MailDataStore.buildMail(header, header.subject, USER, null, null, USER, null, null);
		mail.setBody("Hola");
		assertTrue(store.saveNewMail(header, mail));
		waitFor("the mail in Sent and in the inbox", new Condition() {
			public boolean holds() {
				return subjects(account, 5).contains("Prueba del relay") && subjects(account, 1).contains("Prueba del relay");
			}
		});
		assertEquals(-1, Log.getInstance().getText().indexOf("sending pending changes failed"));
		// the relay's inbox has dropped the deleted mails, and the mail came from the account's address
		final List<String> seeded = seededSubjects();
		waitFor("the relay's inbox without the deleted mails", new Condition() {
			public boolean holds() {
				return relayInbox().size() == seeded.size() - 1;
			}
		});
		List<IntObjectMap> relayInbox = relayInbox();
		for (int i = 0; i < relayInbox.size(); i++) {
			String subject = relayInbox.get(i).getString(1054721, null);
			assertTrue(!deleted.contains(subject));
			if ("Prueba del relay".equals(subject)) {
				assertEquals(USER, relayInbox.get(i).getMap(1054725).getString(1054740, null));
			}
		}


		// Check email in the inbox's menu: the relay's packages end the check and close its progress; it asks
		// for what is new, so a draft kept on the phone only stays (a full refresh would erase it)
		MailHeader draft = new MailHeader((short) 4);
		draft.subject = "Borrador";
		assertTrue(store.saveNewMail(draft, MailDataStore.buildMail(draft, draft.subject, USER, null, null, USER, null, null)));
		final long synced = account.lastSyncTime;
		Phone.showFirstTab();
		Phone.commandSerially(Commands.sync);
		waitFor("the checked inbox", new Condition() {
			public boolean holds() {
				return account.lastSyncTime > synced && !CommandCanvas.hasDialogs();
			}
		});
		assertTrue(subjects(account, 4).contains("Borrador"));

		// Check for updates in the settings: the relay's answer (no update) is shown and its time kept
		Phone.commandSerially(Commands.settings);
		Phone.waitFor(SettingsDisplay.class);
		Phone.commandSerially(Commands.checkUpdates);
		waitForDialog("the update check's answer", Strings.NOTICE_TEXT);
		assertTrue(((Long) CoreClient.getInstance().getGenericInfo(3)).longValue() > 0);

		// Settings, General settings, "Edit phone": a new number is checked again over the relay's validation URL
		Phone.showFirstTab();
		Phone.commandSerially(Commands.settings);
		Phone.waitFor(SettingsDisplay.class);
		Phone.commandSerially(Commands.generalSettings);
		Phone.pressSerially(Canvas.RIGHT);
		Phone.pressSerially(Canvas.RIGHT);
		final SettingsScreen phone = (SettingsScreen) ((TabCanvas) Phone.waitFor(TabCanvas.class)).getCurrentTab();
		Phone.pressSerially(Canvas.FIRE); // the number field, focused first, opens its text box
		((javax.microedition.lcdui.TextBox) Phone.waitFor(javax.microedition.lcdui.TextBox.class)).setString("34611122233");
		Phone.screenCommand(Commands.ok);
		assertEquals(Strings.MSISDN_VALIDATION_PROMPT, CommandCanvas.getTopDialog().title);
		Phone.keySerially(-6); // confirm
		waitFor("the number check's result", new Condition() {
			public boolean holds() {
				return !CommandCanvas.hasDialogs() && "34611122233".equals(phone.getElementAt(0).label);
			}
		});

		// at midday (no quiet time), off line with nothing that reconnects it (its connection timer stopped): new
		// mail on the relay (the seed's mails again) makes it send the trigger; the woken client connects and gets it
		TimeZone.setDefault(new SimpleTimeZone((int) ((720 - System.currentTimeMillis() / 60000L % 1440) * 60000L), "noon"));
		Field timer = ConnectionManager.class.getDeclaredField("connectionTask");
		timer.setAccessible(true);
		((TimerTask) timer.get(null)).cancel();
		final ConnectionManager connection = CoreClient.getSessionManager();
		final int before = subjects(account, 1).size();
		connection.disconnect();
		Thread.sleep(1000); // the relay sees the link close
		Object user = relayCall(relay, "user", USER);
		relayCall(field(relay, "seed"), "fill", user);
		relayCall(relay, "push", user, 256);
		waitFor("the woken client and the new mail", new Condition() {
			public boolean holds() {
				return connection.isConnected() && subjects(account, 1).size() > before;
			}
		});
	}

	/** Calls a method of the relay that only its own package sees */
	static Object relayCall(Object target, String name, Object... args) throws Exception {
		for (Method method : target.getClass().getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
				method.setAccessible(true);
				return method.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	interface Condition {
		boolean holds();
	}

	/** Waits up to 30 s for the condition */
	static void waitFor(String what, Condition condition) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			try {
				if (condition.holds()) {
					return;
				}
			} catch (RuntimeException notYet) {
				// the stores are still being made
			}
			Thread.sleep(100);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/** The mails of the relay's inbox of the account (its Mailbox, read by reflection) */
	private List<IntObjectMap> relayInbox() {
		List<IntObjectMap> mails = new ArrayList<IntObjectMap>();
		try {
			for (Object item : (List<?>) relayCall(field(relayCall(relay, "user", USER), "mail"), "folder", 1)) {
				mails.add((IntObjectMap) field(item, "data"));
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		return mails;
	}

	static Object field(Object target, String name) throws Exception {
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}

	/** The subjects of the account's mails in a folder */
	static List<String> subjects(Account account, int folder) {
		List<String> subjects = new ArrayList<String>();
		MailDataStore store = account.getDataStore().getItemStore();
		for (int id = 1; id <= 20; id++) {
			MailHeader header = store.getHeaderById(id);
			if (header != null && header.folderId == folder) {
				subjects.add(header.subject);
			}
		}
		return subjects;
	}

	/** The titles of a calendar's events on a day */
	private static List<String> titles(CalendarStore calendar, Date day) {
		List<String> titles = new ArrayList<String>();
		ObjectList events = calendar.getApptsForDay(day, DateUtil.defaultZone());
		for (int i = 0; i < events.size(); i++) {
			titles.add(((CalendarEvent) events.elementAt(i)).getString(1055745, null));
		}
		return titles;
	}

	/** The subjects of the seed's mails, which go to the inbox */
	private static List<String> seededSubjects() throws Exception {
		List<String> subjects = new ArrayList<String>();
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(SEED), "UTF-8"));
		try {
			for (String line; (line = in.readLine()) != null;) {
				if (line.startsWith("subject")) {
					subjects.add(line.substring(line.indexOf('=') + 1).trim());
				}
			}
		} finally {
			in.close();
		}
		return subjects;
	}
}
