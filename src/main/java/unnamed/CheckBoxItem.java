package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A check box with a label, on a form ({@link ElementScreen}) or in a dialog.
 * FIRE or a tap toggles it and tells the listener (action 8).
 */
public class CheckBoxItem extends FormItem {

	/** type of the item as {@link FormItem#getType()} reports it */
	public static final int TYPE = -4;

	private static final int BOX = 13;

	public boolean checked;

	private String[] lines;

	public CheckBoxItem(int width, String label, boolean checked) {
		this(width, label, checked, true);
	}

	public CheckBoxItem(int width, String label, boolean checked, boolean focusable) {
		super(width);
		this.label = label;
		this.checked = checked;
		this.focusable = focusable;
		this.contentHeight = TYPE;
		update();
	}

	/**
	 * The 13x13 picture of a check box on a background colour.
	 */
	public static Image createCheckImage(int background, boolean checked) {
		Image frames = ImageLoader.load("checkbox_onoff.png");
		int w = frames.getWidth() / 2;
		Image img = Image.createImage(w, frames.getHeight());
		Graphics g = img.getGraphics();
		g.setColor(background);
		g.fillRect(0, 0, w, frames.getHeight());
		g.drawImage(frames, checked ? -w : 0, 0, Graphics.TOP | Graphics.LEFT);
		return img;
	}

	/**
	 * Breaks the label into lines for the current width.
	 */
	public void update() {
		TextLayout layout = new TextLayout(this.label == null ? "" : this.label, this.font);
		layout.setWidth(this.width - BOX - 14);
		int n = layout.lineCount() - 1;
		if (n < 1) {
			n = 1;
		}
		this.lines = new String[n];
		for (int i = 0; i < n && layout.hasNext(); i++) {
			this.lines[i] = layout.nextLine(false);
		}
		if (this.lines[0] == null) {
			this.lines[0] = "";
		}
		int textHeight = n * this.font.getHeight();
		this.padding = (textHeight > BOX ? textHeight : BOX) + 8;
	}

	public int getHeight() {
		return this.padding;
	}

	/**
	 * Draws the check box and its label on the item's background.
	 */
	public void paint(Graphics g, int x, int y, int anchor) {
		if ((anchor & Graphics.RIGHT) != 0) {
			x -= getWidth();
		} else if ((anchor & Graphics.HCENTER) != 0) {
			x -= getWidth() / 2;
		}
		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= this.padding;
		} else if ((anchor & Graphics.VCENTER) != 0) {
			y -= this.padding / 2;
		}

		g.setColor(this.backgroundColor);
		g.fillRect(x, y, getWidth(), this.padding);

		int boxX = UiUtils.identity(x + 6);
		int boxY = y + 4 + (this.font.getHeight() > BOX ? (this.font.getHeight() - BOX) / 2 : 0);
		g.drawImage(createCheckImage(this.focusable ? this.backgroundColor : 0xDFDFDF, this.checked), boxX, boxY,
				Graphics.TOP | Graphics.LEFT);

		g.setFont(this.font);
		g.setColor(this.focusable ? this.state : 0x808080);
		int textX = UiUtils.identity(x + 6 + BOX + 6);
		int textY = y + 4;
		for (int i = 0; i < this.lines.length; i++) {
			g.drawString(this.lines[i], textX, textY, Graphics.TOP | Graphics.LEFT);
			textY += this.font.getHeight();
		}
	}

	public void paintSeparator(Graphics g, int x, int y, int width) {
		paint(g, x, y, Graphics.TOP | Graphics.LEFT);
	}

	// frame of the focused item
	public void paintContent(Graphics g, int y) {
		paintFrame(g, y);
	}

	public Rectangle getSubMenu() {
		return frameArea();
	}

	public boolean handleKeyPressed(int gameAction) {
		if (gameAction != Canvas.FIRE || !this.focusable) {
			return false;
		}
		this.checked = !this.checked;
		if (this.listener != null) {
			this.listener.handle(this.screen, this, gameAction);
		}
		return true;
	}

	// a tap on the item
	public void onKeyEvent(int y) {
		handleKeyPressed(Canvas.FIRE);
	}
}
