/*
 * A form item that draws a boxed list of rows, with an optional title row, and tracks keyboard
 * focus and selection. The type field picks the mode: radio buttons keep one choice in
 * lastSelected, check boxes toggle flags, and type 3 treats the focused row as the choice. The
 * flags live in the caller's own boolean array, which is stored and returned without copying, so
 * changes made here show up there. Painting, key handling, scrolling (clampX) and pointer mapping
 * (onKeyEvent) all rely on the fixed rowHeight and the total height kept in padding.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ChoiceList extends FormItem {
	private String[] items;
    private String[] details;
    /**
     * The caller's array, one flag per item; it is shared, not copied.
     */
    private boolean[] selected2;
    private boolean hasDetails;
	// 1 = radio buttons, 2 = check boxes, 3 = selection follows the focus
	private int type;
	/**
	 * Index of the highlighted row, or -1 when nothing is focused.
	 */
	private int focusIndex = -1;
    /**
     * Radio mode's chosen row, or -1 when none is chosen.
     */
    private int lastSelected = -1;
	private String title;
	private static final Font font = CommandCanvas.plainFont;
	public int rowHeight = 0; 

	public ChoiceList(String title, String[] items, boolean[] selected, int identififyer, int iconStyle) {
		super(identififyer);
		this.items = items;
		this.selected2 = selected;
		this.type = iconStyle;
		focusable = true;
		this.title = title;
		// Row height is the font height plus one, but at least 16: a 12-pixel font gives 16, a
		// 20-pixel font gives 21.
		rowHeight = font.getHeight() + 1 > 16 ? font.getHeight() + 1 : 16;
		rowHeight = rowHeight;
		// Total item height: rows plus an optional title row, plus 7 for the border. Three items
		// with a title and 16-pixel rows give 4*16+7 = 71.
		padding = (items.length + (title == null ? 0 : 1)) * rowHeight + 7;
		if (iconStyle == 1 || iconStyle == 3) {
            // Scans from the end, so the highest-indexed true flag becomes the focus (type 3) or
            // the radio choice (type 1). The return ends only this constructor, so callers
            // chaining through this(...) still set their details.
            for (int i = selected.length - 1; i >= 0; --i) {
                if(selected[i]) {
                    if(iconStyle == 3) {
                        focusIndex = i;
                        return;
                    } else {
                        lastSelected = i;
                        return;
                    }
                }
            }
        }
	}
    
    public ChoiceList(String title, String[] items, String[] details, boolean[] selected, int identifier, int iconStyle) {
        this(title, items, selected, identifier, iconStyle);
        this.details = details;
        hasDetails = true;
    }    
    
	// a list with a detail (such as a size) beside each item, none selected
	public ChoiceList(String title, String[] items, String[] details, int iconStyle, int identifier) {
		// All flags start false; identifier and iconStyle are passed in the order the main
		// constructor expects.
		this(title, items, new boolean[items.length], identifier, iconStyle);
		this.details = details;
		hasDetails = true;
	}

	public ChoiceList(String[] items, boolean[] selected, int identifier, int iconStyle) {
		this(null, items, selected, identifier, iconStyle);
	}
	
	public final void paintSeparator(Graphics g, int x, int y, int maxWidth) {
        int twx = 0;
        Image buffer = null;
        Graphics bufferGraphics = null;
        Image img = null;
        if(type == 1 || type == 2)
            img = ImageLoader.load(type == 1 ? "radiobutton_onoff.png" : "checkbox_onoff.png");
        g.setColor(0xeefefe);
        g.fillRoundRect(x, y, getWidth(), getPadding(), 6, 6);
        if (img != null) {
            // The icon image holds the off and on states side by side, so the buffer is half its
            // width and shows one state at a time.
            buffer = Image.createImage(img.getWidth() / 2, img.getHeight());
            bufferGraphics = buffer.getGraphics();
            bufferGraphics.setColor(focusable ? 0xffffff : 0xdfdfdf);
            bufferGraphics.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
            twx = buffer.getWidth();
        }
        y += 4;
		g.setColor(state);
		g.setFont(font);
		if (title != null) {
			int titleX = UiUtils.identity(x + 5);
			g.drawString(UiUtils.ellipsize(title + ":", width - titleX - 6, font), titleX, y, Graphics.TOP | Graphics.LEFT);
			y += rowHeight;
		}
        for (int i = 0; i < items.length; i++) {
            // The focused row gets a filled highlight, and its text is drawn in white.
            if(i == focusIndex) {
                g.setColor(0x006699);
                g.fillRect(x + 4, y - 1, width - 6, rowHeight + 1);
                g.setColor(0xffffff);
            } else {
                g.setColor(state);
            }
			if (img != null) {
				// Drawing the image shifted left by half its width puts the "on" half in the
				// buffer. The buffer is then drawn and refilled with the background so the next
				// row starts blank.
				bufferGraphics.drawImage(img, selected2[i] ? -img.getWidth()/2 : 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(buffer, UiUtils.identity(x + 6), y + ((rowHeight - buffer.getHeight()) / 2), Graphics.TOP | Graphics.LEFT);
				bufferGraphics.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
			}
            int dx =  UiUtils.identity((4 + 6 + twx + x));
            int dw = getWidth() - 12 - twx;
            drawItem(g, i, dx, y + ((rowHeight - font.getHeight()) / 2), Graphics.TOP | Graphics.LEFT, dw);
			y += rowHeight;
		}
	}
    
    /**
     * With details, the item name takes the width left after the detail text and is shortened if
     * it does not fit; the detail is drawn just after that width.
     */
    public void drawItem(Graphics g, int i, int x, int y, int style, int width) {
        String size;
        if(hasDetails) {
            size = " " + details[i];
            int sWidth = width - (font.stringWidth(size) + 2);
            int itemSize = font.stringWidth(items[i]);
            String item = items[i];
            if(itemSize > sWidth) {
                item = truncateText(items[i], sWidth);
            }
            g.drawString(item, x, y, style);
            g.drawString(size, x + sWidth, y, style);
        } else {
            g.drawString(UiUtils.ellipsize(items[i], this.width - x - 6, g.getFont()), x, y, style);
        }        
    }
    
    /**
     * Shortens text with dots until it fits the width and keeps any extension after a dot at index
     * 2 or later. Example: "report.txt" first becomes "repo...txt"; if that is too wide, the next
     * pass gives "rep...txt", with the extension copied back after each step.
     */
    private static String truncateText(String text, int width) {
        int dot = text.lastIndexOf('.');
        char[] chars = text.toCharArray();
        if(dot < 2) {
            int i = chars.length; 
            chars[i - 1] = '.';
            chars[i - 2] = '.';
            while(font.charsWidth(chars, 0, i) > width) {
                chars[--i - 1] = '.';
                chars[i - 2] = '.';
            }        
            return new String(chars, 0, i);
        } else {
            char[] ext = new char[text.length() - dot];            
            System.arraycopy(chars, dot, ext, 0, ext.length);            
            chars[dot - 1] = '.';
            chars[dot - 2] = '.';
            int i = dot;
            while(font.charsWidth(chars, 0, i + ext.length) > width) {
                chars[--i - 1] = '.';
                chars[i - 2] = '.';
                System.arraycopy(ext, 0, chars, i, ext.length);         
            }
            return new String(chars, 0, i + ext.length);            
        }
    }
	
	/**
	 * Draws the focus frame, a rectangle plus a rounded rectangle, from the given y downward, then
	 * restores the caller's colour.
	 */
	public final void paintContent(Graphics g, int bottom) {
		int c = g.getColor();
		g.setColor(0x006699);
		g.drawRect(4, bottom + 2, getWidth() - 8 + 1, getPadding() - 5);
		g.drawRoundRect(3, bottom + 1, getWidth() - 8 + 3, getPadding() - 3, 6, 6);
		g.setColor(c);
	}
	
	/**
	 * Area covered by the rows alone, below any title; it is null until the item has a position (x
	 * and y not -1).
	 */
	public final Rectangle getSubMenu() {
		int offset = title == null ? 4 : rowHeight + 4;
		if (x != -1 && y != -1)
			return new Rectangle(x + 4, y + offset, getWidth() - 8 + 1, getPadding() - offset - 4);
		else
			return null;
	}
	
	/**
	 * FIRE replaces the radio choice or toggles a check box; type 3 ignores it. UP and DOWN at the
	 * list ends return false before the listener is called; every other key reaches the listener,
	 * handled or not.
	 */
	public final boolean handleKeyPressed(int keyCode) {
        boolean handled = false;
        if(keyCode == Canvas.FIRE) {
            if(type == 1) {
                if(lastSelected >= 0) {
                    selected2[lastSelected] = false;
                } 
                lastSelected = focusIndex;
                selected2[lastSelected] = true;
                handled = true;
            } else if(type != 3) {
                selected2[focusIndex] = !selected2[focusIndex];
                handled = true;
            }
        } else if(keyCode == Canvas.DOWN) {
            if(focusIndex >= items.length - 1) return false;
            focusIndex++;
            handled = true;
        } else if(keyCode == Canvas.UP) {
            if(focusIndex <= 0) return false;
            focusIndex--;
            handled = true;
        }
        if(super.listener != null) super.listener.handle(screen, this, keyCode);
		return handled;
	}
	
	public final boolean[] getSelected() {
		return selected2;
	}
    
    /**
     * Returns null rather than an empty array when nothing is selected.
     */
    public final String[] getSelectedItems() {
        Vector v = new Vector(items.length);
        int len = 0;
        for (int i = 0; i < selected2.length; i++) {
            if (selected2[i]) v.addElement(items[i]);
		}
        if((len = v.size()) < 1) return null;
        String [] strings = new String[len];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = (String) v.elementAt(i);
		}	
        return strings;
    }
	
	/**
	 * The answer depends on the mode: radio gives lastSelected, type 3 gives the focused row, and
	 * check boxes give the first checked flag.
	 */
	public final int getSelectedIndex() {
        if(type == 1) {
            if(lastSelected < 0) return -1;
            return lastSelected;
        } else if(type == 3) {
            return focusIndex;
        }
		for (int i = 0; i < selected2.length; i++) {
            if (selected2[i]) return i;
		}	
		return -1;
	}
	
	/**
	 * Unlike getSelectedItems, returns an empty array when nothing is selected.
	 */
	public final int[] getSelectedIndices() {
		Vector indices = new Vector();
		for (int i = 0; i < selected2.length; i++) {
			if (selected2[i]) indices.addElement(new Integer(i));
		}	
		int[] indices2 = new int[indices.size()];
		for (int i = 0; i < indices2.length; i++)
			indices2[i] = ((Integer) indices.elementAt(i)).intValue();
		return indices2;
	}
	
	/**
	 * Radio mode first clears the old choice's flag, and type 3 moves the focus to id. A negative
	 * id records no choice; any other id is flagged and stored as lastSelected in every mode.
	 */
	public final void setSelectedIndex(int id) {
        if(type == 1 && lastSelected >= 0) {
            selected2[lastSelected] = false;
        } else if(type == 3 && id < items.length) {
            focusIndex = id;
        }
        if(id < 0) {
            if(id < items.length) {
                focusIndex = id;    
            }
            lastSelected = -1;
        } else {
            lastSelected = id;
            selected2[id] = true;
        }
	}
    
    public final int getFocusIndex() {
        return focusIndex;
    }
    
    public final void setFocusIndex(int i) {
        focusIndex = i;
    }
    
    /**
     * focusIndex must be a valid row index here.
     */
    public final String getFocusedItem() {
        return items[focusIndex];
    }
    
	public final String getSelectedItem() {
        int id;
        if((id = getSelectedIndex()) == -1) return null;
        return items[id];
	}
	
	/**
	 * True when span A lies entirely inside span B on the vertical axis; for example, top 10 and
	 * height 5 lies inside top 0 and height 20.
	 */
	private static boolean isWithin(int topA, int heightA, int topB, int heightB) {
		if ((topA >= topB) && (topA + heightA <= topB + heightB)) return true;
		else return false;
	}
	
	/**
	 * Picks a vertical scroll position. If the whole list fits in size, mid or top is kept when
	 * the list is fully visible there, or else the list's end is brought into view. Otherwise the
	 * focused row must stay visible. For example, bottom 100 with a title, 16-pixel rows and focus
	 * 2 puts the row at 152. The last row aligns the list end, the first row aligns bottom, and a
	 * middle row puts its lower edge at the view's bottom. 0 is returned when no rule applies.
	 */
	public final int clampX(int top, int mid, int bottom, int size) {
        int compare = 0;
        if(size >= padding) {
            if(isWithin(bottom, padding, mid, size)) return mid;
            if(isWithin(bottom, padding, top, size)) return top;
            if((compare = size - padding) >= 4) {
                compare -= 4;
            }
            if(bottom > compare) {
                return bottom - compare;
            }
        } else {
            int offset = (title != null ? rowHeight : 0);
            int sum = bottom + 4 + offset + (focusIndex * rowHeight);
            if(isWithin(sum, rowHeight, top, size)) {
                return top;
            } else if(isWithin(sum, rowHeight, mid, size) && mid + size <= bottom + padding + 4) {
                return mid;
            }
            if(focusIndex == items.length - 1) {
                return bottom + padding + 4 - size;
            }
            if(focusIndex == 0) {
                return bottom;
            }
            int dif;
            if((dif = sum + rowHeight - size) > 0) {
                return dif;
            }
        }
        return 0;
	}
	
	/**
	 * Maps a y coordinate to a row: with rows starting at 120 and 16-pixel rows, y 155 gives row
	 * 2. Tapping the focused row acts as FIRE. Any other row is reached by setting the focus next
	 * to it and replaying UP or DOWN, so the listener sees the move.
	 */
	public final void onKeyEvent(int type) {
		Rectangle r = getSubMenu();
        int d = r.top;
        int index = (type - d) / rowHeight;
        if(index == focusIndex) {
            handleKeyPressed(Canvas.FIRE);
        } else {
            if(focusIndex < index) {
                focusIndex = index - 1;
                handleKeyPressed(Canvas.DOWN);
            } else {
                focusIndex = index + 1;
                handleKeyPressed(Canvas.UP);
            }
        }
	}
	
    /**
     * Type 3 keeps an existing focus; otherwise gaining focus goes to the first row and losing it
     * clears the focus to -1.
     */
    protected final void onFocusChanged(boolean focused) {
        if(type == 3 && focusIndex >= 0) return;
        focusIndex = focused && items.length > 0 ? 0 : -1;
    }

    public final void setWidth(int width) {
        this.width = width;
    }
}
