package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.io.ByteArrayInputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * <p>
 *  Various UI utility functions and variables.
 */
final public class UiUtils implements Attachable {

    /**
     * 1, or 0 in a debug or emulator build.
     */
    public static int notifyMode = Config.emulator || Config.debugBuild ? 0 : 1;
    
    /**
     * Standard MIDI file: a single track named "untitled" with time signature,
     * key signature, tempo and a few note events.
     */
    /** Closes a notification's player when it has played or failed */
    static final PlayerListener closeAtEnd = new PlayerListener() {
        public void playerUpdate(final Player p, final String event, final Object data) {
            if (PlayerListener.END_OF_MEDIA.equals(event) || PlayerListener.ERROR.equals(event)) {
                p.close();
            }
        }
    };

    private static final byte[] midiMelodyData = {
            0x4D, 0x54, 0x68, 0x64, 0x00, 0x00, 0x00, 0x06, 0x00, 0x00, 0x00, 0x01, 0x00, 0x78,
            0x4D, 0x54, 0x72, 0x6B, 0x00, 0x00, 0x00, 0x38, 0x00, (byte) 0xFF, 0x03, 0x08, 0x75, 0x6e, 0x74,
            0x69, 0x74, 0x6C, 0x65, 0x64, 0x00, (byte) 0xFF, 0x58, 0x04, 0x04, 0x02, 0x18, 0x08, 0x00, (byte) 0xFF, 0x59,
            0x02, 0x00, 0x00, 0x00, (byte) 0xFF, 0x51, 0x03, 0x09, 0x27, (byte) 0xC0, 0x00, (byte) 0x90,
            0x50, 0x64, 0x5A, 0x50, 0x00, 0x00, 0x5A, 0x64, 0x3C, 0x64, 0x64, 0x1E, 0x5A, 0x00,
            0x3C, 0x64, 0x00, 0x00, (byte) 0xFF, 0x2F, 0x00
    };

    private static UiUtils instance;

    /**
     * Draw a scroll bar at the right side for vertical scrolling content.
     * @param g
     * @param totalRows total item count
     * @param visibleRow visible row count
     * @param firstRow first visible row
     * @param vPadding y position of the scroll bar's top
     * @param vHeight overal scroll area height
     */
    static public void drawScrollBar(Graphics g, int totalRows, int visibleRow, int firstRow, int vPadding, int vHeight) {

        int barHeight = vHeight;
        int barTopPos = 0;
        if (totalRows > visibleRow) {
            barHeight = (vHeight * visibleRow) / totalRows;
            if (barHeight < 7) {
                barHeight = 7;
            }
            barTopPos = ((vHeight - barHeight) * firstRow) / (totalRows - visibleRow);
        }

        int clipRight = g.getClipWidth() - 5;
        g.setColor(0x9999FF);
        g.drawLine(clipRight, vPadding, clipRight, vHeight + vPadding);
        g.setColor(0x1177AA);
        int arc = barHeight / 2;
        if (arc >= 4) {
            arc = 4;
        }
        g.fillRoundRect(clipRight + 1, vPadding + barTopPos, 4, barHeight, 4, arc);
    }


    /**
     * Draw a scroll bar at the right side of the screen.<P>
     *
     * This method is intented to be used as an 'overlay' on top of
     * an existing list of items.
     * @param g Graphics used for drawing.
     * @param totalRows number of items in the list.
     * @param rowOnScreen number of visible rows on each screen.
     * @param rowCurrent index of the current (first visible) item.
     * @param vPadding y position of the scroll bar's top.
     * @param vHeight total height of the scroll bar.
     * @param screenWidth total width of  the screen.
     */
    public static void drawScrollBarRight(Graphics g, int totalRows, int rowOnScreen, int rowCurrent, int vPadding, int vHeight, int screenWidth) {

        int barHeight = vHeight;
        int barTopPos = 0;
        if (totalRows > rowOnScreen) {
            barHeight = (vHeight * rowOnScreen) / totalRows;
            barTopPos = (vHeight * rowCurrent) / totalRows;
        }
        if (barHeight < 7) barHeight = 7;

        // draw scroll bar
        g.setColor(0x9999FF);
        g.drawLine(screenWidth - 5 - 1, vPadding, screenWidth - 5 - 1, vHeight + vPadding);
        g.setColor(0x1177AA);
        g.fillRoundRect(screenWidth - 5, vPadding + barTopPos, 5, barHeight, 5, 5);
    }

