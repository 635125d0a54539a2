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

	private static final String SEED = "stubs/relay/relay-seed.txt";
	private static final String USER = "ana@correo.example";

	private relay.RelayServer relay;
	private File state;
	private File jad;
	private File home;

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

	@Test
	public void signsInSyncsTheSeededInboxAndSendsMail() throws Exception {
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

		// the connector list, and its account form with the user's address and password
		Phone.waitFor(SettingsDisplay.class);
		Phone.commandSerially(Commands.command33);
		AccountSetupForm form = (AccountSetupForm) Phone.waitFor(AccountSetupForm.class);
		form.dispatchKey(1).label = USER;
		form.dispatchKey(3).label = "secreto";
		Phone.commandSerially(Commands.ok);
		final AccountLoginHandler login = CoreClient.getRequestQueue();
		final Account account = login.account;
		// signed in, the client asks whether to sync the calendar too: yes
		waitFor("the calendar question", new Condition() {
			public boolean holds() {
				InfoDialog top = CommandCanvas.getTopDialog();
				return top != null && top.itemId == 257;
			}
		});
		InfoDialog question = CommandCanvas.getTopDialog();
		question.onCommand(question.primaryCommand);

		final List<String> seeded = seededSubjects();
		waitFor("the seeded inbox " + seeded, new Condition() {
			public boolean holds() {
				return subjects(account, 1).containsAll(seeded);
			}
		});

		// the newest mail's attachment: its header row, the attachment list, Open; the relay sends the file
		EmailFolderView inbox = (EmailFolderView) ((TabCanvas) Phone.waitFor(TabCanvas.class)).getCurrentTab();
		if (!inbox.hasSelection()) {
			Phone.pressSerially(Canvas.DOWN);
		}
		Phone.pressSerially(Canvas.FIRE);
		Phone.waitFor(MessageViewer.class);
		Phone.pressSerially(Canvas.UP);
		for (int row = 0; row < 4; row++) {
			Phone.pressSerially(Canvas.DOWN);
		}
		Phone.pressSerially(Canvas.FIRE);
		Phone.waitFor(ElementScreen.class);
		Phone.commandSerially(Commands.open);
		waitFor("the downloaded attachment", new Condition() {
			public boolean holds() {
				return CommandCanvas.getTopDialog().title.equals(Strings.openFilePrompt);
			}
		});
		Phone.keySerially(-6); // yes
		TextViewer text = (TextViewer) Phone.waitFor(TextViewer.class);
		Field chars = TextViewer.class.getDeclaredField("text");
		chars.setAccessible(true);
		byte[] file = Files.readAllBytes(new File(home, ".microemulator/filesystem/c/orden-del-dia.txt").toPath());
		assertTrue(file.length > 0);
		assertEquals(new String(file, "UTF-8"), new String((char[]) chars.get(text)));

		// a mail to the account's own address: the relay keeps it in Sent and delivers it to the inbox
		MailDataStore store = account.getDataStore().getItemStore();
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

		// at midday (no quiet time), off line with nothing that reconnects it (its connection timer stopped): new
		// mail on the relay (the seed's mails again) makes it send the trigger; the woken client connects and gets it
		TimeZone.setDefault(new SimpleTimeZone((int) ((720 - System.currentTimeMillis() / 60000L % 1440) * 60000L), "noon"));
		Field timer = ConnectionManager.class.getDeclaredField("connectionTask");
		timer.setAccessible(true);
		((TimerTask) timer.get(null)).cancel();
		final ConnectionManager connection = CoreClient.getSessionManager();
		connection.disconnect();
		Thread.sleep(1000); // the relay sees the link close
		Field seed = relay.RelayServer.class.getDeclaredField("seed");
		seed.setAccessible(true);
		Object user = relayCall(relay, "user", USER);
		relayCall(seed.get(relay), "fill", user);
		relayCall(relay, "push", user, 256);
		waitFor("the woken client and the new mail", new Condition() {
			public boolean holds() {
				List<String> inbox = subjects(account, 1);
				return connection.isConnected() && inbox.indexOf(seeded.get(0)) != inbox.lastIndexOf(seeded.get(0));
			}
		});
	}

	/** Calls a method of the relay that only its own package sees */
	private static Object relayCall(Object target, String name, Object... args) throws Exception {
		for (Method method : target.getClass().getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
				method.setAccessible(true);
				return method.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	private interface Condition {
		boolean holds();
	}

	/** Waits up to 30 s for the condition */
	private static void waitFor(String what, Condition condition) throws InterruptedException {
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

	/** The subjects of the account's mails in a folder */
	private static List<String> subjects(Account account, int folder) {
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
