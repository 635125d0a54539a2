package unnamed;

import com.pelvitec.client.Z7Socrates;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Message screen for displaying a received message.
 *
 */
final class MessageScreen extends TextViewer {


    private final CalendarManager owner;


    CalendarEvent session;

    /** Header lines painted above the message text. */
    String[]      lines;


    public MessageScreen(CalendarManager owner) {
        super(true);
        this.owner = owner;
        // Six header slots: scrollByKey shows slots 0 to 3 together, and slots 4 and 5 each on its
        // own.
        this.lines = new String[6];
    }

    /**
     * Set the text of the message box and scroll to its last line.
     *
     * @param text The received message to display
     */
    public final boolean setText(String text) {
        // allow user to scroll by buffer - 1 for continuity
        //
        this.scrollStep = visibleLines - 1;

        // scrollStep is already updated even when this returns false.
        if (!super.setTextInteractive(text, true)) {
            return false;
        }

        // Go to bottom of message
        //
        scrollPos = (scrollMax>0) ? scrollMax - 1 : 0;
        return true;
    }

    /*
      Paint the message screen.
    */
    protected final void paintContent(Graphics g) {

        // Set background to paper color
        //
        g.setColor(0xEEFEFE);
        g.fillRect(0, 0, canvasWidth, getContentHeight());

        int x        = UiUtils.identity(2);
        int y        = 2;


        scrollThumb = null;

        g.setColor(0);

        int rowHeight = font.getHeight() + 2;
        g.setFont(font);
        // Recomputed on every paint; setText derives scrollStep from the value left by the last
        // paint. For example, 200 pixels of content with a 16-pixel font gives 18-pixel rows and
        // 11 visible lines.
        visibleLines = getContentHeight()/rowHeight;

        // Paint the header lines while the scroll position is within the text
        //
        if (scrollPos < scrollMax) {
            int offsetY = g.getTranslateY();
            g.setColor(0xB4B4B4);
            g.fillRect(0, scrollPos*rowHeight, canvasWidth, rowHeight);
            g.setColor(0);

            for (int i=0; i<lines.length; i++ ) {
                // Null slots take no row, so the lines after them move up.
                if (lines[i]!= null) {
                    g.drawString(
                        UiUtils.ellipsize(lines[i], canvasWidth, g.getFont()),
                        x, y, Graphics.TOP | Graphics.LEFT);
                    y+=rowHeight;
                }
            }
            g.drawLine(0, y, canvasWidth, y);
            y++;

            scrollThumb = new Rectangle(0, offsetY, canvasWidth, scrollMax*rowHeight);
        }

        // Text starts 2 pixels below the separator, or 2 pixels from the top when no header was
        // painted.
        paintLines(g, y + 2, rowHeight, this.getContentHeight());
    }

    public final boolean scrollByKey(int key) {
        int keyAction = getGameAction(key);

        // FIRE picks by position. On the last line it shows slot 5, and on the line before it slot
        // 4 when set. Otherwise, unless scrollPos equals scrollMax, it shows slots 0 to 3 joined
        // by blank lines.
        if (keyAction==Canvas.FIRE) {
            // On the last line show the sixth header line, on the line before it the fifth one if set
            if (scrollPos==scrollMax-1) {
                CalendarManager.setLastDisplayable(owner, Z7Socrates.getCurrentDisplayable());
                String from = Strings.lastHeaderTitle;

                TextViewer.show(from, lines[5],
                                owner);

            } else if ((scrollPos==scrollMax-2) && (lines[4]!=null)) {
                CalendarManager.setLastDisplayable(owner, Z7Socrates.getCurrentDisplayable());
                String from = Strings.extraHeaderTitle;

                TextViewer.show(from, lines[4],
                                owner);
            } else
            if (scrollPos!=scrollMax) {
                // otherwise show the first four header lines
                //
                CalendarManager.setLastDisplayable(owner, Z7Socrates.getCurrentDisplayable());
                String subject = Strings.messageDetailTitle;
                StringBuffer msgBody = new StringBuffer();
                String fromAddress;

                for (int i = 0; i<4; i++) {
                    if (lines[i]!=null) {
                        msgBody.append(lines[i]);
                        // session must be set whenever slot 2 is non-null, since its sender is
                        // read here.
                        if ((i==2) && ((fromAddress = this.session.getSender().getAddress())!=null)) {
				                    // append the address if it is available
				                    //
                            msgBody.append(" <").append(fromAddress).append(">");
                        }
                        msgBody.append("\n\n");
                    }
                }

                TextViewer.show(subject, msgBody.toString(),
                                owner);
            }

            // FIRE is consumed here and never reaches super.scrollByKey.
            return false;
        } else if (keyAction==Canvas.RIGHT) {
            // LEFT and RIGHT act as previous and next message, then still scroll through
            // super.scrollByKey.
            owner.commandAction(Commands.kNextMessageCmd, this);
        } else if (keyAction==Canvas.LEFT) {
            owner.commandAction(Commands.kPreviousMessageCmd, this);
        }
        return super.scrollByKey(key);
    }

}
