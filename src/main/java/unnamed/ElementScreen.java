/*
 * Lays out and paints a vertical form of FormItem elements, kept in an IntObjectMap keyed by field
 * id and drawn in map order. Below a top margin of 3, each element takes 4 plus its padding.
 * elementsHeight keeps that running total: replaceElement and setElementExpanded update it,
 * layoutNodes recomputes it, and it decides whether a scroll bar is shown. selectedIndex is a
 * position in the map, not a key; moveSelection shifts it, swaps the old and new element's
 * soft-key commands and expands the new one. Key presses and taps change the selection and
 * scrollOffset, which paintContent uses to skip, place and clip elements.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class ElementScreen extends BaseScreen {

    private Rectangle[] hitAreas = null;
    public IntObjectMap elements;
    /**
     * Layout height: 3 for the top margin plus 4 plus padding for each non-null element; it is
     * compared with getContentHeight to decide scrolling.
     */
    private int elementsHeight = 0;
    public int state;
    private boolean scrollable = false;
    public Displayable display;
    /**
     * Position of the focused element in map order, not its id.
     */
    public int selectedIndex;
    /**
     * How far the content is scrolled up, in the same units as elementsHeight.
     */
    private int scrollOffset;
    /**
     * Width given to every element; -1 means not yet computed, which makes paintContent call
     * refreshScreen first.
     */
    private int elementWidth = -1;

    public ElementScreen(Displayable compositor) {
        super((byte) 0);
        this.display = compositor;
        // Starts with an empty map and the selection and scroll at the top.
        handleSelect();
    }

    public Displayable getDisplayable() {
        return this.display;
    }

    private void addCommands(Vector commands) {
        Command command;
        if (commands == null) {
            return;
        }
        int index = 0;
        while (index < commands.size()) {
            command = (Command) commands.elementAt(index);
            addCommand(command);
            index++;
        }
    }

    private void removeCommands(Vector commands) {
        if (commands != null) {
            int index = 0;
            while (index < commands.size()) {
                Command command = (Command) commands.elementAt(index);
                removeCommand(command);
                index++;
            }
        }
    }

    public void handleSelect() {
        reset(true);
    }

    /**
     * Clears all elements; with resetOrientation false the old selectedIndex and scrollOffset are
     * kept as they were and then point into the new, empty map.
     */
    public final void reset(boolean resetOrientation) {
        this.elements = new IntObjectMap();
        // 3 is the empty layout's top margin, the same start used by getElementOffset and
        // paintContent.
        this.elementsHeight = 3;
        this.elementWidth = -1;

        if (resetOrientation) {
            this.selectedIndex = 0;
            this.scrollOffset = 0;
            UiBridge.refresh();
        }
    }

    /**
     * Puts the element under id index and keeps elementsHeight in step by taking off the replaced
     * element's share and adding the new one's; e.g. a height of 17 holding one element of padding
     * 10, replaced by one of padding 16, becomes 17 - 14 + 20 = 23.
     */
    public final void replaceElement(int index, FormItem element) {
        FormItem item;
        FormItem replaced = (FormItem) this.elements.put(index, element);
        if ((item = replaced) != null) {
            this.elementsHeight -= 4 + item.getPadding();
        }

        if (element != null) {
            element.screen = this;
            this.elementsHeight += 4 + element.getPadding();
            // This only turns scrolling on; layoutNodes and refreshScreen are what can turn it
            // off.
            if ((this.elementsHeight > getContentHeight()) && !this.scrollable) {
                this.scrollable = true;
            }
            item = getSelectedElement();
            // The new element takes focus if it is focusable and the selection is empty,
            // unfocusable or already this element; in that last case the replaced element's
            // commands are removed first so they don't stay on the screen.
            if (element.focusable && ((item == null || !item.focusable) || item == element)) {
                if (item == element && replaced != null) {
                    removeCommands(replaced.commands);
                }
                selectById(index);
                addCommands(element.commands);
            }
            UiBridge.refresh();
        }
    }

    /**
     * Recomputes elementsHeight from scratch and sets scrollable from it; e.g. elements of padding
     * 10 and 20 give 3 + 14 + 24 = 41.
     */
    public final void layoutNodes() {
        if (this.elements == null) {
            return;
        }

        FormItem element;
        int index;

        index = 3;
        for (int i = 0; i < this.elements.size(); i++) {
            element = (FormItem) this.elements.valueAt(i);
            if (element != null) {
                index += 4 + element.getPadding();
            }
        }

        this.elementsHeight = index;
        this.scrollable = this.elementsHeight > getContentHeight();
    }

    /**
     * Returns the id (map key) of the selected element.
     */
    public final int getTitleBarHeight() {
        return this.elements.keyAt(this.selectedIndex);
    }

    public final FormItem getSelectedElement() {
        return (FormItem) this.elements.valueAt(this.selectedIndex);
    }

    /**
     * Looks an element up by its id, the same as getElementAt.
     */
    public final FormItem dispatchKey(int idx) {
        return (FormItem) this.elements.get(idx);
    }

    /** @return the element put under that id (the screens' field ids), or null */
    public final FormItem getElementAt(int idx) {
        return (FormItem) this.elements.get(idx);
    }

    /** @return the element at that position on the screen */
    private FormItem itemAt(int position) {
        return (FormItem) this.elements.valueAt(position);
    }

    /**
     * Gives every element the same width from the canvas width, taking off the scroll bar's share
     * when the content is taller than the content area.
     */
    private void refreshScreen() {
        FormItem element;
        int index;

        this.scrollable = this.elementsHeight > getContentHeight();
        this.elementWidth = getElementWidth(this.scrollable);

        index = 0;
        while (index < this.elements.size()) {
            element = itemAt(index);
            if (element != null) {
                element.width = this.elementWidth;
            }
            index++;
        }
    }

    /**
     * Walks the elements in order with a running y. Elements wholly above scrollOffset get
     * position (-1,-1), the loop stops at the first element that starts below the visible area,
     * and every element in between is placed and has its separator drawn. The focused element's
     * content is painted last, at its on-screen y.
     */
    protected void paintContent(Graphics g) {
        FormItem element;
        FormItem focusedElement = null;
        int final_size = 0;
        int index;
        int startY;
        int limit;
        int offset;
        int left = 0;

        if (this.elementWidth <= 0) {
            Log.info("ED paintCanvas when m_elementsHeight:" + this.elementsHeight + " getContentAreaHeight():" + getContentHeight());
            refreshScreen();
        }

        limit = getContentHeight();

        g.setColor(0xeefefe);
        g.fillRect(0, 0, this.canvasWidth, this.canvasHeight);

        g.setColor(0);
        startY = 3;

        left = UiUtils.identity(1);

        index = startY;
        offset = 0;
        while (offset < this.elements.size()) {
            element = itemAt(offset);
            if (element != null) {
                final_size = element.getPadding();
                // Example: scrollOffset 30, startY 3, padding 10: 13 < 30, so this element is
                // above the view and only moves startY on to 17.
                if (startY + final_size < this.scrollOffset) {
                    element.setPosition(-1, -1);
                    startY += 4 + final_size;
                } else if (startY - this.scrollOffset > limit) {
                    break;
                } else {
                    element.setPosition(left + g.getTranslateX(), startY - this.scrollOffset + g.getTranslateY());
                    element.paintSeparator(g, left, startY - this.scrollOffset, 20);
                    // An element with a listener is also painted as focused, even when it can't
                    // take focus.
                    if (offset == this.selectedIndex && (element.focusable || element.listener != null)) {
                        index = startY - this.scrollOffset;
                        focusedElement = element;
                    }
                    startY += 4 + final_size;
                }
            }
            offset++;
        }

        if (focusedElement != null) {
            focusedElement.paintContent(g, index);
        }

        if (this.scrollable) {
            UiUtils.drawScrollBar(g, this.elementsHeight, limit, this.scrollOffset, 0, limit);
        }
    }

    /**
     * Takes 2 off the canvas width, and 5 more when the scroll bar is shown; e.g. a width of 176
     * gives 174 or 169.
     */
    public final int getElementWidth(boolean includeScrollbar) {
        int width = this.canvasWidth - 2;
        if (includeScrollbar) {
            width -= 5;
        }
        return width;
    }

    /**
     * Finds the first element whose sub-menu rectangle holds the tap. A tap on the selected
     * element is passed to it. A tap on another focusable element moves focus there, collapsing
     * the old element and moving the commands over. A tap on an unfocusable element is consumed
     * with no change. Taps outside every element go to the base screen.
     */
    protected final boolean onTapArea(int x, int y) {
        Rectangle subMenu;
        FormItem menuItem;
        int previousIndex;
        FormItem oldItem;
        int count = this.elements.size();
        int index = 0;
        while (index < count) {
            menuItem = itemAt(index);
            if (menuItem == null || (subMenu = menuItem.getSubMenu()) == null || !subMenu.contains(x, y)) {
                index++;
            } else {
                if (this.selectedIndex == index) {
                    menuItem.onKeyEvent(y);
                    return true;
                }

                if (menuItem.focusable) {
                    previousIndex = this.selectedIndex;
                    if ((oldItem = itemAt(previousIndex)) == null) {
                        Log.warn("ED: NULL element object caused by m_selElementIndex is not "
                                + "updated immediately");
                    } else {
                        removeCommands(itemAt(previousIndex).commands);
                        setElementExpanded(oldItem, false);
                    }
                    // Focus is set directly here, not through moveSelection, so the view is not
                    // scrolled to the element.
                    this.selectedIndex = index;
                    // A ChoiceList gets the tap as a key event instead of being expanded.
                    if (menuItem instanceof ChoiceList) {
                        menuItem.onKeyEvent(y);
                    } else {
                        setElementExpanded(menuItem, true);
                    }
                    addCommands(menuItem.commands);
                }
                return true;
            }
        }

        return super.onTapArea(x, y);
    }

    protected final boolean onSecondaryTap(int x, int y) {
        return super.onSecondaryTap(x, y);
    }

    protected boolean consumesKey(int key) {
        return false;
    }

    /**
     * Keys that don't open a text box are turned into MIDP game actions and given to the selected
     * element first. If the element doesn't use DOWN (6) or UP (1), scrollByKey moves focus or
     * scrolls. When focus moved, the previously selected element is collapsed.
     */
    protected final boolean handleKey(int key) {
        boolean handled = false;

        if (this.selectedIndex >= 0 && this.selectedIndex < this.elements.size()) {
            FormItem element = getSelectedElement();
            // Digit, '#' and '*' keys open a text box for editable elements
            if (((key >= 48 && key <= 57) || key == 35 || key == 42) && (element instanceof EditableElement) && (element.contentHeight != -1) && (element.contentHeight != -2) && (element.contentHeight != -3)) {
                Z7Socrates.setCurrentDisplayable(new InputTextBox((EditableElement) element));
                handled = true;
            } else {
				int action = getGameAction(key);
				if (element != null && element.handleKeyPressed(action)) {
                    // When the element uses the key itself, the view is kept on it.
                    this.ensureVisible(action, true);
                    handled = true;
                } else if (action == 6) {
                    if (scrollByKey(6)) {
                        setElementExpanded(element, false);
                        handled = true;
                    }
                } else if (action == 1) {
                    if (scrollByKey(1)) {
                        setElementExpanded(element, false);
                        handled = true;
                    }
                }
            }
        }
        // An override of consumesKey that returns true ends the call here, before the refresh.
        if (this.consumesKey(key)) {
            return true;
        }

		UiBridge.refresh();
        return handled;
    }

    /**
     * Tells the element it gained or lost focus and adds the change in its padding to
     * elementsHeight; e.g. padding 10 growing to 30 on focus adds 20.
     */
    private void setElementExpanded(FormItem element, boolean is_expanded) {
        if (element == null) {
            return;
        }
        int h1 = element.getPadding();
        element.onFocusChanged(is_expanded);
        int h2 = element.getPadding();

        if (h1 != h2) {
            this.elementsHeight += h2 - h1;
        }
    }

    /**
     * UP moves focus back one element only when the selected element's top is already on screen;
     * otherwise the view is just scrolled to that element and false is returned. DOWN always tries
     * the next element. When no focusable element is found that way, the view scrolls by 10
     * instead. Going up it moves at most the current offset, so it stops at 0; going down it moves
     * only while content remains below. Returns true only when focus moved.
     */
    private boolean scrollByKey(int key) {
        int offset;
        int canvasHeight;
        int limit;

        if (key == 6 || key == 1) {
            canvasHeight = getContentHeight();
            offset = 0;
            limit = getElementOffset(this.selectedIndex);

            if (key == 1) {
                if (limit >= this.scrollOffset && limit <= this.scrollOffset + canvasHeight - 1) {
                    offset = -1;
                } else {
					ensureVisible(key, true);
                }
            } else {
                offset = 1;
            }

            if (offset != 0) {
                if (!moveSelection(this.selectedIndex + offset, key, true)) {
                    if (key == 1 && this.scrollOffset > 0) {
                        // Example: scrollOffset 7 gives a step of 7, landing on 0 rather than -3.
                        this.scrollOffset -= this.scrollOffset < 10 ? this.scrollOffset : 10;
                    } else if (key == 6 && this.elementsHeight > this.scrollOffset + getContentHeight()) {
                        this.scrollOffset += 10;
                    }
                } else {
                    return true;
                }
            }
        }

        return false;
    }

	/**
	 * Does nothing while the selected element lies fully inside the view. Otherwise UP scrolls up
	 * a screen but stops at the element's top; e.g. offset 200, height 100 and start 150 give 150.
	 * Any other key scrolls down a screen, or jumps to the element's top when its end is within
	 * about two screens of the view or its top lies beyond one screen down. With onFocus, the
	 * element's clampX picks the final offset.
	 */
	public final void ensureVisible(int key, boolean onFocus) {
        FormItem element;
        int canvasHeight;
        int end;
        int new_offset;
        int start;

		canvasHeight = getContentHeight();
		element = getSelectedElement();
		if (element == null) {
			return;
		}
		start = getElementOffset(this.selectedIndex);
		end = start + element.getPadding();
		if (end > this.scrollOffset + canvasHeight || start < this.scrollOffset) {
			if (key == 1) {
				new_offset = this.scrollOffset - canvasHeight;
				if (new_offset <= start) {
					new_offset = start;
				}
			} else {
				new_offset = this.scrollOffset + canvasHeight;
				if ((this.scrollOffset + canvasHeight - 1) + canvasHeight >= end + 4 || start > new_offset) {
					new_offset = start;
				}
			}

			this.scrollOffset = onFocus ? element.clampX(new_offset, this.scrollOffset, start, canvasHeight) : new_offset;
		}
	}

    /**
     * Top of the element at that position: 3, plus 4 and the padding of each non-null element
     * before it. This matches the y that paintContent gives it before scrolling.
     */
    private int getElementOffset(int elementIndex) {
        FormItem elem;
        int count;
        int offset = 3;

        count = 0;
        while (count < elementIndex) {
            elem = itemAt(count);
            if (elem != null) {
                offset += 4 + elem.getPadding();
            }
            count++;
        }
        return offset;
    }

    /**
     * Finds the position of the id and moves focus there, or to the next focusable element after
     * it; an unknown id changes nothing.
     */
    public final void selectById(int manager) {
        int[] keys = this.elements.getKeys();
        int count = 0;
        while (true) {
            if (count >= keys.length) {
                break;
            } else if (keys[count] == manager) {
                moveSelection(count, 6, false);
                break;
            } else {
                count++;
            }
        }
    }

    /**
     * Steps from startIndex, forward for DOWN (6) and backward otherwise, to the first focusable
     * element. It then moves the commands over, expands that element and scrolls to it; the old
     * element is not collapsed here. Returns false, changing nothing, when the end of the list is
     * reached first.
     */
    private boolean moveSelection(int startIndex, int offset, boolean normalize) {
        FormItem menu;
        int count = this.elements.size();
        int increment = offset == 6 ? 1 : -1;
        int current = startIndex;

        while (current >= 0 && current < count) {
            menu = itemAt(current);
            if (menu == null || !menu.focusable) {
                current += increment;
            } else {
                FormItem element = itemAt(this.selectedIndex);
                if (element != null) {
                    removeCommands(element.commands);
                }
                this.selectedIndex = current;
                addCommands(menu.commands);
                setElementExpanded(menu, true);
                ensureVisible(offset, normalize);
                return true;
            }
        }
        return false;
    }

    /**
     * Recomputes widths, lets each element update, then scrolls the focused element into view.
     */
    public final void updateTopDialog() {
		super.updateTopDialog();
        refreshScreen();

        int count = this.elements.size();
        FormItem element;
        for (int i = 0; i < count; i++) {
            element = itemAt(i);
            if (element != null) {
                element.update();
            }
        }
        ensureVisible(6, true);
    }
}
