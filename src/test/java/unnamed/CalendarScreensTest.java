package unnamed;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.junit.Test;

public class CalendarScreensTest {

	@After
	public void stop() {
		Phone.stop();
	}

	@Test
	public void explore() throws Exception {
		Phone.start();
		Displayable n = Phone.waitFor(new Phone.Condition() {
			public boolean holds(Displayable d) {
				return d != null && !(d instanceof EmptyPanel);
			}
		});
		if (n instanceof ListSelectDisplay) {
			Phone.press(Phone.FIRE);
			Phone.waitFor(new Phone.Condition() {
				public boolean holds(Displayable d) {
					return d != null && !(d instanceof ListSelectDisplay);
				}
			});
		}
		Account a = Phone.addAccount(1, "ana@example.com");
		Displayable d = Phone.waitFor(TabCanvas.class);
		System.out.println("CUR " + d + " cal=" + a.isCalendarEnabled());
		Phone.press(javax.microedition.lcdui.Canvas.RIGHT);
		Thread.sleep(1000);
		dump();
		Phone.press(javax.microedition.lcdui.Canvas.FIRE);
		Thread.sleep(1000);
		dump();
	}

	static void dump() throws Exception {
		Displayable d = Phone.current();
		System.out.println("== " + d + " title=" + d.getTitle());
		if (d instanceof TabCanvas) {
			CommandCanvas t = ((TabCanvas) d).getCurrentTab();
			System.out.println("   tab " + t + " title=" + t.getTitle());
		}
		if (d instanceof CommandCanvas) {
			java.lang.reflect.Field f = CommandCanvas.class.getDeclaredField("commands");
			f.setAccessible(true);
			java.util.Vector v = (java.util.Vector) f.get(d);
			StringBuffer sb = new StringBuffer();
			for (int i = 0; v != null && i < v.size(); i++) sb.append(((javax.microedition.lcdui.Command) v.elementAt(i)).getLabel()).append(" | ");
			System.out.println("   cmds " + sb + " listener=" + ((CommandCanvas) d).commandListener);
		}
		System.out.println("   dialog " + CommandCanvas.getTopDialog());
	}
}
