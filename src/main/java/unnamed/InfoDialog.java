/*
 * Builds a popup message box as an off-screen rounded image and handles its commands. The
 * constructors pick soft-key commands from the numeric type, layout sizes the box from the current
 * canvas, and render draws the icon, wrapped text, optional checkbox and scroll bar into a cached
 * buffer that getImage hands out. handleKey scrolls or toggles the checkbox and redraws. onCommand
 * passes the dialog's own commands to an attached listener, and sends the rest, or all of them
 * when no listener is set, to onDialogCommand, which acts on the command and then removes the
 * dialog through attach. The checkbox state is stored as bits of an integer setting that markSeen
 * writes and isPending reads.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.Sprite;

// dialog text popup, and auto cancel
public final class InfoDialog implements

    KeyValueListener, Attachable, BoolValues, CommandListener
{

	// animated logo shown on hourglass dialogs
	private static Sprite iconSprite;

	/**
	 * Runs once per class load; the sprite's frames are square, each as wide as the image is high,
	 * so a strip N heights wide yields N animation frames.
	 */
	static
	{
		if (InfoDialog.iconSprite == null)
		{
			Image img = ImageLoader.load("7logoanim.png", "", false);
			iconSprite = new Sprite(img, img.getHeight(), img.getHeight());
		}
	}

	/**
	 * Non-null from the first getImage call on an icon dialog until stopRefresh; while set,
	 * getImage does not schedule another task.
	 */
	private TimerTask refreshTask = null;

	// id of the task this dialog belongs to
	private int ownerId;

	//DialogListener
	private Attachable listener;

	// key selected buttons
	public Command primaryCommand, secondaryCommand;

	// extra text appended to the title
	private String message = "";

	private Object data;

	// area of the checkbox inside the dialog
	private Rectangle hitRect;

	// account index used by the account dialog
	public int itemId = 0;

	public boolean enabled = false;

	/**
	 * Through this constructor, types below 64 get a checkbox, and only types 0x80 and 0x100 get
	 * the icon.
	 */
	public InfoDialog(String title, int type)
	{
		this(title, type, false, 0, type < 64);
	}

	/**
	 * The type and result arguments are not read; the dialog is always type 0x100, so it has the
	 * animated icon, a Cancel secondary command and no checkbox.
	 */
	public InfoDialog(String text, int type, ResultCode r )
	{
		this(text, 0x100, false, 0, false);
		data = null;
	}

	/**
	 * The account doubles as ownerId, the task id that onDialogCommand uses; e.g. type 32 with
	 * account 7 gives no icon, ownerId 7 and a checkbox.
	 */
	public InfoDialog(String text, int type, int account)
	{
		this(text, type, 
			(type != 32 && account != 0), 
			account, 
			type < 64);
	}

	private InfoDialog(String title, int type, 
		boolean icon, int id, boolean cb) 
	{
		this.title = title;
		this.type = type;
		// Types 0x80 and 0x100 always get the icon, which makes getImage start the refresh task.
		this.hasIcon = icon || type == 0x80 || type == 0x100;
		this.showCheckbox = cb;

		switch (type)
		{
			case 0x80:
				this.primaryCommand = Commands.dismiss;
				break;

			case 0x100:
				this.secondaryCommand = Commands.cancel;
				break;

			case 0x200:
				case 0x1000:
				case 0x10000:
				this.primaryCommand = Commands.ok;
				break;

			case 0x800:
				this.primaryCommand = Commands.ok;
				this.secondaryCommand = Commands.cancel;
				break;

			case 0x2000:
				case 0x4000:
				this.secondaryCommand = Commands.exit;
				break;

			case 0x8000:
				this.primaryCommand = Commands.unlock;
				this.secondaryCommand = null;
				break;

			default:
		}

		// Applied after the switch, so every type up to 64, including zero and negative values,
		// ends with Yes and No, replacing whatever the switch set.
		if (type <= 64)
		{
			this.primaryCommand = Commands.yes;
			this.secondaryCommand = Commands.no;
		}

		this.ownerId = id;

		// Must come last, because layout renders at once and reads title, type and showCheckbox.
		layout();
	}

	// sets the bounds to a new size
	public final void layout()
	{
		Displayable canvas = Z7Socrates.getCurrentDisplayable();

		// 95% of the screen width, rounded down to an even number; e.g. a width of 176 gives 167,
		// then 166.
		this.width = canvas.getWidth() * 95 / 100;
		this.width &= 0xFFFE; // make it even...

		if (canvas instanceof CommandCanvas)
		{
			// The number of bold-font lines that fit in 95% of the content height; e.g. 300 px of
			// content with a 15 px font gives 285 / 15 = 19.
			this.maxLines = ((CommandCanvas)canvas).getContentHeight() * 95 / 100;
			this.maxLines /= CommandCanvas.boldFont.getHeight();
		}
		else
		{
			// Other displayables subtract two soft-key bar heights, keep 90% of the rest and
			// divide by the line height.
			this.maxLines = canvas.getHeight() - (CommandCanvas.softKeyBarHeight << 1);
			this.maxLines = this.maxLines * 90 / 100;
			this.maxLines /= CommandCanvas.boldFont.getHeight();
		}

		// The checkbox is created once, so later layouts keep its checked state.
		if (this.showCheckbox && this.checkbox == null)
		{
			this.checkbox = new CheckBoxItem(this.width - 10, Strings.checkboxLabel, false);
			((FormItem)this.checkbox).backgroundColor = 0x32659A;
			((FormItem)this.checkbox).state = 0xFFFFFF;
		}

		render(false);
	}

	
	public final void setCommands(Command first, Command second)
	{
		this.primaryCommand = first;
		this.secondaryCommand = second;
	}

	
	public final void setData(Object o)
	{
		this.data = o;
	}

	
	public final Object getData()
	{
		return this.data;
	}

	public final Rectangle getHitRect()
	{
		return this.hitRect;
	}

	/**
	 * Turns soft key 8 into a key code of the current canvas and runs it through handleKey; the
	 * current displayable must be a CommandCanvas or the cast fails.
	 */
	public final void selectCurrent()
	{
		int softkeyId = 8;

		int fake = ((CommandCanvas)Z7Socrates.getCurrentDisplayable()).getKeyCode(softkeyId);
		this.handleKey(fake);
	}

	// renders the message box
	final synchronized void render(boolean cachedOk)
	{
		try
		{
			Image img = null;

			// Cleared on every call; only a full rebuild with a checkbox sets it again, so after
			// an animation-only update it stays null.
			this.hitRect = null;

			// A full rebuild happens unless the caller accepts the cache and a buffer exists;
			// otherwise only the sprite frame is redrawn in place.
			if (!(cachedOk && this.buffer != null)) // rebuild the box
			{
				String res = null;

				// Types 1 to 64 in powers of two show a question mark, the listed warning types an
				// exclamation point, and the empty string for 0x80 and 0x100 selects the animated
				// sprite; any other type leaves res null and draws no icon.
				switch (this.type)
				{
					case 1:
						case 2:
						case 4:
						case 8:
						case 16:
						case 32:
						case 64:
						res = "questionmark.png";
						break;

					case 0x2000:
						case 0x4000:
						case 0x800:
						case 0x1000:
						case 0x10000:
						res = "exclamationpoint.png";
						break;

					case 0x80:
						res = "";
						break;

					case 0x100:
						res = "";
						break;

					default:
				}

				int iconWidth = 0;

				if (res != null && res.length() > 0)
				{
					img = ImageLoader.get(res);
					iconWidth = img.getWidth();
				}
				else if (res != null)
				{
					// room for the animated logo
					iconWidth = InfoDialog.iconSprite.getWidth();
				}

				TextLayout layout = new TextLayout(
					this.title + (this.message.length() > 0 ? " " : "") + this.message,
					CommandCanvas.boldFont);

				// Deducts the icon, the 6 px left margin and 6 px icon gap used when drawing, and
				// 4 px more on the right.
				layout.setWidth(this.width - iconWidth - 12 - 4);

				// The checkbox height counts as extra lines; e.g. 5 text lines plus a 30 px
				// checkbox with a 15 px font gives 7, so with maxLines 6 only 6 rows are sized and
				// a scroll bar appears.
				this.lineCount = layout.getLineCount();
				if (this.checkbox != null)
					lineCount += this.checkbox.getHeight() / CommandCanvas.boldFont.getHeight();
					
				int lines =	lineCount < 
					this.maxLines ? this.lineCount : this.maxLines;

				// Two extra line heights: text starts on row 1, leaving one blank row above, and
				// one row is left below, plus 4 px.
				this.buffer = Image.createImage(
					this.width, 4 + 
					CommandCanvas.boldFont.getHeight() * (lines + 2));

				this.graphics = this.buffer.getGraphics();

				this.graphics.setColor(0x32659A);
				this.graphics.fillRoundRect(0, 0, 
					this.buffer.getWidth(), 
					this.buffer.getHeight(), 10, 10);

				this.graphics.setColor(0xFFFFFF);
				this.graphics.setFont(CommandCanvas.boldFont);

				int x = 6;

				if (img != null)
				{
					this.graphics.drawImage(img, 
						x, 10, Graphics.LEFT | Graphics.TOP);

					x += img.getWidth() + 6;
				}
				else if (this.type == 0x80 || this.type == 0x100)
				{
					if (InfoDialog.iconSprite != null)
					{
						InfoDialog.iconSprite.setRefPixelPosition(x, 
							(this.buffer.getHeight() - InfoDialog.iconSprite.getHeight()) / 2);

						InfoDialog.iconSprite.paint(this.graphics);
						InfoDialog.iconSprite.nextFrame();

						x += InfoDialog.iconSprite.getWidth() + 6;
					}
				}

				// skip the lines scrolled past
				for (int i = 0; i < this.scrollOffset; i++)
				{
					layout.nextLine();
				}

				// Rows past the buffer height are still drawn but fall outside the image and are
				// clipped.
				int line = 1;
				String text = null;

				while (layout.hasMoreLines()) // see if there are more lines
				{
					text = layout.nextLine();
					this.graphics.drawString(text,
						UiUtils.identity(x), 
						2 + line++ * CommandCanvas.boldFont.getHeight(), 
						Graphics.LEFT | Graphics.TOP);
				}

				if (this.checkbox != null)
				{
					// Records the checkbox row across the full buffer width in buffer coordinates,
					// so getHitRect callers can test a point against it.
					int hitY = this.graphics.getTranslateY() + 2 + line * CommandCanvas.boldFont.getHeight();
					this.hitRect = new Rectangle(0, hitY, 
						this.buffer.getWidth(), this.checkbox.getHeight());
					this.checkbox.paint(this.graphics, UiUtils.identity(2), 2 + line * CommandCanvas.boldFont.getHeight(), Graphics.LEFT | Graphics.TOP);
				}

				this.graphics.drawRoundRect(1, 1, 
					this.buffer.getWidth() - 3, 
					this.buffer.getHeight() - 3, 9, 9);

				this.graphics.setFont(CommandCanvas.boldFont);

				// draw the scroll bar
				if (this.lineCount > lines)
				{
					UiUtils.drawScrollBar(this.graphics,
						this.lineCount, lines, this.scrollOffset,
						2, this.buffer.getHeight() - 4);
				}
			}

			else if (InfoDialog.iconSprite != null) // update animation frames
			{
				// Relies on the sprite position set during the last full rebuild: the old frame is
				// covered with the background colour before the next frame is painted.
				this.graphics.setColor(0x32659A);
				this.graphics.fillRect(InfoDialog.iconSprite.getX(),							
					   InfoDialog.iconSprite.getY(), 
					   InfoDialog.iconSprite.getWidth(), 
					   InfoDialog.iconSprite.getHeight());

				if (InfoDialog.iconSprite != null)
				{
					InfoDialog.iconSprite.nextFrame();
					InfoDialog.iconSprite.paint(this.graphics);
				}
			}

		}
		
		catch (Throwable t)
		{
			// Any failure, including running out of memory while creating the buffer, is logged
			// after a collection; the previous buffer stays in use if creation failed.
			System.gc();
			Log.error("InfoDialog.init", t);
		}
	}

	public final boolean isChecked()
	{
		return this.checkbox != null ? this.checkbox.checked : false;
	}

	// set more text to the message area for display
	public final void setMessage(String text)
	{
		this.message = text;
		this.render(false);
	}

	// handle navigational keypress
	public final void handleKey(int keyCode)
	{
		Displayable canvas = Z7Socrates.getCurrentDisplayable();

		if (!(canvas instanceof CommandCanvas))
		{
			Log.error("Not a CommandCanvas with dialog");
			return;
		}

		CommandCanvas canvas2 = (CommandCanvas)canvas;

		// Down scrolls only while lines remain below the window; e.g. lineCount 10 and maxLines 6
		// stop scrollOffset at 4.
		if (canvas2.getGameAction(keyCode) == Canvas.DOWN && this.lineCount > this.maxLines + this.scrollOffset)
		{
			this.scrollOffset++;
		}
		else if (canvas2.getGameAction(keyCode) == Canvas.UP && this.scrollOffset > 0)
		{
			this.scrollOffset--;
		}
		// allow selection with center key
		else if (canvas2.getGameAction(keyCode) == Canvas.FIRE && this.checkbox != null)
		{
			this.checkbox.checked = !this.checkbox.checked;
			this.checkbox.update();
		}

		// Every key, even one with no effect, rebuilds the buffer and requests a repaint.
		this.render(false);

		UiBridge.refresh();
	}

	// the buffered box for display
	private Image buffer;
	private Graphics graphics;
	private int width;

	// first line shown when the text is scrolled
	private int scrollOffset = 0;

	private int maxLines;
	private int lineCount;

	public int type;
	private boolean hasIcon;

	// title text of the box
	public String title;

	private boolean showCheckbox;
	private CheckBoxItem checkbox;

	final Image getImage(int width, int height)
	{
		if (this.hasIcon && this.refreshTask == null)
		{
			if (refreshTask == null)
				this.refreshTask = new DelayedActionTask(2, this);

			CoreClient.scheduleTask(this.refreshTask, 0, 300);
		}

		// layout sizes from the current canvas, not from these arguments, so the returned buffer
		// is whatever that produces.
		if (this.buffer.getWidth() > width || this.buffer.getHeight() > height)
			this.layout();

		return this.buffer;
	}

	// sends to a listener instead of default code
	public final void setListener(Attachable l)
	{
		this.listener = l;
	}

	// called when command is invoked
	public final void onCommand(Command c)
	{
		// The listener sees only this dialog's two commands; any other command takes the default
		// handling.
		if (this.listener != null && 
			(this.primaryCommand == c || this.secondaryCommand == c))
		{
			this.listener.onDialogCommand(c, this);

		}
		else this.onDialogCommand(c, this);
	}

 	public final void attach()
	{
		// remove this dialog from the canvas
		if (Z7Socrates.getCurrentDisplayable() instanceof CommandCanvas)
		{
			CommandCanvas.removeDialog(this);
		}
	}

	public final void stopRefresh()
	{
		if (this.refreshTask != null)
		{
			try
			{
				// Cancel errors are logged and the reference is dropped anyway, so a later
				// getImage can schedule a new task.
				this.refreshTask.cancel();

			} 
			catch (Exception e)
			{
				Log.warn("InfoDialog.removeNotify", e);

			}

			this.refreshTask = null;
		}
	}

	// Returns the id of the task this dialog belongs to.
	public final int getOwnerId()
	{
		return this.ownerId;
	}

	// checks the entered PIN
	private void handleInputText(String method)
	{
		// Returns to the screen saved before the PIN text box; a code equal to the stored setting
		// hides the busy state, any other shows a 0x1000 dialog with the wrong-PIN text.
		Z7Socrates.setCurrentDisplayable(previousScreen);

		String sappCode = (String)SettingsMediator.getSetting((short)0, 0, -2);

		if (method.equals(sappCode))
		{
			CommandCanvas.hideBusy();
		}
		else // invalid code
		{
			UiBridge.showDialog(0x1000, Strings.wrongPinMessage);
		}
	}

	public final void accept(String text, String W)
	{
		Log.info("InfoDialog: virtualKeypadCompleted");
		// Empty input is ignored; the second argument is not read.
		if (!DateUtil.isEmpty(text))
		{
			this.handleInputText(text);
		}
	}

	// PIN entered in the text box
	public final void commandAction(Command c, Displayable d)
	{
		String type = ((TextBox)d).getString();
		this.handleInputText(type);
	}

	// stores this dialog type as already seen
	public final void markSeen()
	{
		SettingValue setting = new SettingValue((short)0, 0, -1);
		Object res = SettingsMediator.getSettingValue(setting);

		// ORs this type's bits into the stored mask; e.g. stored 0x05 with type 0x02 becomes 0x07,
		// after which isPending returns false for type 2.
		Integer outcome = new Integer(((Integer)res).intValue() | this.type);
		setting.value = outcome;
		SettingsMediator.putSetting(setting, true);
	}

	public final boolean isPending()
	{
		Integer res = (Integer)SettingsMediator.getSetting((short)0, 0, -1);

		// Pending only while none of this type's bits are set in the stored mask.
		if ((res.intValue() & type) == 0)
			return true;

		return false;
	}

	public final void onDialogCommand(Command c, InfoDialog d)
	{
		iwLog(c, d);

		if (!(d.primaryCommand == c || d.secondaryCommand == c))
		{
			Log.error("Wrong command to dialog " + c.getLabel());
		}

		// The checkbox choice is saved only when Yes answers a type below 0x40.
		if (c == Commands.yes && d.type < 0x40)
		{
			if (d.isChecked()) // dont display again once saved to preferences
				markSeen();
		}

		// Type 32 ties the dialog to a task by ownerId: Yes queues the task again at priority 5,
		// No removes the 0x100 and 0x80 dialogs and finishes the task as cancelled.
		if (d.type == 32)
		{
			Task task = TaskScheduler.getTaskById(d.ownerId);

			if (task != null)
			{
				if (c == Commands.yes)
				{
					// let the task continue
					TaskScheduler.getInstance().enqueueWithPriority(task, 5);
				}
				else if (c == Commands.no)
				{
					CommandCanvas.removeDialogsOfTypes(
						new int[] { 0x100, 0x80 });
					TaskScheduler.finishTask(task, Result.cancelled);
				}
			}
		}

		if (c == Commands.help)
		{
			UiUtils.showFormattedMessage("help");
		}
		
		else if (c == Commands.cancel)
		{
			// An ownerId of 0 means no owning task, so nothing is taken.
			if (d.ownerId != 0)
			{
				TaskScheduler.takeTaskById(d.ownerId);
			}
		}

		else if (c == Commands.exit
			|| ((c == d.primaryCommand || c == Commands.yes) 
				&& d.type == 1))
		{
			CoreClient.shutDown(false, true);
		}
		
		else if (c == Commands.unlock)
		{
			// Screen locking dialog
			if (Config.useVirtualKeypad())
			{
				// Both input paths end in handleInputText, through accept for the keypad and
				// commandAction for the text box.
				new KeypadListener(this, "Enter Pin", null, 65536, 851968);
			}
			else
			{
				TextBox tx = new TextBox("Enter Pin", "", 65536, 851968);

				tx.addCommand(Commands.ok);
				tx.setCommandListener(this);

				// Saved so handleInputText can return to this screen after the PIN is entered.
				this.previousScreen = Z7Socrates.getCurrentDisplayable();
				Z7Socrates.setCurrentDisplayable(tx);
			}

			// Returning here skips attach, so the lock dialog stays on the canvas while it is
			// busy.
			if (CommandCanvas.busy)
			{
				return;
			}
		}
		
		else if (c == d.primaryCommand && this.type == 0x800)
		{
			// Reads this.type rather than d.type, and opens the setup form for the account at
			// itemId.
			Account account = CoreClient.getDatabase().getAccount(this.itemId);

			//edit account..
			AccountSetupForm form = new AccountSetupForm(account.address, account);
			Z7Socrates.setCurrentDisplayable(form);
		}

		// Every path that does not return early ends by removing d from the canvas.
		d.attach();
	}

	private void iwLog(Command c, InfoDialog d)
	{
		Log.info("Using default dialog listener, c="
			+ (c != null ? c.getLabel(): "null") + " d.type=" + d.type);
	}

	private Displayable previousScreen;

	public final boolean equals(Object obj) 
	{
		// Dialogs compare equal by title alone, whatever their type or owner.
		if (obj instanceof InfoDialog) 
		{
			return ((InfoDialog)obj).title.equals(this.title);
		}

		return false;
	}
}
