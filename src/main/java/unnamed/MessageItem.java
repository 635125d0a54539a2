/*
 * Shows a read-only message as a form item, with an optional prefix line and optional left and
 * right icons. The constructors and update wrap the prefix and text into lines and derive the item
 * height (padding) from the line count. paintSeparator fills the background and draws the icons
 * and lines, and paintContent draws the frame. Key code 8 goes to an attached handler, and
 * attaching one makes the item focusable.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// 메시지 표시 아이템
public final class MessageItem extends FormItem {
    private TextLayout layout;
    private String[] lines;
    /**
     * Low 16 bits select the icon and the bits above select a status badge; -1 means no icon.
     */
    private int icon = -1;
    private int rightIcon = -1;
    public String prefix; // 메시지 앞에 붙는 텍스트

    public MessageItem(int i, String prefix, String msg, int icon) {
        this(i, prefix, msg, icon, CommandCanvas.plainFont);

    }

    public MessageItem(int i, String prefix, String msg, int icon, Font font) {
        super(i);
        this.label = msg;
        this.prefix = prefix;
        this.focusable = false;
        this.icon = icon;
        this.font = font;
        // Runs last because wrapping needs the font, label and prefix set above.
        update();
    }

    public final void setRightIcon(int ri) {
        this.rightIcon = ri;
        layout = new TextLayout((prefix != null ? prefix + "\n" : "") + label, font);
        // Keeps 16 px free for the right icon, not the left one.
        layout.setMaxWidth(width - 6 - (rightIcon != -1 ? 16 : 0));
        int cnt = layout.getLineCount() - 1;
        lines = new String[cnt + 1];
        int j = 0;
        while (layout.hasNextLine()) {
            lines[j] = layout.nextLine();
            j++;
        }
        // The first line is covered by the base 6, so three lines at font height 12 give 6+24=30.
        padding = 6 + (cnt * font.getHeight());
    }

    public final void paintContent(Graphics g, int h) {
        int color = g.getColor();
        int w = getWidth();
        int szW = w - 8;
        int szH = getPadding() - 4;

        // 얘는 컨테이너 전체 테두리
        g.setColor(0x006699);
        g.drawRect(4, 4 + h - 2, szW + 1, szH + 2);
        g.drawRoundRect(3, 4 + h - 3, szW + 3, szH + 4, 6, 6);

        g.setColor(color);
    }

    public final void paintSeparator(Graphics g, int i, int y, int width) {

        // With a left icon the text starts at a fixed 26, not offset by i.
        int indent = icon != -1 ? 26 : 6 + i;
        g.setFont(font);

        // 배경
        g.setColor(0xeefefe);
        g.fillRect(i, y, getWidth(), getPadding());

        g.setColor(0);

        // 앞쪽 아이콘이 지정되어 있으면
        if (icon != -1) {
            int ix = UiUtils.identity(i + 5);
            int iy = 4 + y;
            if(icon >> 16 > 0) UiUtils.drawStatusBadge(g, icon >> 16, ix, iy);
            ImageLoader.drawIcon(g, (short) icon, ix, iy);
        }

        // 뒤쪽 아이콘이 있으면, 뒤쪽에 그려줌.
        if (rightIcon != -1) {
            ImageLoader.drawIcon(g, rightIcon, UiUtils.identity(i + getWidth() - 8 - 16), 4 + y);
        }

        // 폰트 높이만큼씩 내려가면서 그리고
        int ti = UiUtils.identity(indent);
        int ly = 4 + y;
        for (int li = 0; li < lines.length; li++) {
            // Anchor 20 is Graphics.TOP|Graphics.LEFT.
            g.drawString( lines[li], ti, ly, 20);
            ly += font.getHeight();
        }

    }

    public final Rectangle getSubMenu() {
        Rectangle r = null;
        // Returns null until the item has a position on both axes.
        if (x != -1 && y != -1) {
            int m = 4;
            int szX = m + x;
            int szY = 4 + y - (m >> 1);
            int szW = getWidth() - (m << 1);
            int szH = getPadding() - m;
            // For x=0, y=10, width 100, padding 30 this gives (4, 12, 93, 28).
            r = new Rectangle(szX, szY, szW + 1, szH + (m >> 1));
        }
        return r;
    }

    public final boolean handleKeyPressed(int keyCode) {
        // Only key 8 reaches the handler; any other key, or no handler, falls back to the base
        // class.
        if (keyCode == 8 && listener != null) {
            listener.handle(screen, this, keyCode);
            return true;
        }
        return super.handleKeyPressed(keyCode);
    }

    public final void onKeyEvent(int keyCode) {
        // Any key code is treated as key 8.
        handleKeyPressed(8);
    }

    public final void setListener(ActionHandler LS) {

        setFocusable(LS != null);
        super.setListener(LS);
    }

    public final void update() {
        layout = new TextLayout((prefix != null ? prefix + "\n" : "") + label, font);
        layout.setMaxWidth(width - 6 - (icon != -1 ? 16 : 0));
        int cnt = layout.getLineCount() - 1;
        lines = new String[cnt + 1];
        int j = 0;
        while (layout.hasNextLine()) {
            lines[j] = layout.nextLine();
            j++;
        }
        padding = 6 + (cnt * font.getHeight());

    }
}
