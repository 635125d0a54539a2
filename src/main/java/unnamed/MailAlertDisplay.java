package unnamed;

import com.motorola.iden.lcdui.ExternalDisplay;
import com.motorola.iden.lcdui.ExternalDisplayCanvas;
import com.pelvitec.client.Z7Socrates;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 *  Shows a new mail popup with the sender's name
 *  on the external display.
 */
public class MailAlertDisplay extends ScreenController
{
	private static ExternalDisplay mDisplay;
	private static ExternalDisplayCanvas mDisplayCanvas;
	private Image mailImage;
	private String senderName = null;
	private static Font alertFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	
	public MailAlertDisplay(){
		mDisplay = ExternalDisplay.getDisplay(Z7Socrates.instance);
		mDisplayCanvas = new PopupCanvas(this);
	}
	
	public final void handleResult( Object result )
	{
		if (!mDisplay.getFlipState())
			return;
		if(result != null)
		{
			final Account alert = (Account)result;

            // sender name up to the '@'
            String displayName = alert.displayName;
            final int end = displayName.indexOf('@');
            if( end != -1 )
                displayName = displayName.substring(0,end);
            mailImage = ImageLoader.loadLocaleImage(alert.localeTag);
            senderName = displayName;
			
            Alert at = new Alert("New Mail", "New mail", null, AlertType.ALARM);
			at.setCommandListener(SdccApplication.getInstance2());
			mDisplay.setCurrent(at,mDisplayCanvas);
			mDisplay.requestDisplay();
		}
	}

	static String getSenderName(MailAlertDisplay display)
	{
		return display.senderName;
	}

	static Font getAlertFont()
	{
		return alertFont;
	}

	static Image getMailImage(MailAlertDisplay display)
	{
		return display.mailImage;
	}
}
