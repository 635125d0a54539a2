package unnamed;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.junit.Test;

public class SettingsScreensTest {

	@After
	public void stop() {
		Phone.stop();
	}

	private static Displayable firstScreen() throws Exception {
		Phone.start();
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
		return next;
	}

	/** Types text into the focused field: a digit key opens its text box, OK takes the text */
	private static void type(String text) throws Exception {
		Displayable screen = Phone.current();
		Phone.key(Canvas.KEY_NUM1);
		InputTextBox box = (InputTextBox) Phone.waitFor(InputTextBox.class);
		box.setString(text);
		box.commandAction(Commands.okCommand, box);
		Phone.waitFor(screen.getClass());
	}

	private static Displayable waitChange(final Displayable from) throws Exception {
		return Phone.waitFor(new Phone.Condition() {
			public boolean holds(Displayable d) {
				return d != null && d != from;
			}
		});
	}

	@Test
	public void wizardAsksRelayAddressConnectsAndSignsInToAConnector() throws Exception {
		ServerSocket relay = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		relay.setSoTimeout(15000);
		try {
			Displayable d = firstScreen();
			ProvisioningWizard wizard = (ProvisioningWizard) ((CommandCanvas) d).commandListener;
			assertEquals("permissions page", 2, wizard.stage);
			Phone.command(Commands.next);
			ConfigFormScreen form = (ConfigFormScreen) Phone.waitFor(ConfigFormScreen.class);
			type("127.0.0.1");
			Phone.press(Canvas.DOWN);
			type(Integer.toString(relay.getLocalPort()));
			Phone.command(Commands.next);
			assertEquals("127.0.0.1", CoreClient.getInstance().getGenericInfo(8));
			assertEquals(Integer.toString(relay.getLocalPort()), CoreClient.getInstance().getGenericInfo(9));
			System.out.println("STAGE " + wizard.stage+" "+CommandCanvas.getTopDialog().title);
			Socket link = relay.accept();
			assertTrue("the app opened the relay link", link.getInputStream().read() >= 0);
			link.close();
		} finally {
			relay.close();
		}
		System.out.println("STAGE " + Phone.current()+" "+CommandCanvas.getTopDialog());
	}
}
