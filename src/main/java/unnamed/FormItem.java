/*
 * Base class for a form element drawn on an lcdui Graphics. It keeps the element's position,
 * width, padding, colours, selection flag and its own commands. A command added or removed while
 * the item is its screen's selected element is also added to or removed from that screen, which is
 * cast to CommandCanvas, so the screen's commands follow focus. Key handling, painting and focus
 * hooks are empty defaults for subclasses to override.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class FormItem {
	public ActionHandler	listener;
	protected Font			font			= CommandCanvas.plainFont;
	protected ElementScreen	screen;
	protected int			width;
	protected int			padding;
	public int				id;
	boolean					focusable;
	public String			label;
	public Object			data;
	protected int			contentHeight;
	Vector					commands		= null;
	public int				x				= -1;
	public int				y				= -1;
	private int				extraWidth		= 0;
	private boolean			selected		= false;
	int						backgroundColor	= 0xFFFFFF;
	int						state			= 0;
	int						color			= 0x006699;
	// most rows of text the item shows
	protected int			maxRows;

	public FormItem(int width) {
		this.width = width;
		focusable = false;
		padding = 6;
	}

	public FormItem(int width, int flag) {
		this(width);
		// Widens getWidth by one pixel; the flag value itself is never read.
		extraWidth = 1;
	}

	public final void addCommand2(Command c) {
		// Created on first use, so an item without commands keeps a null vector and removeCommand2
		// returns early.
		if (commands == null) {
			commands = new Vector();
		}
		commands.addElement(c);
		// Only the selected item's commands are placed on the canvas; an unfocused item just
		// stores them.
		if(screen != null && screen.getSelectedElement() == this) {
			((CommandCanvas) screen).addCommand(c);
		}
	}

	public final void removeCommand2(Command c) {
		if(commands == null) {
			return;
		}
		commands.removeElement(c);
		if(screen != null && screen.getSelectedElement() == this) {
			((CommandCanvas) screen).removeCommand(c);
		}
	}


	public final void setPadding(int pad) {
		padding = pad;
	}

	public void setListener(ActionHandler listener) {
		this.listener = listener;
	}

	public void setFocusable(boolean focusable) {
		this.focusable = focusable;
	}

	public final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public boolean handleKeyPressed(int keyCode) {
		return false;
	}

	public void paintContent(Graphics g, int yOffset) {}

	public Rectangle getSubMenu() {
		return null;
	}

	// the rounded frame of a focused item, in the item's colour
	protected final void paintFrame(Graphics g, int y) {
		int c = g.getColor();
		g.setColor(this.color);
		// The frame starts at x 3 and y + 1 and is getWidth() - 5 wide; its height comes from
		// padding, so the default padding of 6 gives a 3-pixel-tall frame.
		g.drawRoundRect(3, y + 1, getWidth() - 8 + 3, this.padding - 3, 6, 6);
		g.setColor(c);
	}

	// the area of a focused item that a pointer selects, null until the item is placed
	protected final Rectangle frameArea() {
		if (this.x == -1 || this.y == -1) {
			return null;
		}
		// Inset by 2 on each side of the item's width: with width 100 and padding 6, an item
		// placed at (0, 40) yields the values 2, 40, 96 and 6.
		return new Rectangle(this.x + 2, this.y, getWidth() - 4, this.padding);
	}

	public void onKeyEvent(int i) {}

	public final int getPadding() {
		return padding;
	}

	public final int getContentHeight() {
		return contentHeight;
	}

	// kind of item: -2 duration, -3 date, -4 check box, -5 text
	public final int getType() {
		return contentHeight;
	}

	public final int getWidth() {
		return width + extraWidth;
	}

	public void paintSeparator(Graphics g, int x, int yOffset, int color) {
		g.setColor(0);
		g.drawLine(x, yOffset + 3, width, yOffset + 3);
	}

	public int clampX(int x, int scrollWidth, int clientWidth, int xoff) {
		// No clamping here; x comes back as given.
		return x;
	}

	protected void onFocusChanged(boolean focused) {
	}


	public void update() {
	}


	protected final void setSelected(boolean b) {
        selected = b;
	    
	}

	public final boolean isSelected() {
		return selected;
	}
}
