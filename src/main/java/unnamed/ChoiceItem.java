package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A one-of-many choice shown as its selected value.
 * <p>
 * An expandable choice opens on FIRE into a list of up to visibleRows items;
 * UP/DOWN move in it and FIRE takes the focused item and closes it. A choice
 * that does not expand steps through its items with LEFT/RIGHT (FIRE steps
 * forward). The listener hears of every change of the selection.
 */
public class ChoiceItem extends FormItem {

	private final String title;
	private final String[] items;
	private final int visibleRows;
	private int selected;
	private boolean expandable;
	private boolean expanded;
	private int focus;
	private int firstRow;
	private final int rowHeight;

	public ChoiceItem(String title, String[] items, int width, short visibleRows, int selected) {
		this(title, items, width, visibleRows, selected, true);
	}

	public ChoiceItem(String title, String[] items, int width, short visibleRows, int selected, boolean focusable) {
		super(width);
		this.title = title;
		this.items = items;
		this.visibleRows = visibleRows > 0 ? visibleRows : 1;
		this.selected = selected >= 0 && selected < items.length ? selected : 0;
		this.focusable = focusable;
		int fh = this.font.getHeight() + 2;
		this.rowHeight = fh > 16 ? fh : 16;
		layout();
	}

	public final void setExpandable(boolean expandable) {
		this.expandable = expandable;
		if (!expandable) {
			setExpanded(false);
		}
	}

	public final boolean isExpanded() {
		return this.expanded;
	}

	public final int getSelectedIndex() {
		return this.selected;
	}

	public final String getSelectedItem() {
		return this.items.length > 0 ? this.items[this.selected] : null;
	}

	private int shownRows() {
		if (!this.expanded) {
			return 1;
		}
		return this.items.length < this.visibleRows ? this.items.length : this.visibleRows;
	}

	private void layout() {
		this.padding = (this.title == null ? 0 : this.rowHeight) + shownRows() * this.rowHeight + 8;
	}

	private void setExpanded(boolean open) {
		setExpanded(open, true);
	}

	// relayout: tell the screen the height changed
	private void setExpanded(boolean open, boolean relayout) {
		if (open == this.expanded) {
			return;
		}
		this.expanded = open;
		this.focus = this.selected;
		this.firstRow = 0;
		scrollToFocus();
		layout();
		if (relayout && this.screen != null) {
			this.screen.layoutNodes();
		}
	}

	private void scrollToFocus() {
		int rows = shownRows();
		if (this.focus < this.firstRow) {
			this.firstRow = this.focus;
		} else if (this.focus >= this.firstRow + rows) {
			this.firstRow = this.focus - rows + 1;
		}
	}

	private void select(int index, int action) {
		this.selected = index;
		if (this.listener != null) {
			this.listener.handle(this.screen, this, action);
		}
	}

	public void paintSeparator(Graphics g, int x, int y, int width) {
		g.setColor(0xEEFEFE);
		g.fillRoundRect(x, y, getWidth(), this.padding, 6, 6);
		g.setFont(this.font);
		int textX = UiUtils.identity(x + 6);
		y += 4;

		if (this.title != null) {
			g.setColor(this.state);
			g.drawString(UiUtils.ellipsize(this.title + ":", getWidth() - 12, this.font), textX, y,
					Graphics.TOP | Graphics.LEFT);
			y += this.rowHeight;
		}

		int boxW = getWidth() - 8;
		g.setColor(this.focusable ? 0xFFFFFF : 0xDFDFDF);
		g.fillRect(x + 4, y, boxW, shownRows() * this.rowHeight);
		g.setColor(0);
		g.drawRect(x + 4, y, boxW - 1, shownRows() * this.rowHeight - 1);

		int textY = (this.rowHeight - this.font.getHeight()) / 2;
		if (!this.expanded) {
			g.setColor(this.focusable ? 0 : 0x808080);
			g.drawString(UiUtils.ellipsize(getSelectedItem() == null ? "" : getSelectedItem(), boxW - 20, this.font),
					textX, y + textY, Graphics.TOP | Graphics.LEFT);
			if (this.expandable) {
				int ax = x + 4 + boxW - 12;
				int ay = y + this.rowHeight / 2 - 2;
				g.fillTriangle(ax, ay, ax + 8, ay, ax + 4, ay + 4);
			} else if (this.items.length > 1) {
				int ay = y + this.rowHeight / 2;
				int ax = x + 4 + boxW - 14;
				g.fillTriangle(ax, ay, ax + 4, ay - 4, ax + 4, ay + 4);
				g.fillTriangle(ax + 10, ay, ax + 6, ay - 4, ax + 6, ay + 4);
			}
			return;
		}

		int rows = shownRows();
		for (int i = 0; i < rows; i++) {
			int index = this.firstRow + i;
			int rowY = y + i * this.rowHeight;
			if (index == this.focus) {
				g.setColor(this.color);
				g.fillRect(x + 5, rowY + 1, boxW - 2, this.rowHeight - 2);
				g.setColor(0xFFFFFF);
			} else {
				g.setColor(0);
			}
			String text = (index == this.selected ? "* " : "  ") + this.items[index];
			g.drawString(UiUtils.ellipsize(text, boxW - 8, this.font), textX, rowY + textY,
					Graphics.TOP | Graphics.LEFT);
		}
		if (this.items.length > rows) {
			UiUtils.drawScrollBar(g, this.items.length, rows, this.firstRow, y, rows * this.rowHeight);
		}
	}

	// frame of the focused item
	public void paintContent(Graphics g, int y) {
		paintFrame(g, y);
	}

	public Rectangle getSubMenu() {
		if (this.x == -1 || this.y == -1) {
			return null;
		}
		int top = this.y + 4 + (this.title == null ? 0 : this.rowHeight);
		return new Rectangle(this.x + 4, top, getWidth() - 8, shownRows() * this.rowHeight);
	}

	public boolean handleKeyPressed(int gameAction) {
		if (!this.focusable || this.items.length == 0) {
			return false;
		}

		if (this.expanded) {
			if (gameAction == Canvas.UP && this.focus > 0) {
				this.focus--;
			} else if (gameAction == Canvas.DOWN && this.focus < this.items.length - 1) {
				this.focus++;
			} else if (gameAction == Canvas.FIRE) {
				int chosen = this.focus;
				setExpanded(false);
				select(chosen, gameAction);
				return true;
			} else {
				return false;
			}
			scrollToFocus();
			return true;
		}

		if (gameAction == Canvas.FIRE) {
			if (this.expandable) {
				setExpanded(true);
			} else {
				select((this.selected + 1) % this.items.length, gameAction);
			}
			return true;
		}
		if (!this.expandable && gameAction == Canvas.RIGHT) {
			select((this.selected + 1) % this.items.length, gameAction);
			return true;
		}
		if (!this.expandable && gameAction == Canvas.LEFT) {
			select((this.selected + this.items.length - 1) % this.items.length, gameAction);
			return true;
		}
		return false;
	}

	// a tap at y: opens the list, or takes the item tapped
	public void onKeyEvent(int y) {
		Rectangle r = getSubMenu();
		if (this.expanded && r != null) {
			int index = this.firstRow + (y - r.top) / this.rowHeight;
			if (index >= 0 && index < this.items.length) {
				this.focus = index;
			}
		}
		handleKeyPressed(Canvas.FIRE);
	}

	protected void onFocusChanged(boolean focused) {
		if (!focused) {
			// the screen accounts for the height itself
			setExpanded(false, false);
		}
	}
}
