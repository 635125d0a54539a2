/*
 * Base for canvases that, when Flags.flags[6] is set, run full screen and draw their own title
 * header, soft-key bar and pop-up numbered command menu over subclass content, plus a stack of
 * InfoDialogs shared by all canvases. addCommand splits commands between one default command bound
 * to a soft key and a priority-sorted list that the other soft key either fires directly (one
 * entry) or opens as a menu. Key presses are only recorded in keyPressed; keyReleased and
 * keyRepeated act on them through dispatchKey, which routes them to the top dialog, the open menu
 * or the subclass's handleKey. Pointer events reuse the same soft-key path through the shared
 * PointerRegions that paint refills on every frame. Most state changes are followed by
 * UiBridge.flush().
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.util.Date;
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class CommandCanvas extends Canvas implements Commands, BoolValues {
	/**
	 * Starting soft-key codes, which keyPressed may replace once; dispatchKey sends rightSoftKey
	 * to handleSelect and leftSoftKey to the default-command, menu-close or dialog-secondary path.
	 */
	private static int leftSoftKey = -7;
	private static int rightSoftKey = -6;
	/**
	 * dispatchKey compares keys with commandKey to fetch getSoftKeyCommand while the menu is
	 * closed; with Config.s60 off it is 0.
	 */
	private static int commandKey = Config.s60 ? -8 : 0;
	/**
	 * getGameAction returns menuKey unchanged, and keyReleased uses it for the navigation-command
	 * fallback or to close an open menu.
	 */
	public static final int menuKey = Config.s60 ? -11 : -8;

	private static int fontSize;
	public static final Font plainFont;
	public static final Font underlinedFont;
	public static final Font boldFont;
	public static final int plainFontHeight;
	public static final int boldFontHeight;
	private static Font titleFont;
	private static Font menuFont;
	private static Font softKeyFont;
	private static int titleFontHeight;
	private static int menuFontHeight;
	private static int softKeyFontHeight;
	public static final int menuItemHeight;
	public static final int softKeyBarHeight;

	private boolean repeatable;
	private String title;
	private String subTitle;
	/**
	 * the parent TabContainer that contains this screen. null if this CommandCanvas is not part of
	 * TabContainer.
	 */
	public TabCanvas parent;
	public boolean pendingRepaint;
	private Image titleImage;
	/**
	 * -1 means no title icon; any other value also reserves 16 px plus spacing in front of the
	 * title text.
	 */
	private int titleIcon = -1;
	private int tabIndex = -1;
	/**
	 * The command bound directly to one soft key, held apart from the menu list.
	 */
	private Command defaultCommand;
	/**
	 * Menu commands; in full-screen mode they are kept in ascending getPriority() order, otherwise
	 * in the order added.
	 */
	private Vector commands;
	/**
	 * Commands drawn gray in the menu and skipped by menu navigation and selection.
	 */
	private Vector disabledCommands;
	/**
	 * Shared by every canvas: the top element is the dialog paint draws and that soft keys and
	 * other keys are sent to.
	 */
	private static Stack dialogStack;
	public CommandListener commandListener;
	/**
	 * Static; once true, paint skips paintContent while the menu is open so the menu redraws over
	 * the last content. Setting it false forces one more content paint.
	 */
	public static boolean painted;
	public boolean menuOpen;
	/**
	 * Index into commands of the highlighted menu row.
	 */
	private int menuSelection;
	private int menuWidth;
	private int menuCursorY;
	private boolean menuScrollable = false;
	/**
	 * 0 means not yet positioned, and paintMenu then sets it to the top of the item area;
	 * otherwise it is the y of the first item row, smaller than that top when the list has
	 * scrolled.
	 */
	private int menuScrollOffset = 0;
	/**
	 * Soft-key code held through a pointer press, 0 when none.
	 */
	private int softKeyHeld = 0;
	/**
	 * -1 hides the progress boxes; setProgress sets this with dotFilled.
	 */
	private int dotCount = -1;
	private int dotFilled = -1;
	/**
	 * -1 in either page field hides the page text beside the progress boxes.
	 */
	private int pageNumber = -1;
	private int pageCount = -1;
	public int focusIndex = -1;
	public boolean splashMode = false;
	public static boolean suppressSoftKeys;
	/**
	 * When set, keyPressed and keyReleased ignore keys, so no action fires; soft-key remapping in
	 * keyPressed still happens first.
	 */
	private static boolean inputLocked;
	public int canvasWidth;
	public int canvasHeight;
	/**
	 * Shared clock text drawn in the header; refreshTime updates it.
	 */
	private static String timeText;
	public int pendingKeys = 0;
	private boolean online;
	/**
	 * Created by the first paint and shared by all canvases; it records header, soft-key, dialog
	 * and menu areas for the pointer handlers.
	 */
	private static PointerRegions pointerRegions;
	public static boolean busy;
	/**
	 * Created once by paint and reused for every busy period.
	 */
	private static InfoDialog busyDialog;
	/**
	 * False until the first paint; isResized reports no change before that.
	 */
	private boolean initialized = false;
	private static final int checkboxSize;
	private static final boolean checkboxLarger;
	private boolean pointerRegionHit = false;
	private Placeholder pointerTarget = null;
	private Vector touchRegions;
	private Vector touchTargets;
	private static boolean softKeysMapped;
	/**
	 * Key code of the last accepted press; Integer.MIN_VALUE means none, so a release or repeat of
	 * a different key is ignored.
	 */
	private int repeatKey = Integer.MIN_VALUE;
	/** key codes that select the menu items 1 to 9 */
	private static int[] menuNumberKeys;

	static {
		// Every font is proportional and shares one size, so plain, underlined and bold text line
		// up in height.
		int size = Font.SIZE_SMALL;
		if ("small".equals("null")) {
			size = Font.SIZE_SMALL;
		} else if ("medium".equals("null")) {
			size = Font.SIZE_MEDIUM;
		} else if ("large".equals("null")) {
			size = Font.SIZE_LARGE;
		}
		fontSize = size;
		plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, fontSize);
		underlinedFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, fontSize);
		boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, fontSize);
		plainFontHeight = plainFont.getHeight();
		underlinedFont.getHeight();
		boldFontHeight = boldFont.getHeight();
		titleFont = boldFont;
		menuFont = boldFont;
		softKeyFont = boldFont;
		titleFontHeight = titleFont.getHeight();
		menuFontHeight = menuFont.getHeight();
		softKeyFontHeight = softKeyFont.getHeight();
		menuItemHeight = menuFontHeight;
		// Menu rows and the soft-key bar both take exactly one bold line; paintMenu's row and
		// scroll arithmetic is in units of menuItemHeight.
		softKeyBarHeight = menuFontHeight;
		menuFont.stringWidth("WWWWWWWWWW");
		dialogStack = new Stack();
		timeText = DateFormatter.getInstance().formatTime(new Date(System.currentTimeMillis()), false);
		pointerRegions = null;
		busy = false;
		// Progress boxes are three fifths of a soft-key line with integer division, e.g. a 15 px
		// font gives 9 px boxes.
		checkboxSize = softKeyFontHeight * 3 / 5;
		checkboxLarger = checkboxSize > softKeyFontHeight;
		menuNumberKeys = new int[] { 4112, 4113, 4114, 4126, 4127, 4128, 4138, 4139, 4140 };
	}

	public final int getWidth() {
		return super.getWidth();
	}

	public final int getHeight() {
		return super.getHeight();
	}

	protected final void paintScreen(Graphics graphics) {
		paintContent(graphics);
	}

	/**
	 * True when the platform shows this canvas itself, or when it is the current tab of a parent
	 * that is shown.
	 */
	public boolean isShown() {
		if ((super.isShown())
				|| ((parent != null)
						&& ((parent.getCurrentTab() == this) && (((CommandCanvas) parent)
								.isShown())))) {
			return true;
		}
		return false;
	}

	// whether the canvas (or the tab it is) takes keys and soft keys now
	public boolean isActive() {
		return isShown();
	}

	protected void onTabChanged(int tab, boolean tab2) {
	}

	protected void onEnter() {
	}

	protected abstract void paintContent(Graphics graphics);

	/**
	 * Clears dst first, then re-adds the default command ahead of the list, so dst's own
	 * addCommand decides again which command becomes its default.
	 */
	public final void copyCommandsTo(CommandCanvas dst) {
		dst.clearCommands();
		if (defaultCommand != null) {
			dst.addCommand(defaultCommand);
		}
		int n = commands.size();
		for (int i = 0; i < n; i++) {
			dst.addCommand((Command) commands.elementAt(i));
		}
	}

	public final void setRepeatable(boolean t) {
		repeatable = t;
	}

	/**
	 * Full-screen mode is entered here and again on each paint when Flags.flags[6] is set; the
	 * cached size lets paint and sizeChanged detect later changes.
	 */
	public CommandCanvas() {
		if (Flags.flags[6]) {
			setFullScreenMode(true);
		}
		canvasWidth = super.getWidth();
		canvasHeight = super.getHeight();
		commands = new Vector();
		disabledCommands = new Vector();
	}

	public final void setTabIndex(int tabIndex) {
		this.tabIndex = tabIndex;
	}

	public int[] getSelectedTabs(int tabCount) {
		return new int[] { tabIndex };
	}

	public boolean isSelectable() {
		return true;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * In full-screen mode the title is only drawn by paint; otherwise the platform title bar shows
	 * it too.
	 */
	public void setTitle(String s) {
		title = s;
		if (!Flags.flags[6]) {
			super.setTitle(s);
		}
	}

	public final void setSubTitle(String s) {
		subTitle = s;
	}

	public final void setTitleImage(Image img) {
		titleImage = img;
	}

	public final void setTitleIcon(int icon) {
		titleIcon = icon;
	}

	/**
	 * Height of the first header row: an image's height plus 3, or the title font height raised to
	 * 16 px when a title icon sits beside it, plus 3; e.g. a 13 px font with an icon gives 19.
	 */
	private int getTitleBarHeight() {
		if ((titleImage != null) && (titleImage != ImageLoader.placeholder)) {
			return titleImage.getHeight() + 2 + 1;
		}
		int h = titleFontHeight;

		if ((title != null) && (titleIcon != -1) && (h < 16)) {
			h = 16;
		}
		h += 2 + 1;
		return h;
	}

	/**
	 * Adds one title-font line plus 1 px for the subtitle or progress row; a 19 px title bar with
	 * a 13 px font gives 33.
	 */
	public final int getHeaderHeight() {
		int h = getTitleBarHeight();

		if ((subTitle != null) || (dotCount != -1)) {
			return h + titleFontHeight + 1;
		}
		return h;
	}

	public final void setOnline() {
		online = true;
	}

	/**
	 * Draws in layers: content offset below the header, then, in full-screen mode, the header, the
	 * top dialog and the menu or soft-key bar over it. Pointer areas are registered here on every
	 * paint, so the pointer handlers see the last drawn layout.
	 */
	protected final void paint(Graphics graphics) {
		if (Flags.flags[6]) {
			setFullScreenMode(true);
		}
		if (!initialized) {
			initialized = true;
			UiBridge.setPaintThreadName(Thread.currentThread().toString());
		}
		// A size change noticed here, before sizeChanged runs, still resets the layout.
		if (isResized(getWidth(), getHeight())) {
			applySize(getWidth(), getHeight());
		}
		Image img;
		Graphics g = graphics;
		CommandCanvas tabContainer = this;
		g.setClip(0, 0, tabContainer.canvasWidth, tabContainer.canvasHeight);
		// Splash and busy states blank the whole canvas, since content is not painted in either.
		if ((tabContainer.splashMode) || (busy)) {
			g.setColor(0xeefefe);
			g.fillRect(0, 0, tabContainer.canvasWidth, tabContainer.canvasHeight);
		}
		final int menuY;
		menuY = tabContainer.canvasHeight - softKeyBarHeight;
		if (((tabContainer.splashMode) && ((img = ImageLoader.loadImage("splash_image.png", "", false)) != null))) {
			g.drawImage(img, tabContainer.canvasWidth / 2, tabContainer.getContentHeight() / 2,
					Graphics.VCENTER | Graphics.HCENTER);

			g.setFont(boldFont);

			g.setColor(0xbcbcbc);
			g.fillRect(0, menuY, tabContainer.canvasWidth, softKeyBarHeight);
		}
		final int titleBarHeight;
		titleBarHeight = tabContainer.getTitleBarHeight();
		final int headerHeight;
		headerHeight = tabContainer.getHeaderHeight();
		if (pointerRegions == null) {
			pointerRegions = PointerRegions.create();
		}
		// Registers the soft-key bar and the header so pointerPressed can tell them from content.
		pointerRegions.add(new Rectangle(0, menuY, tabContainer.canvasWidth, softKeyBarHeight));

		pointerRegions.addHeader(new Rectangle(0, 0, tabContainer.canvasWidth, headerHeight));

		// Content is shifted below the header only when some header part will be drawn; otherwise
		// it starts at the top.
		if ((tabContainer.title != null) || (tabContainer.titleImage != null && tabContainer.titleImage != ImageLoader.placeholder)
				|| tabContainer.subTitle != null || tabContainer.dotCount != -1) {
			g.translate(0, headerHeight);
		}
		try {
			// While the menu is open, content is painted once and then skipped so the menu redraws
			// over it; a subclass exception is logged so the header and menu still draw.
			if ((!tabContainer.splashMode) && (!busy) && (!tabContainer.menuOpen || !painted)) {
				tabContainer.paintContent(g);
				painted = true;
			}
		} catch (Exception e) {
			Log.error("paintCanvas: ", e);
		}

		// The busy dialog goes onto the shared stack at most once and stays until hideBusy removes
		// it.
		if (busy) {
			if (busyDialog == null) {
				busyDialog = new InfoDialog(Strings.pleaseWait, 32768);
			}

			if (!dialogStack.contains(busyDialog)) {
				dialogStack.addElement(busyDialog);
			}
		}
		InfoDialog activeDialog = null;

		if (!dialogStack.empty()) {
			activeDialog = (InfoDialog) dialogStack.peek();
		}

		// Everything after this draws in screen coordinates, with the header offset undone.
		if (Flags.flags[6]) {
			g.translate(0, -headerHeight);
			g.setClip(0, 0, tabContainer.canvasWidth, tabContainer.canvasHeight);
			g.setFont(titleFont);
			if (!tabContainer.splashMode
					&& ((tabContainer.titleImage != null && tabContainer.titleImage != ImageLoader.placeholder)
							|| tabContainer.title != null || tabContainer.subTitle != null
							|| tabContainer.dotCount != -1)) {
				g.setColor(0xeefefe);
				g.fillRect(0, 0, tabContainer.canvasWidth, headerHeight);
				if ((tabContainer.titleImage != null && tabContainer.titleImage != ImageLoader.placeholder)) {
					int titleImageX = ((tabContainer.canvasWidth - tabContainer.titleImage
							.getWidth()) / 2);
					g.drawImage(tabContainer.titleImage, titleImageX, 1, Graphics.TOP
							| Graphics.LEFT);
				} else if (tabContainer.title != null) {
					// The title is ellipsized to the width minus a small margin and centered; with
					// an icon the icon, gap and text are centered together, e.g. width 240 and 100
					// px text give x = (240-16-2-100)/2 = 61, with the text at 79.
					String titleText = UiUtils.ellipsize(tabContainer.title,
							tabContainer.canvasWidth - (Config.swapSoftKeys ? 22 : 20), titleFont);
					int msgWidth = titleFont.stringWidth(titleText);
					int titleX = (tabContainer.titleIcon != -1) ? ((tabContainer.canvasWidth - 16 - 2 - msgWidth) / 2)
							: ((tabContainer.canvasWidth - msgWidth) / 2);
					if (tabContainer.titleIcon != -1) {
						int iconY = (titleBarHeight - 16) / 2;
						// the upper 16 bits of the icon hold an optional status badge
						if ((tabContainer.titleIcon >> 16) > 0) {
							UiUtils.drawStatusBadge(g, tabContainer.titleIcon >> 16, titleX, iconY);
						}
						ImageLoader.drawIcon(g, (short) tabContainer.titleIcon, titleX, iconY);
						titleX += 18;
					}
					g.setColor(0x101010);
					g.drawString(titleText, titleX,
							UiUtils.clampCentered(0, titleBarHeight, titleFontHeight, 0), Graphics.TOP
									| Graphics.LEFT);
				}

				g.setColor(0);
				g.drawLine(0, titleBarHeight, tabContainer.canvasWidth, titleBarHeight);
				if (!busy) {
					// Connection state is drawn only after setOnline or while an account is
					// receiving; the receiving icon takes the place of the connected or
					// disconnected icon.
					if (tabContainer.online || AccountRegistry.isReceiving()) {
						Graphics g2 = g;
						CommandCanvas tc = tabContainer;
						Boolean connectionStatus = Z7Socrates.instance.getConnectionStatus();
						int connectedImgX = Config.mirrorLayout ? 2 : 20;
						boolean receiving;
						receiving = AccountRegistry.isReceiving();
						// The time is right-aligned, leaving 22 px at the right when the layout is
						// mirrored.
						if ((tc.online) && (connectionStatus != null)) {
							g2.setFont(plainFont);
							g2.drawString(timeText,
									Config.mirrorLayout ? tc.canvasWidth - 22 : tc.canvasWidth - 2,
									UiUtils.clampCentered(0, tc.getHeaderHeight(), plainFontHeight, 0),
									Graphics.TOP | Graphics.RIGHT);

							if (!receiving) {
								String iconName = (connectionStatus.booleanValue()) ? "connected.png"
										: "disconnected.png";
								Image icon = ImageLoader.loadImage(iconName);
								g2.drawImage(icon, connectedImgX, (tc.getHeaderHeight() - icon
										.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
							}
						}
						if (receiving) {
							ImageLoader.drawIcon(g2, ResourceTable.getIconId("receiving.png"),
									connectedImgX, (tc.getTitleBarHeight() - 16) / 2);
						}
					}

					// The second header row holds the subtitle at the left and the progress boxes
					// at the right.
					if ((tabContainer.subTitle != null) || (tabContainer.dotCount != -1)) {
						g.setColor(0xeefefe);
						g.fillRect(0, titleBarHeight + 1, tabContainer.canvasWidth, titleFont
								.getHeight() + 2);
						if (tabContainer.subTitle != null) {
							g.setColor(0x000000);
							g.drawString(tabContainer.subTitle, 2, titleBarHeight + 3, Graphics.TOP
									| Graphics.LEFT);
						}
						if (tabContainer.dotCount != -1) {
							tabContainer.paintProgress(g);
						}
					}
				}
			}

			// The top dialog is drawn centered just above the soft-key bar; its hit rectangle is
			// moved from image to screen coordinates, e.g. a 200 px image on a 240 px canvas adds
			// 20 to hitRect.left, before it replaces the stored dialog region.
			if (activeDialog != null) {
				img = activeDialog.getImage(tabContainer.canvasWidth, tabContainer.canvasHeight);
				Rectangle hitRect;
				if ((hitRect = activeDialog.getHitRect()) != null) {
					int x = (((tabContainer.canvasWidth) - img.getWidth()) / 2) + hitRect.left;
					int y = menuY - 2 - img.getHeight() + hitRect.top;

					Rectangle r = new Rectangle(x, y, hitRect.right - hitRect.left, hitRect.bottom
							- hitRect.top);
					pointerRegions.replaceRegion(r);
				}
				g.drawImage(img, tabContainer.canvasWidth / 2, menuY - 2, Graphics.BOTTOM
						| Graphics.HCENTER);
			}

			// The menu or soft-key labels are drawn last so they stay above content and dialog.
			tabContainer.paintMenu(g, menuY, headerHeight, activeDialog);
		}
	}

	/**
	 * Draws dotCount boxes right-aligned in the subtitle row with the first dotFilled of them
	 * filled; e.g. width 240 with 9 px boxes and 4 dots starts at 240 - 12*4 = 192. The page text
	 * goes to their left.
	 */
	private void paintProgress(Graphics graphics) {
		if (dotCount != -1 && dotFilled != -1) {
			int top = getTitleBarHeight() + 2;
			// Text and boxes are centered against each other: with a 15 px font and 9 px boxes,
			// the boxes move down 3 px.
			int textY = top + (checkboxLarger ? (checkboxSize - softKeyFontHeight) / 2 : 0);
			int boxY = top + (checkboxLarger ? 0 : (softKeyFontHeight - checkboxSize) / 2);
			int x = canvasWidth - (checkboxSize + 3) * dotCount;
			paintPageNumber(graphics, x, textY);
			for (int i = 0; i < dotCount; i++) {
				graphics.setColor(0);
				graphics.fillRect(x, boxY, checkboxSize, checkboxSize);
				if (i < dotFilled) {
					graphics.setColor(0xf0f0a0);
					graphics.fillRect(x + 1, boxY + 1, checkboxSize - 1, checkboxSize - 1);
				}
				x += checkboxSize + 3;
			}
		}
	}

	/** Draws "(page of pages)" left of x and returns the width it takes from the right edge. */
	private int paintPageNumber(Graphics graphics, int x, int y) {
		if (pageNumber != -1 && pageCount != -1) {
			String text = "(" + pageNumber + " " + Strings.pageOf + " " + pageCount + ")";
			graphics.setColor(0x101010);
			graphics.setFont(plainFont);
			graphics.drawString(text, x - softKeyFont.stringWidth(text) - 4, y, Graphics.TOP
					| Graphics.LEFT);
			return canvasWidth - (x - softKeyFont.stringWidth(text) - 4);
		}
		return 0;
	}

	/**
	 * Draws the open menu, or the soft-key bar with its two labels when the menu is closed;
	 * nothing is drawn when the canvas has no commands at all.
	 */
	private void paintMenu(Graphics graphics, int y, int headerHeight, InfoDialog infoDialog) {
		int itemCount;
		if (((itemCount = commands.size()) != 0) || (defaultCommand != null)) {
			graphics.setFont(menuFont);
			int widgetCenterY = UiUtils.clampCentered(y, softKeyBarHeight, menuFontHeight, y);
			menuScrollable = false;
			if (menuOpen) {
				// One extra row holds the menu caption.
				int rows = itemCount + 1;
				int itemHeight = menuItemHeight;
				int available = canvasHeight - softKeyBarHeight;
				// Rounded down to whole rows, e.g. 300 px available with 16 px rows gives 288.
				int maxMenuHeight = available - available % itemHeight;
				// With 16 px rows, 3 items need 4*16+2 = 66 px; when the total exceeds
				// maxMenuHeight, the menu is pinned maxMenuHeight above the bottom and scrolls.
				menuScrollable = rows * itemHeight + 2 > maxMenuHeight;
				int menuHeight = rows * itemHeight + 2;
				// A menu that fits sits directly above the soft-key bar: with y = 304 and height
				// 66 its top is 238.
				int menuTop = menuScrollable ? canvasHeight - maxMenuHeight : y - menuHeight;
				int separatorY = menuTop + itemHeight;
				// Swapped soft keys put the menu against the right edge.
				int menuX = Config.swapSoftKeys ? canvasWidth - menuWidth : 0;

				graphics.setColor(0xffffff);
				graphics.fillRect(menuX, menuTop, menuWidth, menuHeight);

				graphics.setColor(0xffffff);
				graphics.drawRect(menuX + 1, menuTop + 1, menuWidth - 2, menuHeight - 1);

				graphics.setColor(0x4d4d4d);
				graphics.drawRect(menuX, menuTop, menuWidth - 1, menuHeight);

				graphics.setColor(0xaaaaaa);
				graphics.drawRect(menuX, menuTop, menuWidth, menuHeight);

				graphics.setColor(0);
				graphics.drawString(Strings.menu, menuX + UiUtils.identity(menuWidth / 2), UiUtils
						.clampCentered(menuTop, itemHeight, menuFontHeight, 0), Graphics.TOP
						| Graphics.HCENTER);

				graphics.setColor(0x4d4d4d);
				graphics.drawLine(menuX + 1, separatorY, menuX + menuWidth - 2, separatorY);

				graphics.setColor(0xffffff);
				graphics.drawLine(menuX + 1, separatorY + 1, menuX + menuWidth - 2, separatorY + 1);

				// Two extra pixels make room for two-digit item numbers once there are ten or more
				// items.
				int digitPad = (itemCount < 10) ? 0 : 2;
				int labelX = 4 + graphics.getFont().stringWidth("X ") + digitPad;
				int itemsTop = separatorY + 2;
				// Clip to the item area so scrolled rows do not paint over the caption.
				graphics.setClip(0, itemsTop, canvasWidth, canvasHeight);

				if (menuScrollOffset == 0) {
					menuScrollOffset = itemsTop;
					pointerRegions.setScroll(0);
				}

				// Bottom of the selected row if unscrolled; e.g. itemsTop 100, selection 12 and 16
				// px rows give 308, 4 px past y = 304, so a hidden selection scrolls the list up
				// by 4.
				int selectionBottom = itemsTop + (menuSelection + 1) * itemHeight;
				int limit = y;
				int visibleRows = maxMenuHeight / itemHeight - 1;
				// Number of rows already scrolled off above the item area.
				int firstVisible = Math.abs((menuScrollOffset - itemsTop) / itemHeight);

				boolean selectionHidden = !((menuSelection >= firstVisible) && (menuSelection < firstVisible
						+ visibleRows));

				int scroll = 0;
				if (menuScrollable) {
					scroll = selectionBottom > limit ? selectionBottom - limit : 0;
					if (selectionHidden) {
						menuScrollOffset = itemsTop - scroll;
					}
				}

				// The whole list area is registered so pointerReleased can map a tap to a row.
				pointerRegions.addScrollArea(new Rectangle(menuX + graphics.getTranslateX(),
						separatorY + graphics.getTranslateY(), menuWidth, y - separatorY));

				if (selectionHidden) {
					pointerRegions.setScroll(scroll);
				}

				int rowY = menuScrollOffset;
				for (int i = 0; i < itemCount; i++, rowY += itemHeight) {
					Command command = (Command) commands.elementAt(i);

					int textY = UiUtils.clampCentered(rowY, itemHeight, menuFontHeight, -65535);

					graphics.setColor(0);

					graphics.drawString(Integer.toString(i + 1), menuX + UiUtils.identity(4), textY,
							Graphics.TOP | Graphics.LEFT);

					if (i == menuSelection) {
						graphics.setColor(0);
						menuCursorY = rowY;
						graphics.fillRect(menuX + labelX + digitPad, menuCursorY - 1, menuWidth - labelX
								- 2, itemHeight + 1);

						// Stored relative to the content origin when a title shifts the content
						// down.
						if (title != null) {
							menuCursorY -= headerHeight;
						}
						graphics.setColor(0xffffff);
					}
					// Gray for disabled commands overrides the white text of a selected row.
					if (disabledCommands.contains(command)) {
						graphics.setColor(0x808080);
					}
					graphics.drawString(command.getLabel(), menuX
							+ UiUtils.identity(labelX + 4 + digitPad), textY, Graphics.TOP
							| Graphics.LEFT);
				}
				// Soft-key bar for the open menu: the select label at the left, and the cancel
				// label at the right only when the keys are not swapped.
				graphics.setColor(0xbcbcbc);
				graphics.fillRect(0, y, canvasWidth, softKeyBarHeight);
				graphics.setColor(0);
				if (!Config.swapSoftKeys) {
					graphics.drawString(Strings.cancel, canvasWidth - 4, widgetCenterY, Graphics.TOP
							| Graphics.RIGHT);
				}
				graphics.drawString(Strings.select, 4, widgetCenterY, Graphics.TOP | Graphics.LEFT);
				return;
			}
			// Closed menu: the bar is filled even when suppressSoftKeys hides its labels.
			graphics.setColor(0xbcbcbc);
			graphics.fillRect(0, y, canvasWidth, softKeyBarHeight);
			if (suppressSoftKeys)
				return;
			graphics.setColor(0x000000);
			String str1 = "";
			String str2 = "";
			// While a dialog is on top, its two command labels replace the canvas's own; a missing
			// command leaves its side blank.
			if (infoDialog != null) {
				if ((Config.swapSoftKeys)) {
					str2 = (infoDialog.primaryCommand != null) ? infoDialog.primaryCommand
							.getLabel()
							: "";
					str1 = (infoDialog.secondaryCommand != null) ? infoDialog.secondaryCommand
							.getLabel()
							: "";
				} else {
					str1 = (infoDialog.primaryCommand != null) ? infoDialog.primaryCommand
							.getLabel()
							: "";
					str2 = (infoDialog.secondaryCommand != null) ? infoDialog.secondaryCommand
							.getLabel()
							: "";
				}
			} else {
				// With several menu commands the list side shows the menu label; a single command
				// shows its own label since that key fires it directly.
				if (itemCount > 1) {
					str1 = Strings.menu;
				} else if (itemCount == 1) {
					str1 = ((Command) commands.elementAt(0)).getLabel();
				}
				if (defaultCommand != null) {
					str2 = defaultCommand.getLabel();
				}
			}
			graphics.drawString((Config.swapSoftKeys) ? str2 : str1, 4, widgetCenterY, Graphics.TOP
					| Graphics.LEFT);
			graphics.drawString((Config.swapSoftKeys) ? str1 : str2, canvasWidth - 4, widgetCenterY,
					Graphics.TOP | Graphics.RIGHT);
			graphics.setColor(0x000000);
		}
	}

	/**
	 * Pass -1 for either value to hide the boxes; the change shows on the next paint.
	 */
	public final void setProgress(int totalDots, int filledDots) {
		dotCount = totalDots;
		dotFilled = filledDots;
	}

	/**
	 * Recomputes the shared header clock from the current time and requests a redraw.
	 */
	public static void refreshTime() {
		long t = System.currentTimeMillis();
		timeText = DateFormatter.getInstance().formatTime(new Date(t), false);
		Log.debug("updatedTimeString:" + timeText);
		Log.refresh();

		UiBridge.flush();
	}

	public final void setPage(int total, int current) {
		pageCount = total;
		pageNumber = current;
	}

	/**
	 * Space left for subclass content: e.g. 320 px canvas minus a 16 px bar and a 19 px header
	 * gives 285, less the parent's tab bar when inside a tab container.
	 */
	public int getContentHeight() {
		int h = canvasHeight - softKeyBarHeight - getHeaderHeight();
		if (parent != null) {
			return h - parent.tabBarHeight;
		}
		return h;
	}

	public void setCommandListener(CommandListener listener) {
		commandListener = listener;
	}

	/**
	 * Hands the command to the listener; the long label is used only for logging when the short
	 * one is empty, and the command is dropped when no listener is set.
	 */
	private void dispatchCommand(Command cmd) {
		if (cmd != null) {
			String commandLabel = cmd.getLabel();
			if ((commandLabel == null) || (commandLabel.length() == 0)) {
				commandLabel = cmd.getLongLabel();
			}
			if (commandListener == null) {
				Log.warn("CC WARNING: no listener, so command will be dropped: " + commandLabel);
				return;
			}
			Log.debug("CC processing command: " + commandLabel);
			commandListener.commandAction(cmd, this);
		} else {
			Log.error("CC ERROR: processCommandActionpassed a null command!");
		}
	}

	/**
	 * In full-screen mode commands are split by kind, navigation (BACK, CANCEL, EXIT, STOP) or
	 * not. One kind competes for the default slot by lowest getPriority(), the loser moving into
	 * the sorted menu; the other kind goes straight to the menu once. Otherwise commands go to the
	 * list and the platform. The current tab of a parent also forwards to that parent.
	 */
	public void addCommand(Command cmd) {
		if ((parent != null) && (parent.getCurrentTab() == this)) {
			((CommandCanvas) parent).addCommand(cmd);
		}

		if (Flags.flags[6]) {
			// commands of the other soft key's kind go into the menu
			boolean isSwap = isNavigationCommand(cmd) != (!Config.swapSoftKeys);

			if (isSwap) {
				insertCommandSorted(cmd);
			} else if ((defaultCommand == null) || ((defaultCommand).equals(cmd))) {
				defaultCommand = cmd;
			} else if (defaultCommand.getPriority() > cmd.getPriority()) {
				insertCommandSorted(defaultCommand);
				defaultCommand = cmd;
			} else if (!commands.contains(cmd)) {
				insertCommandSorted(cmd);
			}
		} else if (!commands.contains(cmd)) {
			commands.addElement(cmd);
			super.addCommand(cmd);
		}
	}

	/**
	 * Added like any command, then shown gray and skipped by selection.
	 */
	public final void addDisabledCommand(Command cmd) {
		addCommand(cmd);
		disabledCommands.addElement(cmd);
	}

	public final boolean hasCommand(Command cmd) {
		if ((defaultCommand == cmd) || (commands.contains(cmd))) {
			return true;
		}
		return false;
	}

	/**
	 * Inserts before the first command with a strictly larger priority value, so equal priorities
	 * keep the order they were added in; duplicates are ignored. The menu width is widened first
	 * using the count before insertion.
	 */
	private void insertCommandSorted(Command cmd) {
		if (commands.contains(cmd)) {
			return;
		}

		int n = commands.size();
		measureMenuItem(cmd, n);
		for (int i = 0; i < n; i++) {
			Command c = (Command) commands.elementAt(i);
			if (c.getPriority() > cmd.getPriority()) {
				commands.insertElementAt(cmd, i);
				return;
			}
		}
		commands.addElement(cmd);
	}

	/**
	 * Also detaches the command from the top dialog and from the parent. If it was the default,
	 * the first list command of the default's kind is promoted into the default slot.
	 */
	public void removeCommand(Command cmd) {
		if (!dialogStack.isEmpty()) {
			InfoDialog dialog = (InfoDialog) dialogStack.peek();
			if (dialog.primaryCommand == cmd) {
				dialog.primaryCommand = null;
			}
			if (dialog.secondaryCommand == cmd) {
				dialog.secondaryCommand = null;
			}
		}
		if ((parent != null) && (parent.getCurrentTab() == this)) {
			((CommandCanvas) parent).removeCommand(cmd);
		}

		super.removeCommand(cmd);
		if (!commands.removeElement(cmd)) {
			if (defaultCommand == cmd) {
				defaultCommand = removeFirstCommandOfKind();
			}
		}
	}

	/**
	 * Same as removeCommand, but also recomputes menuWidth from the remaining labels, since
	 * measureMenuItem only widens it.
	 */
	public final void dropCommand(Command cmd) {
		if (!dialogStack.isEmpty()) {
			InfoDialog dialog = (InfoDialog) dialogStack.peek();
			if (dialog.primaryCommand == cmd) {
				dialog.primaryCommand = null;
			}
			if (dialog.secondaryCommand == cmd) {
				dialog.secondaryCommand = null;
			}
		}
		if ((parent != null) && (parent.getCurrentTab() == this)) {
			((CommandCanvas) parent).dropCommand(cmd);
		}

		super.removeCommand(cmd);
		if (!commands.removeElement(cmd)) {
			if (defaultCommand == cmd) {
				defaultCommand = removeFirstCommandOfKind();
			}
		}
		CommandCanvas tc = this;
		tc.menuWidth = 0;
		for (int i = 0, n = tc.commands.size(); i < n; i++) {
			tc.measureMenuItem((Command) tc.commands.elementAt(i), n);
		}
	}

	/**
	 * Row width is the label plus the number text, 8 px padding and 5 px (7 px with ten or more
	 * items) for the numeral; menuWidth keeps the largest.
	 */
	private void measureMenuItem(Command cmd, int items) {
		String str = cmd.getLabel() + items + ". ";
		int digitAllowance = (items > 9) ? 7 : 5;

		int w = menuFont.stringWidth(str) + 8 + digitAllowance;
		if (menuWidth < w) {
			menuWidth = w;
		}
	}

	/**
	 * Empties the list and the default slot, and the parent's when this is its current tab;
	 * without full screen each command is also removed from the platform.
	 */
	public final void clearCommands() {
		if (((parent != null) && (parent.getCurrentTab() == this))) {
			Log.info("TabContainer remove all commands");
			((CommandCanvas) parent).clearCommands();
		}

		if (!Flags.flags[6]) {
			// Walks from the end because removeCommand shrinks commands.
			for (int i = commands.size(); --i >= 0;) {
				removeCommand((Command) commands.elementAt(i));
			}
		}

		commands.removeAllElements();
		menuWidth = 0;
		defaultCommand = null;
	}

	private static boolean isNavigationCommand(Command cmd) {
		int type;
		if (((type = cmd.getCommandType()) != Command.BACK)
				&& (type != Command.CANCEL) && (type != Command.EXIT)
				&& (type != Command.STOP)) {
			return false;
		}
		return true;
	}

	/**
	 * Takes the first list command whose kind belongs in the default slot (navigation when
	 * swapSoftKeys is off) out of the list; null when there is none.
	 */
	private Command removeFirstCommandOfKind() {
		for (int i = 0, n = commands.size(); i < n; i++) {
			Command cmd = (Command) commands.elementAt(i);
			if (isNavigationCommand(cmd) == (!Config.swapSoftKeys)) {
				commands.removeElement(cmd);
				return cmd;
			}
		}

		return null;
	}

	/**
	 * Runs for rightSoftKey, FIRE in an open menu and menu-row taps. With a dialog on top it fires
	 * the dialog's primary command. Otherwise, with swapped keys it fires the default or the
	 * selected item; without, it opens the menu for several commands, fires a single one directly,
	 * or fires the selected item. A disabled selection closes the menu without firing.
	 */
	private void handleSelect() {
		int numCommands = commands.size();
		if (!hasDialogs()
				&& ((Config.swapSoftKeys && defaultCommand == null) || (!Config.swapSoftKeys && numCommands == 0))) {
			return;
		}
		if (!hasDialogs()) {
			if (Config.swapSoftKeys) {
				if (!menuOpen && defaultCommand != null && commandListener != null) {
					dispatchCommand(defaultCommand);
					return;
				}
				if (commandListener != null && menuOpen) {
					Command cmd = (Command) commands.elementAt(menuSelection);
					menuOpen = false;
					menuScrollOffset = 0;
					if (!disabledCommands.contains(cmd)) {
						dispatchCommand(cmd);
					}
					return;
				}
			} else {
				if (numCommands > 1 && !menuOpen) {
					// -1 makes nextMenuItem land on the first enabled command.
					menuSelection = -1;
					nextMenuItem();
					menuOpen = true;
					painted = false;
					return;
				}
				if (numCommands == 1 && commandListener != null) {
					dispatchCommand((Command) commands.elementAt(0));
					return;
				}
				if (commandListener != null && numCommands > 0) {
					Command cmd = (Command) commands.elementAt(menuSelection);
					menuOpen = false;
					menuScrollOffset = 0;
					if (!disabledCommands.contains(cmd)) {
						dispatchCommand(cmd);
					}
					return;
				}
			}
		} else {
			InfoDialog dialog;
			if ((dialog = (InfoDialog) dialogStack.peek()).primaryCommand != null) {
				dialog.onCommand(dialog.primaryCommand);
			}
		}
	}

	/** Moves the menu selection to the next enabled command. */
	private void nextMenuItem() {
		// From -1 with 3 commands the search starts at 2, so the first step lands on index 0.
		int numCommands = commands.size();
		if (menuSelection < 0) {
			menuSelection = numCommands - 1;
		}
		int cmdIdx = menuSelection;
		Command cmd;
		do {
			// Wraps around, and stops back at the starting row if every other command is disabled.
			cmdIdx = (cmdIdx + 1) % numCommands;
			cmd = (Command) commands.elementAt(cmdIdx);
		} while ((cmdIdx != menuSelection) && (disabledCommands.contains(cmd)));
		menuSelection = cmdIdx;
	}

	protected abstract boolean handleKey(int paramInt);

	protected boolean onTapArea(int x, int y) {
		return false;
	}

	protected boolean onSecondaryTap(int x, int y) {
		return false;
	}

	/**
	 * Clears per-gesture state, then lets the tab bar or a current tab that consumes pointers
	 * handle its own taps; soft-key hits become a key press and dialog hits select the dialog's
	 * current item.
	 */
	protected void pointerPressed(int x, int y) {
		pointerRegionHit = false;
		pointerTarget = null;
		touchRegions = new Vector();
		touchTargets = new Vector();
		if (dialogStack.empty() && this instanceof TabCanvas) {
			Rectangle tabBar = ((TabCanvas) this).tabRegions[0];
			if (y >= tabBar.top && y <= tabBar.bottom) {
				return;
			}
			CommandCanvas tab;
			if ((tab = ((TabCanvas) this).getCurrentTab()) != null && tab instanceof PointerCanvas
					&& ((PointerCanvas) tab).consumesPointer()) {
				return;
			}
		}
		if (pointerRegions != null) {
			if (menuOpen || pointerRegions.hitsRegion(x, y)) {
				return;
			}
			// The matching release comes later from pointerReleased through pressedIndex.
			if (pointerRegions.hitsSoftKey(x, y)) {
				dispatchSoftKey(true, x);
				return;
			}
			if (!dialogStack.empty() && pointerRegions.hitsDialog(x, y)) {
				((InfoDialog) dialogStack.peek()).selectCurrent();
			}
		}
	}

	protected void pointerDragged(int x, int y) {
	}

	/**
	 * Completes a soft-key press, ignores taps while a dialog is shown, and in an open menu
	 * selects the tapped row; other taps go to the subclass hooks.
	 */
	protected void pointerReleased(int x, int y) {
		if (pointerRegions != null) {
			int i = pointerRegions.pressedIndex();
			if (i >= 0) {
				dispatchSoftKey(false, i);
				return;
			}
			if (!dialogStack.empty()) {
				return;
			}
			if (menuOpen) {
				int n = pointerRegions.findTouch(x, y);
				if (n != -1) {
					menuSelection = n;

					handleSelect();
				} else {
					// A tap outside the rows is handled like a left soft key press and release.
					keyPressed(leftSoftKey);
					keyReleased(leftSoftKey);
				}
				UiBridge.flush();
				return;
			}
			if (pointerRegions.hitsRegion(x, y)) {
				return;
			}
		}
		// The non-short-circuit | makes both tap hooks run; a redraw is requested if either
		// handled the tap.
		if (onTapArea(x, y) | onSecondaryTap(x, y)) {
			UiBridge.flush();
		}
	}

	/**
	 * Maps the hit region to rightSoftKey or leftSoftKey and feeds it through keyPressed and
	 * keyReleased, so touch follows the same path as keys.
	 */
	private void dispatchSoftKey(boolean pressed, int i) {
		boolean primary = (pointerRegions.isPressedAt(i));
		if (pressed) {
			softKeyHeld = (primary) ? rightSoftKey : leftSoftKey;
			keyPressed(softKeyHeld);
			UiBridge.flush();
			return;
		}
		softKeyHeld = 0;
		keyReleased((pointerRegions.isPressedAt(i)) ? rightSoftKey : leftSoftKey);
	}

	/**
	 * Only the key still held since keyPressed repeats; any other repeat clears it, which also
	 * cancels that key's release action. Repeats act only for UP, LEFT, RIGHT and DOWN (game
	 * actions 1, 2, 5, 6) on repeatable canvases with the menu closed, after painting any pending
	 * frame.
	 */
	protected final void keyRepeated(int keyCode) {
		if (keyCode != repeatKey) {
			repeatKey = Integer.MIN_VALUE;

			return;
		}
		int ga = getGameAction(keyCode);
		if ((!menuOpen) && (repeatable)
				&& ((ga == 2) || (ga == 5) || (ga == 1) || (ga == 6))) {
			repaint();

			serviceRepaints();

			dispatchKey(keyCode);
		}
	}

	/**
	 * Canvas.getGameAction throws IllegalArgumentException for unknown key codes; those map to 0,
	 * and menuKey maps to itself.
	 */
	public final int getGameAction(int keyCode) {
		int i = 0;
		if (keyCode == menuKey) {
			i = menuKey;
		} else {
			try {
				i = super.getGameAction(keyCode);
			} catch (IllegalArgumentException e) {
				i = 0;
			}
		}
		return i;
	}

	/**
	 * Only records the key; its action runs on release or repeat. Synchronized with keyReleased,
	 * and user activity is marked even while input is locked.
	 */
	protected final synchronized void keyPressed(int keyCode) {
		CoreClient.getInstance().markUserActivity();
		// The first press of one of these codes switches both soft-key codes to another pair;
		// softKeysMapped is never cleared here, so this happens once.
		if (!softKeysMapped) {
			switch (keyCode) {
				case -20:
				case -21:
				case -22:
					rightSoftKey = -21;
					leftSoftKey = -22;
					softKeysMapped = true;
					break;
				case 22:
				case 21:
					rightSoftKey = 21;
					leftSoftKey = 22;
					softKeysMapped = true;
			}
		}
		if (inputLocked) {
			return;
		}
		repeatKey = keyCode;
	}

	/**
	 * Order: soft keys first, then the top dialog, then the command key, then the subclass while
	 * the menu is closed, and finally menu navigation.
	 */
	private void dispatchKey(int keyCode) {
		if (keyCode == rightSoftKey) {
			handleSelect();
			return;
		}

		if (keyCode == leftSoftKey) {
			int numCommands = commands.size();

			// Nothing to do when this key's slot is empty: the menu list with swapped keys, or the
			// default command otherwise.
			if ((!hasDialogs())
					&& (((Config.swapSoftKeys) && (numCommands == 0)) || ((!Config.swapSoftKeys) && (defaultCommand == null)))) {
				return;
			}
			if (!hasDialogs()) {
				if (menuOpen) {
					menuOpen = false;
					menuScrollOffset = 0;
					return;
				}
				if ((Config.swapSoftKeys) && (numCommands > 1)) {
					menuSelection = -1;
					nextMenuItem();
					menuOpen = true;
					painted = false;
					return;
				}
				if ((Config.swapSoftKeys) && (numCommands == 1)) {
					dispatchCommand((Command) commands.elementAt(0));
					return;
				}
				if ((!Config.swapSoftKeys) && (defaultCommand != null)) {
					dispatchCommand(defaultCommand);
					return;
				}
			} else {
				InfoDialog dialog;
				if ((!dialogStack.empty())
						&& ((dialog = (InfoDialog) dialogStack.peek()).secondaryCommand != null)) {
					dialog.onCommand(dialog.secondaryCommand);
				}
			}
			return;
		}

		// Any other key goes to the top dialog while one is shown.
		if (!dialogStack.empty()) {
			((InfoDialog) dialogStack.peek()).handleKey(keyCode);
			return;
		}
		boolean isMenuKey = (keyCode == commandKey);
		if ((isMenuKey) && (!menuOpen)) {
			Command cmd = getSoftKeyCommand(keyCode);
			if ((cmd != null) && (commandListener != null)) {
				dispatchCommand(cmd);
			}
			return;
		}
		if (!menuOpen) {
			handleKey(keyCode);
			return;
		}
		// '5' is excluded so that, where getGameAction reports it as FIRE, it still selects menu
		// item 5.
		if ((getGameAction(keyCode) == FIRE) && (keyCode != '5')) {
			handleSelect();
			return;
		}
		// Digits select items directly: '3' gives 3 and so commands[2]. A code found in
		// menuNumberKeys at index i selects item i+1 instead. Numbers out of range fall through to
		// the up and down handling.
		int num = keyCode - KEY_NUM0;

		for (int i = 0; i < menuNumberKeys.length; i++) {
			if (keyCode == menuNumberKeys[i]) {
				num = i + 1;
				break;
			}
		}
		if ((commandListener != null) && (num > 0) && (num <= commands.size())) {
			Command cmd = (Command) commands.elementAt(num - 1);
			if (!disabledCommands.contains(cmd)) {
				menuOpen = false;
				menuScrollOffset = 0;
				dispatchCommand(cmd);
			}
		} else if (getGameAction(keyCode) == 6) {
			nextMenuItem();
		} else if (getGameAction(keyCode) == 1) {
			Command cmd;
			int cmdIdx;
			int numCommands = commands.size();
			cmdIdx = menuSelection;
			do {
				// Adding numCommands before the modulo keeps the index non-negative: from 0 with 4
				// commands it wraps to 3.
				cmdIdx = (cmdIdx + numCommands - 1) % numCommands;
				cmd = (Command) commands.elementAt(cmdIdx);
			}

			while ((cmdIdx != menuSelection) && (disabledCommands.contains(cmd)));

			menuSelection = cmdIdx;
		}

		UiBridge.flush();
	}

	/**
	 * Clears the client's background flag and forces one more content paint.
	 */
	protected void showNotify() {
		if (CoreClient.inBackground) {
			CoreClient.inBackground = false;

			Log.trace("CC.showNotify(), reset g_isInBackground!");
		}
		painted = false;
	}

	protected Command getKeyCommand(int keyCode) {
		return null;
	}

	protected Command getSoftKeyCommand(int keyCode) {
		return null;
	}

	public static final boolean isMenuKey(int keyCode) {
		if (keyCode == menuKey) {
			return true;
		}
		return false;
	}

	/**
	 * Acts only when the release matches the recorded press, and clears it so a second release
	 * does nothing.
	 */
	protected synchronized void keyReleased(int keyCode) {
		if (inputLocked) {
			return;
		}
		if (keyCode != repeatKey) {
			repeatKey = Integer.MIN_VALUE;
			return;
		}
		repeatKey = Integer.MIN_VALUE;
		dispatchKey(keyCode);
		// For a menu key with no menu or dialog, getKeyCommand is used, or else the navigation
		// command with the lowest priority value among the default and the list; e.g. a listed
		// BACK at 2 beats a default EXIT at 5.
		if ((!menuOpen) && (dialogStack.empty()) && (isMenuKey(keyCode))) {
			Command cmd;
			if ((cmd = getKeyCommand(keyCode)) == null) {
				Command defCmd;
				CommandCanvas tc = this;
				defCmd = null;
				if (tc.defaultCommand != null) {
					defCmd = isNavigationCommand(tc.defaultCommand) ? tc.defaultCommand
							: null;
				}
				if (tc.commands != null) {
					int n = tc.commands.size();
					for (int i = 0; i < n; i++) {
						Command cmd2 = (Command) tc.commands.elementAt(i);
						if ((isNavigationCommand(cmd2))
								&& ((defCmd == null) || (cmd2.getPriority() < defCmd
										.getPriority()))) {
							defCmd = cmd2;
						}
					}
				}
				cmd = defCmd;
			}
			if ((cmd != null) && (commandListener != null)) {
				dispatchCommand(cmd);
			}
		} else if ((menuOpen) && (isMenuKey(keyCode))) {
			menuOpen = false;
			menuScrollOffset = 0;
		}

		UiBridge.flush();
	}

	public static InfoDialog showInfoDialog(String message) {
		return showDialog(message, 4096, null);
	}

	public static InfoDialog showWarningDialog(String message) {
		return showDialog(message, 512, null);
	}

	/**
	 * Removes only type-2048 dialogs created for this id, as showUniqueDialog makes them.
	 */
	public static void dismissDialogs(int tag) {
		for (Enumeration e = dialogStack.elements(); e.hasMoreElements();) {
			InfoDialog dialog = (InfoDialog) e.nextElement();
			if (dialog.itemId == tag && dialog.type == 2048) {
				removeDialog(dialog);
			}
		}
	}

	/**
	 * First drops dialogs of types 128 and 256 whose enabled flag is false, then returns any
	 * existing type-2048 dialog with this id instead of stacking a second one.
	 */
	public static InfoDialog showUniqueDialog(String message, int id, Attachable listener) {
		removeDialogsOfTypes(new int[] { 128, 256 });
		for (Enumeration e = dialogStack.elements(); e.hasMoreElements();) {
			InfoDialog d = (InfoDialog) e.nextElement();

			if (d.itemId == id && d.type == 2048) {
				return d;
			}
		}
		InfoDialog dialog;
		(dialog = showDialog(message, 2048, listener)).itemId = id;

		return dialog;
	}

	public static InfoDialog showDialog(String message, int type, Attachable l) {
		InfoDialog dialog = createDialog(message, type, null, l);
		pushDialog(dialog);
		return dialog;
	}

	/** One dialog per id (such as an account's id), as showUniqueDialog. */
	public static InfoDialog showObjectDialog(String message, int id, Attachable l) {
		return showUniqueDialog(message, id, l);
	}

	public static InfoDialog showObjectDialog(String message, int type, Object data,
			Attachable l) {
		InfoDialog dialog = createDialog(message, type, data, l);
		pushDialog(dialog);

		return dialog;
	}

	public static InfoDialog createDialog(String message, int type, Object data,
			Attachable l) {
		InfoDialog dialog = new InfoDialog(message, type);

		dialog.setData(data);
		dialog.setListener(l);
		return dialog;
	}

	/**
	 * A dialog that is not pending is never stacked; its primary command runs at once. A pending
	 * one goes on top once. Either way the current canvas's menu closes. Returns whether it was
	 * pending.
	 */
	public static boolean pushDialog(InfoDialog dialog) {
		boolean enabled;
		if (enabled = dialog.isPending()) {
			if (!dialogStack.contains(dialog)) {
				dialogStack.push(dialog);
			}
		} else {
			dialog.onCommand(dialog.primaryCommand);
		}
		Displayable scr = Z7Socrates.getCurrentDisplayable();
		if (scr instanceof CommandCanvas) {
			((CommandCanvas) scr).menuOpen = false;
		}
		refreshScreen();
		return enabled;
	}

	/**
	 * Requests a redraw only when a CommandCanvas is current, since only those draw the dialog
	 * stack.
	 */
	private static void refreshScreen() {
		Displayable c = Z7Socrates.getCurrentDisplayable();
		if ((c instanceof CommandCanvas)) {
			UiBridge.flush();
		}
	}

	public static boolean hasDialogs() {
		if (!dialogStack.empty()) {
			return true;
		}
		return false;
	}

	public static InfoDialog getTopDialog() {
		if (!dialogStack.empty()) {
			return (InfoDialog) dialogStack.peek();
		}
		return null;
	}

	public void hideNotify() {
		super.hideNotify();
	}

	public static void removeDialog(InfoDialog d) {
		if (dialogStack.removeElement(d)) {
			d.stopRefresh();
		}
		refreshScreen();
	}

	/**
	 * Removes each dialog whose enabled flag is false except those of the busy dialog's type,
	 * walking from the top down so removals do not skip entries.
	 */
	public static void clearDialogs() {
		for (int i = dialogStack.size(); i > 0;) {
			InfoDialog d = (InfoDialog) dialogStack.elementAt(--i);

			if ((!d.enabled) && (d.type != 32768)
					&& (dialogStack.removeElement(d))) {
				d.stopRefresh();
			}
		}

		refreshScreen();
	}

	/**
	 * Walks from the top down so removeElementAt keeps lower indices valid; a null array matches
	 * every dialog whose enabled flag is false.
	 */
	public static void removeDialogsOfTypes(int[] types) {
		for (int i = dialogStack.size() - 1; i >= 0; i--) {
			InfoDialog d = (InfoDialog) dialogStack.elementAt(i);
			for (int j = 0; j < (types == null ? 1 : types.length); j++) {
				if ((!d.enabled) && (types == null || d.type == types[j])) {
					dialogStack.removeElementAt(i);
					d.stopRefresh();
					break;
				}
			}
		}
		refreshScreen();
	}

	public static synchronized void setInputLocked(boolean on) {
		inputLocked = on;
	}

	/**
	 * Sets the shared busy state; when the current screen is not a CommandCanvas, a TextBoxCloser
	 * holding busyScreenCommand is shown over it.
	 */
	public static void showBusy() {
		busy = true;
		UiBridge.flush();
		Displayable c;
		if ((c = Z7Socrates.getCurrentDisplayable()) instanceof CommandCanvas) {
			((CommandCanvas) c).menuOpen = false;
			return;
		}
		TextBoxCloser closer;
		((CommandCanvas) (closer = new TextBoxCloser(c))).addCommand(Commands.busyScreenCommand);
		Z7Socrates.setCurrentDisplayable(closer);
	}

	/**
	 * Clears the busy state and its dialog, and also removes the new top dialog if its type is
	 * 4096 (as showInfoDialog uses) or 65536; deeper dialogs stay.
	 */
	public static void hideBusy() {
		busy = false;
		CoreClient.getInstance().markUserActivity();
		removeDialog(busyDialog);
		InfoDialog top;
		if (dialogStack.size() != 0
				&& (((top = (InfoDialog) dialogStack.peek()).type == 4096) || (top.type == 65536))) {
			removeDialog(top);
		}
		UiBridge.flush();
	}

	public void updateTopDialog() {
		if (!dialogStack.empty()) {
			((InfoDialog) dialogStack.peek()).layout();
		}
	}

	/**
	 * True only after the first paint and only when both new and cached sizes are non-zero and
	 * differ.
	 */
	public final boolean isResized(int width, int height) {
		if (!initialized) {
			return false;
		}
		if ((width != 0) && (height != 0) && (canvasWidth != 0)
				&& (canvasHeight != 0)) {
			if ((canvasWidth != width) || (canvasHeight != height)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Resets the menu scroll and relays out the top dialog for the new size, then forces a content
	 * repaint.
	 */
	public final void applySize(int width, int height) {
		canvasWidth = width;
		canvasHeight = height;

		menuScrollOffset = 0;
		updateTopDialog();
		painted = false;
	}

	/**
	 * Uses the same check as paint, so whichever runs first applies the new size and the other
	 * sees no change.
	 */
	public void sizeChanged(int w, int h) {
		Log.info("CC sizeChanged, w:" + w + " h:" + h);

		if (isResized(w, h)) {
			applySize(w, h);
		}
	}
}
