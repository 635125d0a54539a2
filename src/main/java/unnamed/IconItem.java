/*
 * List entry that draws the inherited row shifted 15 pixels right; when the owning list is in mode
 * 1, it puts an icon from the matching result map into that gap.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class IconItem extends ChoiceList {
    private final ItemList owner;

    IconItem(ItemList owner, String title, String[] items, boolean[] selected, int rowHeight, int mode) {
        super(title, items, selected, rowHeight, mode);
        this.owner = owner;
    }

    public final void drawItem(Graphics g, int i, int x, int y, int w, int h) {
        super.drawItem(g, i, x + 15, y, w, h);
        if (this.owner.results.size() > i && this.owner.mode == 1) {
            Object icon;
            // The icon is an Integer stored under key 8721; rows with no result, or with any other
            // value, get no icon. It is drawn 4 pixels left of x and raised by half the row's
            // spare height above the font.
            if ((icon = ((IntObjectMap) this.owner.results.get(i)).get2(8721)) != null && icon instanceof Integer) {
                ImageLoader.drawIcon(g, ((Integer) icon).intValue(), x - 4, y - (this.rowHeight - CommandCanvas.plainFontHeight) / 2);
            }
        }
    }
}