    /**
     * Draw horizontal scroll bar at the bottom of the screen.<P>
     * Note that like drawScrollBarRight() this is meant to be used
     * as an 'overlay'.
     * @param g graphics used for drawing.
     * @param totalCols number of item columns.
     * @param colOnScreen number of column on each screen.
     * @param topCol index of the first item column.
     * @param hPadding not used.
     * @param hWidth total width of the horizontal scroll bar.
     * @param screenHeight total height of the screen.
     */
    public static void drawHorizontalScrollBar(Graphics g, int totalCols, int colOnScreen, int topCol, int hPadding, int hWidth, int screenHeight) {

        int barWidth = hWidth;
        int barLeftPos = 0;
        if (totalCols > colOnScreen) {
            barWidth = (barWidth * colOnScreen) / totalCols;
            barLeftPos = (hWidth * topCol) / totalCols;
        }

        g.setColor(0x9999FF);
        g.drawLine(0, screenHeight - 5 - 1, hWidth, screenHeight - 5 - 1);

        g.setColor(0x1177AA);
        g.fillRect(barLeftPos, screenHeight - 5, barWidth, 5);
    }

    /**
     * Identity function.
     */
    public static int identity(final int value) {
        return value;
    }

    /**
     * Calculate the position of text centered in a drawing window.
     * @param clipX start of the drawing window (from the left).
     * @param maxWidth drawing space (window) width.
     * @param textWidth actual text width.
     * @param leftGap smallest position to return.
     * @return the centered position, or leftGap if that is larger.
     */
    public static int clampCentered(final int clipX, final int maxWidth, final int textWidth, final int leftGap) {
        final int i = clipX + ((maxWidth - textWidth) >> 1);
        return i < leftGap ? leftGap : i;
    }

    /**
     * Assign a new free slot in the Account to be used for later (for example Menu Item index)
     * quick recognition of the account being edited or viewed.
     * @param accounts full list of accounts (the set that we're working with).
     * @param item account that we're trying to populate the index field for.
     */
    public static void assignFreeSlot(final ObjectList2 accounts, final Account item) {
        final int max = 3;
        byte used = 0;

        for (byte loop = 0; loop < accounts.size(); loop++) {
            final Account current = (Account) accounts.get(loop);

            if ((current != null) && (current.lastError != 0)) {
                used |= 1 << (current.lastError - 1); // '1' is the first possible value
            }
        }

        for (byte loop = 1; loop <= max; loop++) {
            if ((used & 1) == 0) {
                item.lastError = loop;
                break;
            }
            used >>= 1;
        }
    }

    /**
     * Draw a registration status badge: 1 red, 2 green, 3 blue,
     * anything else dark yellow.
     * @param g Graphics object being used for rendering.
     * @param status registration status to display.
     * @param x left of the badge.
     * @param y top of the badge.
     */
    public static void drawStatusBadge(final Graphics g, final int status, final int x, final int y) {
        int color;

        switch (status) {
            case 1:
                color = 0xFF4444;
                break;
            case 2:
                color = 0x44FF44;
                break;
            case 3:
                color = 0x6666FF;
                break;
            default:
                color = 0xAA9911;
        }

        final int oldColor = g.getColor();
        g.setColor(color);
        g.fillRect(x + 1, y + 2, 14, 10);
        g.setColor(oldColor);
    }

    public static Image getBrandImage() {
        return ImageLoader.load("brand", Strings.imagePath, false);
    }

    public static Image loadImage(final String file) {
        return ImageLoader.load(file, Strings.imagePath, false);
    }

    /**
     * Format a URL from the given key and the product data, then open it with the platform.
     * @param codeKey
     */
    public static void showFormattedMessage(final String codeKey) {

        final String errorText =
                StringUtils.format(Strings.formatPattern, new String[]{codeKey, Strings.productName, Locales.getNativeLocale(),
                        Config.vendorName, Config.versionName});

        if (instance == null) {
            instance = new UiUtils();
        }

        openPlatformUrl(errorText, instance);
    }

    public final void onDialogCommand(final Command cmd, final InfoDialog dialog) {

        if (cmd == dialog.primaryCommand) {
            CoreClient.shutDown(false, false);
        } else {
            CommandCanvas.removeDialog(dialog);
        }
    }

    /**
     * Dial the phone number.
     * @param rcvgPhoneNo to call
     */
    public static void dialNumber(final String rcvgPhoneNo) {

        // Suppress the soft keys while the platform handles the call
        CommandCanvas.suppressSoftKeys = true;

        final Displayable disp = Z7Socrates.getCurrentDisplayable();

        // Repaint now, before the platform takes over the screen
        if (disp instanceof CommandCanvas) {
            final CommandCanvas cmdCanvas = (CommandCanvas) disp;
            cmdCanvas.repaint();
            cmdCanvas.serviceRepaints();
        }

        try {
            ((MIDlet) Z7Socrates.instance).platformRequest("tel:" + NumberFormatter.format(rcvgPhoneNo));
        } catch (final ConnectionNotFoundException cnf) {
            CommandCanvas.suppressSoftKeys = false;
            if (!Config.debugBuild) {
                CommandCanvas.showDialog(new StringBuffer().append(Strings.appTitle).append(" ").append(rcvgPhoneNo).toString(), 4096, null);
            }
        }

        // Now request resume of the J2ME app
        ((MIDlet) Z7Socrates.instance).resumeRequest();

        CommandCanvas.suppressSoftKeys = false;

        if (disp instanceof CommandCanvas) {
            final CommandCanvas cmdCanvas = (CommandCanvas) disp;
            cmdCanvas.repaint();
        }
    }

