package unnamed;

import com.pelvitec.client.Z7Socrates;
import com.sprintpcs.util.SystemEventListener;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 *  The class follows the device form factor. 
 *  It displays the closed screen when the form factor is not open. 
 *  It displays the actual screen when it is open.
 */
public class FormFactorDisplay extends ScreenController  implements SystemEventListener
{
	private int formFactor;
	private SplashCanvas closedScreen;
	private Displayable fallbackScreen;
	
	public FormFactorDisplay(){
		closedScreen = new SplashCanvas(this);
		this.fallbackScreen = closedScreen;
		
		//check for formfactor open
		com.sprintpcs.util.System.addSystemListener(this);
		if (com.sprintpcs.util.System.getSystemState("sprint.device.formfactor").equals("OPEN")) {
			this.formFactor = 0;	
		} else {
			this.formFactor = 1;
			Display.getDisplay(Z7Socrates.instance).setCurrent(closedScreen);
		}
    }
	
	/**
	 *   Set displayable properly
	 */
	public final void showScreen( Displayable screen )
	{
		super.displayable =screen;
		if(this.formFactor==0)
			Display.getDisplay(Z7Socrates.instance).setCurrent(super.displayable);
	}

	/**
	 *   Pass the account to the closed screen while the form factor is not open
	 */
	public final void handleResult( Object result )
	{
		if(this.formFactor==1)
			closedScreen.setAccount((Account)result);
	}

	/**
	 *	Switch screens when the form factor changes
	 */
	public void systemEvent(String name, String value) {
		if (name.equals("sprint.device.formfactor")) {
			synchronized (this) {
				final Display display = Display.getDisplay(Z7Socrates.instance);
				if (value.equals("OPEN")) {
					this.formFactor = 0;
					display.setCurrent(super.displayable);
                } else {
                	this.formFactor = 1;
                	display.setCurrent(this.fallbackScreen);
                	closedScreen.setAccount(null);
                }
            }
        }
    }
}
