package unnamed;

import com.pelvitec.client.Z7Socrates;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Base class for a screen controller; shows its screen on the display.
 *
 */
public class ScreenController {
	protected Displayable displayable;
	
	/**
	 * Stored before being made current so subclasses can refer to the shown screen.
	 */
	public void showScreen(Displayable displayable){
		Display display = Display.getDisplay(Z7Socrates.instance);
		
		this.displayable = displayable;
		
		display.setCurrent( displayable );
	}
	
	// does nothing by default
	public void handleResult(Object target) {
		return;
	}

	
}