    /**
     * Open the URL made from the given key and the product data (showFormattedMessage).
     * @param codeKey key of the page, such as "help"
     */
    public static void openPlatformUrl(final String codeKey) {
        showFormattedMessage(codeKey);
    }

    /**
     * Open a URL through the MIDlet's platformRequest().
     * @param url URL to handle
     * @param ma listener for the dialog shown on success
     */
    public static boolean openPlatformUrl(final String url, final Attachable ma) {

        boolean ok = false;

        try {
            ok = (((MIDlet) (Z7Socrates.instance)).platformRequest(url));

            if (ok) {
                CommandCanvas.showDialog(Strings.platformRequestMessage, 64, ma);
            }
        } catch (final ConnectionNotFoundException cnf) {
            if (!Config.debugBuild) {
                CommandCanvas.showDialog(new StringBuffer().append(Strings.appTitle).append(" ").append(url).toString(), 4096, null);
            }
            ok = false;
        }

        return ok;
    }

    /**
     * Cut-off the String if does not fit the field.
     * Put "..." at the end of the String if it was really cut off
     * @param text to deal with
     * @param maxWidth to fit
     * @param font to render with width/size
     * @return the new shortened text.
     */
    public static String ellipsize(final String text, final int maxWidth, final Font font) {

        final String lineText = text.trim();
        final int width = font.stringWidth(lineText);

        if ((width <= maxWidth) || (maxWidth <= 0)) {
            return lineText;
        } else {
            int cutOf = maxWidth / 2;

            if (cutOf > (lineText.length() - 2)) {
                cutOf = lineText.length() - 2;
            }

            if (cutOf > 0) {
                // Add "..." at the end and drop characters until it fits
                final StringBuffer buf = new StringBuffer(lineText.substring(0, cutOf));
                buf.append("...");

                for (int i = cutOf - 1; i >= 0; i--) {
                    final String possible = buf.toString();

                    if (font.stringWidth(possible) < maxWidth) {
                        return possible;
                    }

                    buf.deleteCharAt(i);
                }
            }

            return "" + lineText.charAt(0) + "..";
        }
    }

    /**
     * Format the minute of day to "HH:mm"
     * @param min minute of day
     * @return the String
     */
    public static String formatMinutesOfDay(int min) {
        final int DAY = (24 * 60);

        if (min >= DAY) {
            min = min % DAY;
        } else if (min < 0) {
            min = min % DAY + DAY;
        }

        final int hour = min / 60;

        min = min % 60;

        return (hour < 10 ? "0" : "") + hour + ":" + (min < 10 ? "0" : "") + min;
    }

    /**
     * Start a SoundPlayer for the given account.
     */
    public static void showMessageDialog(final Account msg) {

        final SoundPlayer dlg;

        DateUtil.startThread(dlg = new SoundPlayer(msg));
    }

    /**
     * Alert by vibrate or a vibrating melody.
     * @param duration not used; the vibration lasts 1000 ms
     * @param cyclic whether to play the vibrating melody when not online
     */
    public static void alertVibrateOrTone(final int duration, final boolean cyclic) {

        if (!CoreClient.getInstance().isOnline()) {
            if (cyclic) {
                final ByteArrayInputStream input = new ByteArrayInputStream("BEGIN:IMELODY\nVERSION:1.2\nFORMAT:CLASS1.0\nBEAT:400\nSTYLE:S1\nVOLUME:V7\nMELODY:vibeonr1r1r1vibeoff\nEND:IMELODY".getBytes());
                Player audioPlayer = null;

                try {
                    audioPlayer = Manager.createPlayer(input, "audio/iMelody");
                    audioPlayer.addPlayerListener(closeAtEnd);
                    audioPlayer.start();
                } catch (final Exception e) {
                    if (audioPlayer != null) {
                        audioPlayer.close();
                    }
                    Log.error("Background vibrate failed!");
                }
            }
        } else {
            Display.getDisplay(Z7Socrates.instance).vibrate(1000);
        }
    }

    static byte[] getMelodyBytes() {
        return midiMelodyData;
    }
}
