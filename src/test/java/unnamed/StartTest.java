package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelvitec.client.Z7Socrates;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.junit.Test;

/**
 * Starts the MIDlet in MicroEmulator without a window (org.microemu.app.Headless, record stores in
 * memory, so every run is a first run) and follows the first screens: the splash, the language
 * choice if it comes (FIRE applies the highlighted language), then the provisioning wizard.
 */
public class StartTest {

	private static final String JAD = "src/main/resources/NubeCorreo.jad";

	@After
	public void stop() {
		if (CoreClient.getInstance() != null) {
			CoreClient.shutDown(true, false);
		}
	}

	@Test
	public void firstRunShowsSplashThenProvisioningWizard() throws Exception {
		org.microemu.app.Headless.main(new String[] { "--usesystemclassloader",
				"com.pelvitec.client.Z7Socrates", "--propertiesjad", JAD });

		Displayable first = waitFor(new Condition() {
			public boolean holds(Displayable d) {
				return d != null;
			}
		});
		assertTrue("the splash comes first, not " + first,
				first instanceof EmptyPanel && ((EmptyPanel) first).splashMode);

		Displayable next = waitFor(new Condition() {
			public boolean holds(Displayable d) {
				return d != null && !(d instanceof EmptyPanel);
			}
		});
		if (next instanceof ListSelectDisplay) {
			ListSelectDisplay languages = (ListSelectDisplay) next;
			int fire = languages.getKeyCode(Canvas.FIRE);
			languages.keyPressed(fire);
			languages.keyReleased(fire);
			next = waitFor(new Condition() {
				public boolean holds(Displayable d) {
					return d != null && !(d instanceof ListSelectDisplay);
				}
			});
		}
		assertTrue("the provisioning wizard's first page, not " + next, next instanceof CommandCanvas
				&& ((CommandCanvas) next).commandListener instanceof ProvisioningWizard);
		assertTrue("no account on a first run", !AccountRegistry.hasAccounts());
	}

	private interface Condition {
		boolean holds(Displayable current);
	}

	/** Waits up to 20 s for the current screen to meet the condition */
	private static Displayable waitFor(Condition condition) throws InterruptedException {
		Displayable current = null;
		for (int i = 0; i < 200; i++) {
			if (Z7Socrates.instance != null) {
				current = Display.getDisplay(Z7Socrates.instance).getCurrent();
				if (condition.holds(current)) {
					return current;
				}
			}
			Thread.sleep(100);
		}
		assertNotNull("the MIDlet was not started", Z7Socrates.instance);
		return current;
	}
}
