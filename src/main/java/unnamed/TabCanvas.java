/*
 * Hosts several CommandCanvas screens as tabs keyed by content type. It paints a tab bar across
 * the top and hands painting, keys, taps and soft-key commands to the selected tab. selectedIndex
 * is a position in the tab map, read through keyAt and valueAt. paintContent recomputes the tab
 * regions that onTapArea later hit-tests. Every change of tab runs through selectTab into
 * onTabChanged, which rebuilds this canvas's commands from the new tab. Methods that change the
 * tab set or paint are synchronized on the canvas.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TabCanvas extends CommandCanvas {

	/**
	 * Commands added to this canvas after the current tab's own commands on every tab change.
	 */
	private Vector commands2 = new Vector();

	/**
	 * Maps content type to tab canvas; selectedIndex, keyAt and valueAt address it by position.
	 */
	private IntObjectMap tabs = new IntObjectMap();

	private int selectedIndex = 0;

	public int tabBarHeight = 0;

	/**
	 * One rectangle per tab, rebuilt on every paint and used by onTapArea to find which tab was
	 * tapped.
	 */
	public Rectangle[] tabRegions;

	public int selectedTabX = 0;

	/**
	 * Padding unit recomputed on each paint and kept between 1 and 10.
	 */
	private static int tabWidth = 2;

	public TabCanvas() {
	}

	public final synchronized void addTab(int contentType, CommandCanvas tab) {
		tab.parent = this;
		// The height is computed from the tabs already present, before the new tab is put into the
		// map.
		tabBarHeight = computeTabBarHeight();
		tabs.put(contentType, tab);
		Log.info(new StringBuffer().append("Adding tab to id:").append(contentType).append(" c:")
				.append(tab.getClass().getName()).toString());
	}

	/**
	 * Removes the tab for that content type and moves the selection one position back, or to 0
	 * when it was at 0. The removed tab is not notified. From index 0, selectedIndex becomes 1, so
	 * selectTab(0) still sees a change and calls onTabChanged(-1).
	 */
	public final synchronized void dispatchKey(int contentType) {
		tabs.remove(contentType);
		if (selectedIndex == 0) {
			selectedIndex = 1;
		}

		selectTab(selectedIndex - 1, false);
	}

	public final CommandCanvas getTab(int contentType) {
		return (CommandCanvas) tabs.get2(contentType);
	}

	public final CommandCanvas getCurrentTab() {
		return (CommandCanvas) tabs.valueAt(selectedIndex);
	}

	protected final boolean onTapArea(int x, int y) {
		Log.debug("TabCanvas pointerPressedAction");

		CommandCanvas tab = getCurrentTab();
		if (tab != null) {
			// Only taps left of the last tab's right edge and inside its vertical band are
			// hit-tested against the tab regions. All other taps go to the current tab.
			if (x < tabRegions[tabRegions.length - 1].right && y > tabRegions[tabRegions.length - 1].top
					&& y < tabRegions[tabRegions.length - 1].bottom)
				for (int i = 0; i < tabRegions.length; i++) {
					if (tabRegions[i].contains(x, y)) {
						if (selectedIndex == i) {
							tab.onTapArea(x, y);
						} else {
							// If the mail tab has its folder list open, a left or right key is
							// sent first, in the direction of the tab being left.
							if (tab instanceof EmailFolderView) {
								if (((EmailFolderView) tab).isFolderListOpen()) {
									handleKey(getKeyCode(selectedIndex > 0 ? Canvas.LEFT : Canvas.RIGHT));
								}
							}

							CommandCanvas newTab = (CommandCanvas) tabs.valueAt(i);

							if (newTab instanceof CalendarManager) {
								newTab.onTapArea(x, y);
							}

							tab.onEnter();

							selectTab(i, true);
						}
						return true;
					}
				}
			return tab.onTapArea(x, y);
		}

		return super.onTapArea(x, y);
	}

	protected final boolean onSecondaryTap(int x, int y) {
		Log.debug("TabCanvas pointerReleasedAction");

		CommandCanvas tab = getCurrentTab();

		if (tab != null) {
			return tab.onSecondaryTap(x, y);
		} else {
			return super.onSecondaryTap(x, y);
		}
	}

	/**
	 * A key the active tab handles returns false. An inactive tab with a pending repaint that
	 * handles the key triggers a user notification. Otherwise LEFT and RIGHT cycle through the
	 * tabs with wrap-around: with 3 tabs at index 0, LEFT selects index 2. FIRE always goes to the
	 * tab, and DOWN goes to it only when it is inactive with no pending repaint.
	 */
	protected final boolean handleKey(int keyCode) {
		CommandCanvas tab;
		int gameAction = getGameAction(keyCode);
		boolean inactiveTab = !(tab = (CommandCanvas) tabs.valueAt(selectedIndex)).isActive();

		if (!inactiveTab) {
			if (tab.handleKey(keyCode)) {
				return false;
			}
		}
		if (inactiveTab && tab.pendingRepaint) {
			if (tab.handleKey(keyCode)) {
				UiBridge.notifyUser();
				return true;
			}
		}

		switch (gameAction) {
		case Canvas.LEFT:
			getCurrentTab().onEnter();

			if (selectedIndex > 0) {
				selectTab(selectedIndex - 1, true);
			} else {
				selectTab(tabs.size() - 1, true);
			}
			break;
		case Canvas.RIGHT:
			getCurrentTab().onEnter();
			if (selectedIndex < tabs.size() - 1) {
				selectTab(selectedIndex + 1, true);
			} else {
				selectTab(0, true);
			}
			break;
		case Canvas.DOWN:
			if (inactiveTab) {
				if (!tab.pendingRepaint) {
					tab.handleKey(keyCode);
				}
			}
			break;


		case Canvas.FIRE:
			tab.handleKey(keyCode);
		}

		return true;
	}

	protected final synchronized void paintContent(Graphics g) {
		g.setClip(0, 0, getWidth(), tabBarHeight);
		g.setColor(0xBCBCBC);
		g.fillRect(0, 0, getWidth(), tabBarHeight);
		g.setFont(plainFont);

		int suffixTextWidth = 0;
		if (selectedIndex >= 0 && selectedIndex < tabs.size()) {
			CommandCanvas tab = (CommandCanvas) tabs.valueAt(selectedIndex);
			String tabTitle = tab.getTitle();
			suffixTextWidth = g.getFont().stringWidth(tabTitle != null ? tabTitle : "");
			if (tab instanceof EmailFolderView) {
				Image downArrow = ImageLoader.loadImage("/down_arrow.png");
				suffixTextWidth += downArrow.getWidth();
			}
		}

		int noOfTabs = tabs.size();
		if (noOfTabs > 0) {
			// The spare width is shared as padding. For example, width 240, selected title plus
			// arrow 50 and 3 tabs give (235 - 107) / 3 / 2 = 21, which is clamped to 10.
			tabWidth = (getWidth() - 5) - (suffixTextWidth + 19 * noOfTabs);
			tabWidth = tabWidth / noOfTabs / 2;
			if (tabWidth < 1) {
				tabWidth = 1;
			} else
				tabWidth = tabWidth > 10 ? 10 : tabWidth;
		}
		tabRegions = new Rectangle[tabs.size()];

		int x = 0;
		// Regions are offset by the graphics' vertical translation only when flag 6 is set.
		int translateY = Flags.flags[6] ? g.getTranslateY() : 0;
		int tabHeight = computeTabBarHeight();
		int labelX = x;

		for (int i = 0; i < tabs.size(); i++) {
			CommandCanvas tab = (CommandCanvas) tabs.valueAt(i);
			// Each tab is two padding units wide, plus 16 for icons. The selected tab also gets
			// one more unit, its title width and, for the mail view, the arrow width.
			int width = tabWidth << 1;
			g.setColor(0xEEFEFE);
			int[] availableTabIcons = tab.getSelectedTabs(tabs.keyAt(i));
			if (availableTabIcons.length > 0)
				width += 16;
			String tabTitle = tab.getTitle();

			boolean hasTabTitle = tabTitle != null;
			int arrowWidth = 0;
			if (i == selectedIndex) {
				if (hasTabTitle) {
					width += tabWidth + g.getFont().stringWidth(tabTitle);
					if (tab instanceof EmailFolderView) {
						Image downArrow = ImageLoader.loadImage("/down_arrow.png");
						arrowWidth = downArrow.getWidth();
						width += arrowWidth;
					}
				}
				selectedTabX = x;
				g.setColor(0xffff00);
			}

			g.fillRoundRect(x, 3, width, tabBarHeight + 3, 6, 6);
			g.setColor(0x1177AA);
			g.drawRoundRect(x, 3, width, tabBarHeight + 3, 6, 6);

			tabRegions[i] = new Rectangle(x, translateY + 3, width, tabBarHeight);

			if (availableTabIcons.length > 0) {
				x += tabWidth;
				// all icons of a tab are drawn at the same position
				for (int j = 0; j < availableTabIcons.length; j++) {
					// The upper 16 bits of an entry hold a badge value, drawn when positive, and
					// the lower 16 bits hold the icon id.
					if ((availableTabIcons[j] >> 16) > 0) {
						UiUtils.drawStatusBadge(g, (availableTabIcons[j] >> 16), x, 6);
					}
					ImageLoader.drawIcon(g, (short) availableTabIcons[j], x, 2 + ((tabHeight - 16) / 2));
				}
				x += tabWidth + 16;
			}

			g.setColor(0);

			if (i == selectedIndex) {
				if (hasTabTitle) {
					g.drawString(tabTitle, x, 6, Graphics.TOP | Graphics.LEFT);
					x += tabWidth + g.getFont().stringWidth(tabTitle);
					if (tab instanceof EmailFolderView) {
						Image downArrow = ImageLoader.loadImage("/down_arrow.png");
						int arrowHeight = (tabBarHeight + 3 - downArrow.getHeight()) / 2;
						g.drawImage(downArrow, x, arrowHeight, 0);
						x += arrowWidth;
					}
				}
				// Marks where the selected tab ends, so the bottom line can leave a gap between
				// selectedTabX and here.
				labelX = x;
			}

			x += 3;
		}

		g.setColor(0x1177AA);

		int lineYPos = tabBarHeight - 1;
		g.drawLine(0, lineYPos, selectedTabX, lineYPos);
		g.drawLine(labelX, lineYPos, getWidth(), lineYPos);

		g.setColor(0xEEFEFE);
		g.fillRect(0, lineYPos + 1, getWidth(), 7);

		// The selected tab paints in its own coordinates below the bar, clipped to the remaining
		// height, and the translation is undone afterward.
		g.translate(0, tabBarHeight);
		g.setClip(0, 0, getWidth(), getContentHeight() - tabBarHeight);
		((CommandCanvas) tabs.valueAt(selectedIndex)).paintScreen(g);
		g.translate(0, -tabBarHeight);
	}

	protected final Command getSoftKeyCommand(int softkey) {
		if (getCurrentTab().isActive()) {
			return getCurrentTab().getSoftKeyCommand(softkey);
		}

		return null;
	}

	/**
	 * Does nothing if the index is already selected. With leaveCurrent, the current tab gets
	 * onEnter and its index is passed on, so it is told it lost focus. Otherwise -1 is passed and
	 * it is not told.
	 */
	private void selectTab(int index, boolean leaveCurrent) {
		if (selectedIndex != index) {
			int fromIndex;
			if (leaveCurrent) {
				getCurrentTab().onEnter();
				fromIndex = selectedIndex;
			} else {
				fromIndex = -1;
			}

			selectedIndex = index;
			onTabChanged(fromIndex);
		}
	}

	// shows the tab at index, leaving the current one
	public final void selectTab(int index) {
		selectTab(index, true);
	}

	/**
	 * Compares keys by position, assuming getKeys returns them in the same order as keyAt.
	 */
	public final void selectTabById(int id) {
		int[] availableKeys = tabs.getKeys();
		for (int i = tabs.size() - 1; i >= 0; i--) {
			if (id == availableKeys[i]) {
				selectTab(i, true);
			}
		}
	}
	/**
	 * The height starts at the font height plus 8. It is raised to 16 if any tab's first icon
	 * entry is not -1 and 16 is taller.
	 */
	private int computeTabBarHeight() {
		int h = plainFont.getHeight() + 2 + 6;
		int width = 16;
		int max = 0;

		for (int i = tabs.size() - 1; i >= 0;i--) {
			int[] availableTabIcons = ((CommandCanvas) tabs.valueAt(i)).getSelectedTabs(tabs.keyAt(i));
			max = width;
			if (availableTabIcons[0] != -1) {
				if (max > h) {
					h = max;
				}
			}

		}
		return h;
	}

	// fromIndex: index of the previous tab, -1 if it is not notified, -2 when the canvas is shown again
	private void onTabChanged(final int fromIndex) {
		super.clearCommands();
		if (fromIndex >= 0) {
			((CommandCanvas) tabs.valueAt(fromIndex)).onTabChanged(tabs.keyAt(fromIndex), false);
		}

		int contentType = tabs.keyAt(selectedIndex);
		if (fromIndex > -1 && contentType == 261) {
			ItemList.open(this);
		}

		CommandCanvas tab = (CommandCanvas) tabs.valueAt(selectedIndex);

		if (fromIndex > -2) {
			tab.onTabChanged(contentType, true);
		}
		tab.copyCommandsTo(this);

		for (Enumeration elements = commands2.elements(); elements.hasMoreElements();) {
			super.addCommand((Command) elements.nextElement());
		}
		if (tab.commandListener != null) {
			this.setCommandListener(tab.commandListener);
		}

		if (Z7Socrates.getCurrentDisplayable() == this) {
			tab.showNotify();
		}
	}

	/**
	 * Passes -2 so that commands are rebuilt on redisplay without telling any tab it was switched
	 * to.
	 */
	public final void showNotify() {
		super.showNotify();
		onTabChanged(-2);
	}

	/**
	 * The current tab's key command wins; the base class is asked only when the tab returns null.
	 */
	protected final Command getKeyCommand(int key) {
		Command keyCommand;
		if ((keyCommand = ((CommandCanvas) tabs.valueAt(selectedIndex)).getKeyCommand(key)) != null) {
			return keyCommand;
		}

		return super.getKeyCommand(key);
	}

	public final void hideNotify() {
		for (int i = tabs.size() - 1; i >= 0; i--) {
			((CommandCanvas) tabs.valueAt(i)).hideNotify();
		}
		super.hideNotify();
	}

	/**
	 * Copies this canvas's size into every tab before each tab updates its top dialog.
	 */
	public final void updateTopDialog() {
		for (int i = 0; i < tabs.size(); i++) {
			CommandCanvas tab = (CommandCanvas) tabs.valueAt(i);
			tab.canvasWidth = this.canvasWidth;
			tab.canvasHeight = this.canvasHeight;
			tab.updateTopDialog();
		}
	}

	/** Removes the tab of a removed account */
	public final void removeAccountTab(int accountId) {
		dispatchKey(accountId);
	}

	/** @return the tab of that id (an account's mail tab: its account id) */
	public final CommandCanvas getDate(int id) {
		return getTab(id);
	}

	public final CommandCanvas getFolder(int id) {
		return getTab(id);
	}

	public final CommandCanvas getCurrentView() {
		return getCurrentTab();
	}
}
