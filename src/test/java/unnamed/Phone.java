package unnamed;

import static org.junit.Assert.assertNotNull;

import com.pelvitec.client.Z7Socrates;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Runs the MIDlet in MicroEmulator without a window (org.microemu.app.Headless, record stores in
 * memory, so every run is a first run) for the tests of the start and the screens, and presses its
 * keys and commands as a user would.
 */
final class Phone {

	private static final String JAD = "src/main/resources/NubeCorreo.jad";

	interface Condition {
		boolean holds(Displayable current);
	}

	private Phone() {
	}

	/** Starts the MIDlet, with the emulator's file system (JSR-75), and waits for its first screen */
	static Displayable start() throws InterruptedException {
		org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--impl",
				"org.microemu.cldc.file.FileSystem", "com.pelvitec.client.Z7Socrates", "--propertiesjad", JAD });
		return waitFor(new Condition() {
			public boolean holds(Displayable d) {
				return d != null;
			}
		});
	}

	/**
	 * Points the app at a relay that takes connections (into its backlog) and never answers: the sync
	 * that a save or delete starts waits for it instead of failing with a connection error notice over
	 * the screens.
	 */
	static void silentRelay() throws java.io.IOException {
		relay = new java.net.ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
		CoreClient.getInstance().setGenericInfo(8, "127.0.0.1");
		CoreClient.getInstance().setGenericInfo(9, Integer.toString(relay.getLocalPort()));
	}

	private static java.net.ServerSocket relay;

	static void stop() throws java.io.IOException {
		if (relay != null) {
			relay.close();
		}
		if (CoreClient.getInstance() != null) {
			CoreClient.shutDown(true, false);
		}
	}

	static Displayable current() {
		return Display.getDisplay(Z7Socrates.instance).getCurrent();
	}

	/** Waits up to 20 s for the current screen to meet the condition */
	static Displayable waitFor(Condition condition) throws InterruptedException {
		Displayable current = null;
		for (int i = 0; i < 200; i++) {
			if (Z7Socrates.instance != null) {
				current = current();
				if (condition.holds(current)) {
					return current;
				}
			}
			Thread.sleep(100);
		}
		assertNotNull("the MIDlet was not started", Z7Socrates.instance);
		return current;
	}

	/** Waits for a screen of the given class */
	static Displayable waitFor(final Class screen) throws InterruptedException {
		return waitFor(new Condition() {
			public boolean holds(Displayable d) {
				return screen.isInstance(d);
			}
		});
	}

	/** Presses and releases a key of the current canvas, by game action (Canvas.FIRE, ...) */
	static void press(int gameAction) {
		CommandCanvas canvas = (CommandCanvas) current();
		key(canvas.getKeyCode(gameAction));
	}

	/** Presses and releases a key of the current canvas, by key code (Canvas.KEY_NUM1, -6, ...) */
	static void key(int keyCode) {
		CommandCanvas canvas = (CommandCanvas) current();
		canvas.keyPressed(keyCode);
		canvas.keyReleased(keyCode);
	}

	/** Gives a command to the current screen's listener, as its soft key or menu does */
	static void command(Command command) {
		CommandCanvas canvas = (CommandCanvas) current();
		canvas.commandListener.commandAction(command, canvas);
	}

	/**
	 * Adds a signed-in account with mail and calendar, as the end of a sign-in does
	 * (AccountLoginHandler.activateServices), and shows the main tabs.
	 */
	static Account addAccount(int accountId, String name) {
		Account account = new Account(name);
		account.accountId = accountId;
		account.emailAddress = name;
		CoreClient.getDatabase().storeAccount(account);
		account.initServiceHandler();
		account.initialize();
		account.activateService((short) 256, false);
		account.activateService((short) 257, false);
		// the relay's answer to the settings package confirms the services (Mediator.receive)
		AccountServiceMessage confirmation = new AccountServiceMessage();
		confirmation.addContent((short) 256, (byte) 1);
		confirmation.addContent((short) 257, (byte) 1);
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		confirmation.writeTo(bytes);
		account.serviceHandler.handleRead(null, null, (short) 0, (short) 0,
				new java.io.ByteArrayInputStream(bytes.toByteArray()));
		account.getDataStore();
		((SdccApplication) CoreClient.getInstance()).onContactAdded(account);
		return account;
	}

	static final int FIRE = Canvas.FIRE;

	/**
	 * Runs an action on the emulator's event thread, where real key presses and paints run (a key
	 * handled on the test thread can deadlock with a paint of the same canvas), and waits for it and
	 * for the screen changes it queued (Display.setCurrent is carried out on that thread too).
	 */
	static void onEventThread(Runnable action) throws InterruptedException {
		runSerially(action);
		runSerially(new Runnable() {
			public void run() {
			}
		});
	}

	/** Deletes a folder with all in it */
	static void delete(java.io.File file) {
		java.io.File[] files = file.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			delete(files[i]);
		}
		file.delete();
	}

	/** Back on the main tabs at their first tab, without dialogs */
	static void showFirstTab() throws InterruptedException {
		onEventThread(new Runnable() {
			public void run() {
				CommandCanvas.clearDialogs();
				TabCanvas tabs = ((SdccApplication) CoreClient.getInstance()).tabs;
				tabs.selectTab(0);
				Z7Socrates.setCurrentDisplayable(tabs);
			}
		});
	}

	private static void runSerially(final Runnable action) throws InterruptedException {
		final Throwable[] failure = new Throwable[1];
		final boolean[] done = new boolean[1];
		Display.getDisplay(Z7Socrates.instance).callSerially(new Runnable() {
			public void run() {
				try {
					action.run();
				} catch (Throwable t) {
					failure[0] = t;
				}
				synchronized (done) {
					done[0] = true;
					done.notifyAll();
				}
			}
		});
		synchronized (done) {
			for (int i = 0; i < 100 && !done[0]; i++) {
				done.wait(100);
			}
		}
		if (failure[0] != null) {
			throw new RuntimeException(failure[0]);
		}
	}

	/** key(keyCode) on the event thread */
	static void keySerially(final int keyCode) throws InterruptedException {
		onEventThread(new Runnable() {
			public void run() {
				key(keyCode);
			}
		});
	}

	/** press(gameAction) on the event thread */
	static void pressSerially(final int gameAction) throws InterruptedException {
		onEventThread(new Runnable() {
			public void run() {
				press(gameAction);
			}
		});
	}

	/** command(command) on the event thread */
	static void commandSerially(final Command command) throws InterruptedException {
		onEventThread(new Runnable() {
			public void run() {
				command(command);
			}
		});
	}

	/** Gives a command to the current LCDUI screen (Form, TextBox), as the emulator's soft key does */
	static void screenCommand(final Command command) throws InterruptedException {
		onEventThread(new Runnable() {
			public void run() {
				org.microemu.MIDletBridge.getMIDletAccess(Z7Socrates.instance).getDisplayAccess()
						.commandAction(command, current());
			}
		});
	}
}
