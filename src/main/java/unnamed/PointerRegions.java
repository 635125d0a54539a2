package unnamed;

/**
 * The areas of a canvas that take pointer events before its content: the
 * soft key bar, the header, the check box of a dialog and the open menu.
 * The canvas sets them each time it paints.
 */
public final class PointerRegions {

	private Rectangle softKeys;
	private Rectangle header;
	private Rectangle dialog;
	private Rectangle menu;

	// how far the menu items are scrolled up
	private int scroll;

	// x where a soft key was pressed, -1 when none is
	private int pressedX = -1;

	private PointerRegions() {
	}

	public static PointerRegions create() {
		return new PointerRegions();
	}

	/** the soft key bar */
	public void add(Rectangle r) {
		this.softKeys = r;
	}

	public void addHeader(Rectangle r) {
		this.header = r;
	}

	/** the check box of the dialog on top */
	public void replaceRegion(Rectangle r) {
		this.dialog = r;
	}

	/** the item area of the open menu */
	public void addScrollArea(Rectangle r) {
		this.menu = r;
	}

	public void setScroll(int scroll) {
		this.scroll = scroll;
	}

	/** @return whether (x,y) is in the header */
	public boolean hitsRegion(int x, int y) {
		return this.header != null && y >= this.header.top && y < this.header.bottom && x >= this.header.left
				&& x < this.header.right;
	}

	/** @return whether (x,y) is on the soft key bar; a hit is remembered as a pressed soft key */
	public boolean hitsSoftKey(int x, int y) {
		if (this.softKeys != null && y >= this.softKeys.top && y < this.softKeys.bottom) {
			this.pressedX = x;
			return true;
		}
		return false;
	}

	public boolean hitsDialog(int x, int y) {
		return this.dialog != null && this.dialog.contains(x, y);
	}

	/** @return the x of the soft key pressed, or -1; forgets it */
	public int pressedIndex() {
		int x = this.pressedX;
		this.pressedX = -1;
		return x;
	}

	/** @return whether x is on the right soft key */
	public boolean isPressedAt(int x) {
		if (this.softKeys == null) {
			return false;
		}
		return x >= (this.softKeys.left + this.softKeys.right) / 2;
	}

	/** @return the index of the menu item at (x,y), or -1 */
	public int findTouch(int x, int y) {
		if (this.menu == null || !this.menu.contains(x, y)) {
			return -1;
		}
		int itemsTop = this.menu.top + 2 - this.scroll;
		int rows = (this.menu.bottom - itemsTop) / CommandCanvas.menuItemHeight;
		int index = (y - itemsTop) / CommandCanvas.menuItemHeight;
		return index >= 0 && index < rows ? index : -1;
	}
}
