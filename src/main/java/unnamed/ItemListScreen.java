/*
 * Shows the Log's entries as a scrollable list through one shared screen that show creates on
 * first use and registers as a Log listener. show remembers the screen to return to, sets the
 * commands, sizes visibleRows from the content height and starts at the newest entries.
 * paintContent draws from firstIndex, shifted by scrollX, while holding the Log lock; arrow keys
 * move firstIndex and scrollX within the bounds measured by refreshScreen.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ItemListScreen extends CommandCanvas implements CommandListener {
    private static final Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static final int fontHeight = font.getHeight();
    private static ItemListScreen instance;

    private int maxItemWidth = getWidth();
    private int firstIndex = 0;
    private int scrollX = 0;
    private Displayable previousScreen;
    private int visibleRows = 5;

    protected ItemListScreen() {
        Log.instance.addListener(this);
    }

    protected final void paintContent(Graphics g) {
        // set font
        g.setFont(font);

        int leftPadding = 2;
        int topPadding = 2;

        g.setColor(255, 255, 255); // white
        g.fillRect(0, 0, getWidth(), getContentHeight());

        g.setColor(0);

        int rowY = topPadding;
        int i = this.firstIndex;
        int x = leftPadding + this.scrollX;
        int n;
        // The count and the entries are read under one lock so they match while drawing.
        synchronized (Log.instance.getLock()) {
            n = Log.instance.size();

            int row = 0;
            while (i < n) {
                // rowY advances before each draw, so the first entry sits one font height below
                // the top padding; the row check follows the draw, so up to visibleRows + 1
                // entries appear.
                g.drawString(Log.instance.getEntry(i++), x, rowY += fontHeight, g.TOP | g.LEFT);
                if (row >= this.visibleRows) {
                    break;
                }
                row++;
            }
        }

        // Vertical bar from the entry count and first row; horizontal bar from the widest entry
        // and the current offset.
        UiUtils.drawScrollBar(g, n, this.visibleRows, this.firstIndex, 0, getContentHeight());
        UiUtils.drawScrollBarRight(g, this.maxItemWidth, getWidth(), -scrollX, 0, getWidth(), getContentHeight());
    }

    /**
     * Invoked when a command action has been performed.
     * @param c the Command that was invoked
     * @param s the Displayable on which the command was invoked
     */
    public final void commandAction(Command c, Displayable s) {
        Log.info("command:" + c.getLabel());
        if (c == Commands.back) {
            Z7Socrates.setCurrentDisplayable(this.previousScreen);
        } else if (c == Commands.clear) {
            Log.instance.clear();
            // Back to the top, since firstIndex could point past the emptied log.
            this.firstIndex = 0;
            repaint();
        }
    }


    public static void show() {
        if (instance == null) {
            instance = new ItemListScreen();
        }

        Display display = Display.getDisplay(Z7Socrates.instance);
        instance.setTitle(Strings.viewLogLabel);
        instance.scrollX = 0;
        instance.previousScreen = display.getCurrent();
        instance.clearCommands();
        instance.addCommand(Commands.back);
        instance.addCommand(Commands.clear);
        instance.setCommandListener(instance);

        // Rows that fit: a 200-pixel area with a 12-pixel font gives 200 / 14 = 14.
        instance.visibleRows = instance.getContentHeight() / (fontHeight + 2);
        int rowOffset = Log.instance.size() - instance.visibleRows;
        // 30 entries and 14 rows give firstIndex 16; fewer entries than rows start at 0.
        instance.firstIndex = (rowOffset < 0) ? 0 : rowOffset;

        // maxItemWidth is measured only here, so entries added later do not widen the horizontal
        // range until show runs again.
        instance.refreshScreen();

        Z7Socrates.setCurrentDisplayable(instance);
    }

    private void refreshScreen() {
        // Never narrower than the screen, so short entries allow no horizontal scrolling.
        this.maxItemWidth = getWidth();

        synchronized (Log.instance.getLock()) {
            for (int i = Log.instance.size() - 1; i >= 0; --i) {
                int n = font.stringWidth(Log.instance.getEntry(i));
                if (this.maxItemWidth < n) {
                    this.maxItemWidth = n;
                }
            }
        }
    }

    public final boolean handleKey(int code) {
        // handle scrolling
        if ((getGameAction(code) == DOWN) && (this.firstIndex + this.visibleRows < Log.instance.size())) {
            ++this.firstIndex;
            return true;
        } else if ((getGameAction(code) == UP) && (this.firstIndex > 0)) {
            --this.firstIndex;
            return true;
        } else if ((getGameAction(code) == LEFT) && (this.scrollX < 0)) {
            this.scrollX += 10;
            return true;
        } else if ((getGameAction(code) == RIGHT) && (-this.scrollX + getWidth() < this.maxItemWidth)) {
            this.scrollX -= 10;
            return true;
        } else {
            // refresh
            repaint();
            return false;
        }
    }

    public final void nextMenuItem() {
        this.firstIndex = 0;
    }

    public final void onDataChanged(Log provider) {
        // scroll down by one row when more entries are available
        if (this.firstIndex + this.visibleRows < provider.size()) {
            ++this.firstIndex;
        }

        Display current = Display.getDisplay(Z7Socrates.instance);
        if ((current != null) && (current.getCurrent() == this)) {
            repaint();
        }
    }
}
