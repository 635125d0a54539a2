package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * An account's jobs against the replacement relay (stubs/relay), in one run of the MIDlet without a
 * window, in name order: signed in through the wizard as RelayTest does, the account's Refresh takes the
 * relay's mail in place of the phone's, and a second account signed in to the same mailbox gets its inbox.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RelayAccountsTest {

	private static final String SEED = "stubs/relay/relay-seed.txt";
	private static final String USER = "ana@correo.example";

	private static relay.RelayServer relay;
	private static File state;
	private static File jad;
	private static File home;
	private static Account first;

	/** Starts the relay and the app, and signs in through the wizard as USER, with the calendar; waits for the seeded inbox */
	@BeforeClass
	public static void signIn() throws Exception {
		state = File.createTempFile("relay", ".properties");
		state.delete();
		relay = new relay.RelayServer(0, 0, state, new File(SEED));
		relay.start();
		jad = File.createTempFile("relay", ".jad");
		String properties = new String(Files.readAllBytes(Paths.get("src/main/resources/NubeCorreo.jad")), "UTF-8");
		Files.write(jad.toPath(), properties.replace(":7071/", ":" + relay.getHttpPort() + "/").getBytes("UTF-8"));
		home = Files.createTempDirectory("relay").toFile();
		System.setProperty("user.home", home.getPath());
		org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--impl",
				"org.microemu.cldc.file.FileSystem", "com.pelvitec.client.Z7Socrates", "--propertiesjad", jad.getPath() });
		Phone.waitFor(ListSelectDisplay.class);
		Phone.press(Canvas.FIRE);
		Phone.waitFor(TextViewer.class);
		Phone.commandSerially(Commands.next);
		ConfigFormScreen server = (ConfigFormScreen) Phone.waitFor(ConfigFormScreen.class);
		server.getElementAt(1).label = "127.0.0.1";
		server.getElementAt(2).label = Integer.toString(relay.getPort());
		Phone.commandSerially(Commands.next);
		waitFor("the verify page", new Condition() {
			public boolean holds() {
				return Phone.current() instanceof TextViewer && Boolean.TRUE.equals(CoreClient.getInstance().getGenericInfo(22));
			}
		});
		Phone.commandSerially(Commands.verify);
		first = addAccount(true);
		waitForSeededInbox(first);
	}

	@AfterClass
	public static void stop() throws Exception {
		if (CoreClient.getInstance() != null) {
			CoreClient.shutDown(true, false);
		}
		if (relay != null) {
			relay.close();
		}
		state.delete();
		jad.delete();
		Phone.delete(home);
	}

	@Test
	public void a_refreshReplacesThePhonesMailWithTheRelays() throws Exception {
		MailHeader draft = new MailHeader((short) 4); // a draft, kept on the phone only
		draft.subject = "Borrador";
		assertTrue(first.getDataStore().getItemStore().saveNewMail(draft,
				MailDataStore.buildMail(draft, draft.subject, USER, null, null, USER, null, null)));
		// Settings ▸ the account ▸ Status details ▸ Refresh ▸ yes
		Phone.commandSerially(Commands.settings);
		Phone.waitFor(SettingsDisplay.class);
		Phone.pressSerially(Canvas.FIRE);
		AccountEditForm edit = (AccountEditForm) Phone.waitFor(AccountEditForm.class);
		while (edit.elements.keyAt(edit.selectedIndex) != 2) {
			Phone.pressSerially(Canvas.DOWN);
		}
		Phone.pressSerially(Canvas.FIRE);
		Phone.commandSerially(Commands.RESYNC);
		Phone.keySerially(-6);
		waitFor("the phone's draft gone", new Condition() {
			public boolean holds() {
				return !subjects(first, 4).contains("Borrador");
			}
		});
		waitForSeededInbox(first);
	}

	@Test
	public void b_secondAccountGetsItsInboxAfterItsSignIn() throws Exception {
		first.accountName = "Primera"; // Account information ▸ Account alias
		CoreClient.getDatabase().updateAccount(first);
		// Settings ▸ Add account, to the same mailbox: the relay has sent its mail to the first account already
		Phone.showFirstTab();
		Phone.commandSerially(Commands.settings);
		SettingsDisplay list = (SettingsDisplay) Phone.waitFor(SettingsDisplay.class);
		while (list.elements.keyAt(list.selectedIndex) != 4) {
			Phone.pressSerially(Canvas.DOWN);
		}
		Phone.pressSerially(Canvas.FIRE);
		Account second = addAccount(false);
		assertTrue(second != first);
		waitForSeededInbox(second);
	}

	/** On the relay's connector list: Next, the account form as USER, OK, and the answer to the calendar question */
	private static Account addAccount(boolean calendar) throws Exception {
		waitFor("the connector list", new Condition() {
			public boolean holds() {
				return Phone.current() instanceof SettingsDisplay && ((SettingsDisplay) Phone.current()).state3 == 1;
			}
		});
		Phone.commandSerially(Commands.command33);
		AccountSetupForm form = (AccountSetupForm) Phone.waitFor(AccountSetupForm.class);
		form.dispatchKey(1).label = USER;
		form.dispatchKey(3).label = "secreto";
		Phone.commandSerially(Commands.ok);
		Account account = CoreClient.getRequestQueue().account;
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

	/** Waits for the seed's mails in the account's inbox */
	private static void waitForSeededInbox(final Account account) throws Exception {
		final List<String> seeded = new ArrayList<String>();
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(SEED), "UTF-8"));
		try {
			for (String line; (line = in.readLine()) != null;) {
				if (line.startsWith("subject")) {
					seeded.add(line.substring(line.indexOf('=') + 1).trim());
				}
			}
		} finally {
			in.close();
		}
		waitFor("the seeded inbox " + seeded, new Condition() {
			public boolean holds() {
				return subjects(account, 1).containsAll(seeded);
			}
		});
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
}
