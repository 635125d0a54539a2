package unnamed;

import com.pelvitec.client.Z7Socrates;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

/**
 * This Canvas brings the given text box back onscreen once the canvas is
 * painted while not busy.
 * 
 */

final class TextBoxCloser
    extends CommandCanvas {
    private final Displayable target;

    TextBoxCloser(final Displayable target) {
        this.target = target;
    }

    /**
     * @see unnamed.CommandCanvas#handleKey(int)
     */
    protected final boolean handleKey(final int keyCode) {
        // Keys are never consumed.
        return false;
    }

    /**
     * @see unnamed.CommandCanvas#paintContent(javax.microedition.lcdui.Graphics)
     */
    protected final void paintContent(final Graphics g) {
        // The target is shown only once the canvas is not busy, and only when it is a TextBox; any
        // other target is never shown.
        if (!busy) {
            if (target instanceof TextBox) {
                Z7Socrates.setCurrentDisplayable(target);
            }
        }
    }
}
