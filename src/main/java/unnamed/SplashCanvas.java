/*
 * Full-screen splash canvas. With an account it shows that account's logo and its name cut before
 * any '@'; with no account it shows the brand title image and the splash text. setAccount stores
 * what to show and repaints only if the canvas is visible. paint centres the image and the text
 * line as one block.
 */
package unnamed;

import com.sprintpcs.lcdui.ExternalCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends ExternalCanvas {
	private int width;
	private int height;
	private Font font;
	private Image logo;
	private String title = "";
	private boolean hasAccount;
	
	public SplashCanvas(FormFactorDisplay parent) {
		this.setLCD(29); 
		
		this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		this.width = this.getWidth();
		this.height = this.getHeight();
	}
	
	public final void setAccount(Account account) {
		if (account != null) {
			String name = account.displayName;
			// E.g. a display name of "user@example" gives the title "user".
			int i = name.indexOf('@');
			if (i != -1) {
				name = name.substring(0, i);
			}
			
			this.logo = UiUtils.loadImage(account.localeTag);
			// A missing or placeholder image from the first loader falls back to the locale image.
			if ((this.logo == null) || (this.logo == ImageLoader.placeholder)) {
				this.logo = ImageLoader.loadLocale(account.localeTag);
			}
			
			this.title = name;
			this.hasAccount = true;
		} else {
			this.hasAccount = false;
		}

		if (this.isShown()) {
			this.repaint();
		}
	}
	
	protected final void sizeChanged(int w, int h) {
		this.width = w;
	}
	
	protected final void paint(Graphics g) {
		this.width = this.getWidth();
		this.height = this.getHeight();
		
		int y;
		Image img;
		String text;
		int textColor;
		if (this.hasAccount) {
			// Centres the image plus one line of text: a screen 200 high with a logo 60 high and a
			// font 20 high gives y = (200 - 80) / 2 = 60, and the text starts at 120.
			y = (this.height - (this.logo.getHeight() + this.font.getHeight())) / 2;
			text = this.title;
			img = this.logo;
			textColor = 0x1370ab;
		} else {
			img = ImageLoader.load("/brand_title.png");
			y = (this.height - (img.getHeight() + this.font.getHeight())) / 2;
			text = Strings.SPLASH_TEXT;
			textColor = 0;
		}
		
		g.setColor(0xffeef5fe);
		g.fillRect(0, 0, this.width, this.height);
		g.setFont(this.font);
		g.drawImage(img, this.width/2, y, Graphics.HCENTER | Graphics.TOP);
		y += img.getHeight();
		g.setColor(textColor);
		g.drawString(text, this.width/2, y, Graphics.HCENTER | Graphics.TOP);
	}
}
