/*
 * Full-screen viewer for one image, built from either a file path or a byte array. load() decodes
 * the image and adds the Back command only on success; on failure it shows an info dialog.
 * paintContent draws the image shifted by the scroll offsets and adds scrollbars when the image
 * exceeds the view. handleKey moves those offsets in thirds of the view, and Back frees the image
 * before returning to the caller's screen.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Image viewer displayable, scrolls etc
 */
public final class ImageViewer extends CommandCanvas implements CommandListener {
	private Displayable returnScreen;

	private String path = null;

	private byte[] data = null;

	private Image image = null;

	private int offsetX = 0;

	private int offsetY = 0;

	private Command backCommand;

	// constructs
	public ImageViewer(String path, Displayable returnScreen) {
		// The command is only added in load(), so a viewer whose load failed shows no Back
		// command.
		this.backCommand = new Command(Strings.BACK, Command.BACK, 2);
		this.setRepeatable(true);
		this.setTitle(path);
		this.path = path;
		this.returnScreen = returnScreen;
	}

	public ImageViewer(String name, byte[] data, Displayable returnScreen) {
		this.backCommand = new Command(Strings.BACK, Command.BACK, 2);
		this.setRepeatable(true);
		this.setTitle(name);
		this.data = data;
		this.returnScreen = returnScreen;
	}

	/**
	 * The constructor used must match Config.useFilePath: path is read when the flag is set and
	 * data otherwise. Any Exception reports an image load error and OutOfMemoryError reports low
	 * memory; both return false without registering the listener.
	 */
	public final boolean load() {
		try {
			if (Config.useFilePath) {
				String p = this.path;
				byte[] data = FileUtil.readBytes(p);
				this.image = Image.createImage(data, 0, data.length);
			} else {
				this.image = Image.createImage(this.data, 0, this.data.length);
			}

		} catch (Exception ex) {
			CommandCanvas.showInfoDialog(Strings.IMAGE_LOAD_ERROR);
			return false;
		} catch (OutOfMemoryError e) {
			CommandCanvas.showInfoDialog(Strings.OUT_OF_MEMORY);
			return false;
		}

		this.addCommand(this.backCommand);
		this.setCommandListener(this);
		return true;
	}

	public final void paintContent(Graphics g) {

		final int width = this.getWidth();
		final int contentBottom = this.getContentHeight();

		// handle background by hand
		g.setColor(0xEEFEFE);
		g.fillRect(0, 0, width, contentBottom);
		g.setColor(0x000000);

		// draw image and scrollbars if required
		if (this.image != null) {
			try {
				// Negative offsets move the image up and left so that the pixel at (offsetX,
				// offsetY) lands at the top-left corner.
				g.drawImage(this.image, -offsetX, -offsetY,
						Graphics.LEFT | Graphics.TOP);
			} catch (OutOfMemoryError e) {
				// When memory runs out while drawing, the viewer leaves for the return screen
				// before the dialog is shown.
				Z7Socrates.setCurrentDisplayable(this.returnScreen);
				CommandCanvas.showInfoDialog(Strings.OUT_OF_MEMORY);
				return;
			}
			if (this.image.getHeight() > this.getContentHeight()) {
				UiUtils.drawScrollBar(g, this.image.getHeight(), this
						.getContentHeight(), this.offsetY, 0, this
						.getContentHeight());
			}
			if (this.image.getWidth() > this.getWidth()) {
				UiUtils.drawScrollBarRight(g, this.image.getWidth(), this
						.getWidth(), this.offsetX, 0, this.getWidth(), this
						.getContentHeight());
			}
		}
	}

	/**
	 * Returns true for the four scroll directions and false for any other game action. Each step
	 * is a third of the view, clamped to the image edge. Example: content height 300 gives steps
	 * of 100; with image height 450, DOWN moves offsetY 0 → 100 → 200, which is clamped to 150. UP
	 * then moves 150 → 50 → -50, which is clamped to 0.
	 */
	protected final boolean handleKey(int keyCode) {
		boolean ret = false;
		int gameAction = this.getGameAction(keyCode);
		switch (gameAction) {
		case Canvas.UP:
			// scroll up
			if (offsetY > 0) {
				offsetY -= this.getContentHeight() / 3;
			}
			if (offsetY < 0) {
				offsetY = 0;
			}
			ret = true;
			break;
		case Canvas.DOWN:
			if (image.getHeight() - this.getContentHeight() > offsetY) {
				offsetY += this.getContentHeight() / 3;
			}
			if (offsetY > image.getHeight() - this.getContentHeight()) {
				offsetY = image.getHeight() - this.getContentHeight();
			}
			ret = true;
			break;
		case Canvas.LEFT:
			// scroll value left
			if (offsetX > 0) {
				offsetX -= this.getWidth() / 3;
			}
			if (offsetX < 0) {
				offsetX = 0;
			}
			ret = true;
			break;

		case Canvas.RIGHT:
			// scroll the value right
			if (image.getWidth() - this.getWidth() > offsetX) {
				offsetX += this.getWidth() / 3;
			}
			if (offsetX > image.getWidth() - this.getWidth()) {
				offsetX = image.getWidth() - this.getWidth();
			}
			ret = true;
			break;

		default:
			ret = false;
		}

		return ret;
	}

	public final void commandAction(final Command command,
			final Displayable displayable) {
		if (command == this.backCommand) {
			// return back
			if (this.image != null) {
				this.image = null;
				System.gc();
			}
			Z7Socrates.setCurrentDisplayable(this.returnScreen);
		}
	}

	public final void updateTopDialog() {
		// reset the scrolling offset
		this.offsetX = 0;
		this.offsetY = 0;
	}
}
