package unnamed;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.junit.Test;

/**
 * Starts the MIDlet and follows the first screens: the splash, the language choice if it comes
 * (FIRE applies the highlighted language), then the provisioning wizard.
 */
public class StartTest {

	@After
	public void stop() throws Exception {
		Phone.stop();
	}

	@Test
	public void firstRunShowsSplashThenProvisioningWizard() throws Exception {
		Displayable first = Phone.start();
		assertTrue("the splash comes first, not " + first,
				first instanceof EmptyPanel && ((EmptyPanel) first).splashMode);

		Displayable next = Phone.waitFor(new Phone.Condition() {
			public boolean holds(Displayable d) {
				return d != null && !(d instanceof EmptyPanel);
			}
		});
		if (next instanceof ListSelectDisplay) {
			Phone.press(Phone.FIRE);
			next = Phone.waitFor(new Phone.Condition() {
				public boolean holds(Displayable d) {
					return d != null && !(d instanceof ListSelectDisplay);
				}
			});
		}
		assertTrue("the provisioning wizard's first page, not " + next, next instanceof CommandCanvas
				&& ((CommandCanvas) next).commandListener instanceof ProvisioningWizard);
		assertTrue("no account on a first run", !AccountRegistry.hasAccounts());
	}
}
