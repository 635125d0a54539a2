/*
 * A form item that draws a title above a boxed value and, on key code 8, opens an editor for its
 * kind: a DurationPicker, a date-time Form, a TextViewer, a keypad or a TextBox. The kind is kept
 * in the inherited contentHeight field. Edits come back through commandAction or accept, which
 * store the text, lay it out again with setText, notify the listener with -1 and return to
 * parentScreen. setText rebuilds displayLayout and sets padding from the row counts, asking the
 * screen for a new layout when the height changes.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class EditableElement extends FormItem implements KeyValueListener, CommandListener {
    private String title;
    private int titleRows;
    private Displayable parentScreen;
    private boolean useVirtualKeypad;
    private String inputMode;
    public int maxLength = 20000;
    private TextLayout displayLayout;
    private TextLayout titleLayout;
    private Calendar calendar;
    private Date duration = new Date();
    private int flags;
    /**
     * Used as the cancel command on the date Form and the TextBox; commandAction leaves the value
     * unchanged for it.
     */
    private static final Command editCommand = new Command(Strings.backLabel, Command.BACK, 10);

    /**
     * The dataType becomes the element kind. layoutText returns the title's line count minus one,
     * and maxRows adds that to the requested value rows.
     */
    public EditableElement(int itemHeight, String title, String text, int maxRows, int flags, int dataType, boolean focusable) {
        super(itemHeight);
        super.contentHeight = dataType;
        this.flags = flags;
        super.focusable = focusable;
        this.titleRows = layoutText(title);
        super.maxRows = maxRows + this.titleRows;

        // Integer.MAX_VALUE has ten digits, so numeric entry is capped at nine.
        if ((flags & TextField.CONSTRAINT_MASK) == TextField.NUMERIC) {
            // numeric input: allow only as many digits as always fit into an int
            this.maxLength = String.valueOf(Integer.MAX_VALUE).length() - 1;
        }
        setText(text);
    }

    /**
     * Duration element: kind -2 with one value row, text from setMinutes.
     */
    public EditableElement(int elementHeight, String title, int initialMinutes, boolean focusable) {
        this(elementHeight, title, -2, 1, focusable);
        
        setMinutes(initialMinutes);
    }

    /**
     * Date element: kind -3 with two value rows, because setDate2 writes the time and the date on
     * separate lines.
     */
    public EditableElement(int elementHeight, String label, Date date, boolean focusable) {
        this(elementHeight, label, -3, 2, focusable);

        setDate2(date);
    }

    /**
     * Creates the Calendar only for kind -3; no text is set here, so the calling constructors
     * supply it through setMinutes or setDate2.
     */
    private EditableElement(int elementHeight, String label, int dataType, int maxRows, boolean focusable) {
        super(elementHeight);
        super.contentHeight = dataType;

        if (super.contentHeight == -3) {
            this.calendar = Calendar.getInstance(DateUtil.defaultZone());

        }
        this.title = label;
        super.focusable = focusable;
        this.titleRows = layoutText(this.title);
        super.maxRows = maxRows + this.titleRows;
    }

    public final void setUseVirtualKeypad(boolean useVirtualKeypad) {
        this.useVirtualKeypad = useVirtualKeypad;
    }

    /**
     * The parameter named canvasId is used as the left x coordinate. Draws the background, a value
     * box that is white when focusable and grey otherwise, then the title lines and the value
     * lines.
     */
    public final void paintSeparator(Graphics g, int canvasId, int y, int width) {
        g.setFont(CommandCanvas.plainFont);

        g.setColor(0xEEFEFE);
        g.fillRoundRect(canvasId, y, getWidth(), getContentHeight(), 6, 6);

        int lineHeight = super.font.getHeight();
        int titleHeight = lineHeight * this.titleRows;

        int elementX = canvasId + 4;
        int elementY = y + 4 + titleHeight + 1;
        int elementWidth = getWidth() - 4 - 4;
        int elementHeight = getContentHeight() - titleHeight - 4;
        g.setColor(this.focusable ? 0xffffff : 0xdfdfdf);
        g.fillRect(elementX, elementY, elementWidth, elementHeight);
        
        g.setColor(0);
        g.drawRect(elementX, elementY, elementWidth - 1, elementHeight - 2);

        this.titleLayout.reset();
        int x = UiUtils.identity(elementX);
        int rowY = y + 4;
        while (this.titleLayout.hasNext()) {
            g.drawString(this.titleLayout.nextLine(), x, rowY, Graphics.TOP | Graphics.LEFT);
            rowY += lineHeight;
        }

        this.displayLayout.reset();

        x = x + 2;
        // Rows to draw: lineCount minus one when the value fits in maxRows, otherwise the rows
        // left after the title; 3 laid-out lines with maxRows 4 draw 2 rows.
        int totalNumberOfRowsToDrawWorstCaseScenario = ((this.displayLayout.lineCount() <= super.maxRows) ? this.displayLayout.lineCount() - 1 : super.maxRows - this.titleRows);
        rowY = y + 4 + titleHeight + 1 + 2;

        int rowCount = 0;
        while ((rowCount < totalNumberOfRowsToDrawWorstCaseScenario) && (this.displayLayout.hasNext())) {
            String text = this.displayLayout.nextLine();
            // Password text becomes one asterisk per character, and such rows are never shortened.
            if ((this.flags & TextField.PASSWORD) == TextField.PASSWORD) {
                String temp = text;
                StringBuffer buffer = new StringBuffer();
                for (int j = 0; j < temp.length(); j++) {
                    buffer.append('*');
                }
                text = buffer.toString();
            } else if ((rowCount + 1 == totalNumberOfRowsToDrawWorstCaseScenario) && (this.displayLayout.hasNext())) {
                if ((this.displayLayout.nextLine().length() != 0) || (this.displayLayout.hasNext())) {
                    String temp = text.trim();
                    int length = temp.length();
                    int indexEnd = length > 5 ? length - 5 : length;
                    String buffer = temp.substring(0, indexEnd);
                    text = new StringBuffer().append(buffer).append("...").toString();
                }
            }

            g.drawString(text, x, rowY, Graphics.TOP | Graphics.LEFT);

            rowCount++;
            rowY += lineHeight;
        }
    }

    public final Rectangle getSubMenu() {
        Rectangle result = null;
        if (super.focusable) {
            // Null while x or y is still -1 and for unfocusable items; otherwise the value area,
            // placed one font height below the top.
            if ((super.x == -1) || (super.y == -1)) {
                result = null;
            } else {
                int midXEnteredText = super.x + 4;
                int midYEnteredTextUnderTitleBar = super.y + super.font.getHeight() + 4;
                result = new Rectangle(midXEnteredText, midYEnteredTextUnderTitleBar,
                                       getWidth() - 4 - 4 + 1, getContentHeight() - super.font.getHeight() - 4);
            }
        }
        return result;
    }

    /**
     * Outlines the value area with a rectangle plus a rounded one a pixel outside it, at a fixed x
     * of 4, then restores the colour.
     */
    public final void paintContent(Graphics g, int elementY) {
        int oldColor = g.getColor();

        g.setColor(0x6699);
        int itemHeight = super.font.getHeight() * this.titleRows;
        int elementDynamicTextAreaY = elementY + itemHeight + 4;
        int elementWidth = getWidth() - 4 - 4 + 1;
        int elementHeight = getContentHeight() - itemHeight - 4;
        g.drawRect(4, elementDynamicTextAreaY, elementWidth, elementHeight);
        g.drawRoundRect(4 - 1, elementDynamicTextAreaY - 1, elementWidth + 2, elementHeight + 2, 6, 6);

        g.setColor(oldColor);
    }

    public final String getLabel() {
        return this.title;
    }

    /**
     * Lays out the title 10 pixels narrower than the item and reserves padding for at least two
     * rows, so a one-line title returns 0 and gets heightForRows(2).
     */
    private int layoutText(String title) {
        this.title = title;
        titleLayout = new TextLayout(this.title, CommandCanvas.plainFont);
        titleLayout.setWidth(super.width - 4 - 4 - 2);

        int p = titleLayout.lineCount();
        if (p < 2) {
            p = 2;
        }
        super.padding = heightForRows(p);

        return titleLayout.lineCount() - 1;
    }

    public final int setText(String text) {
        Log.debug("EE setText with text:" + (((this.flags & TextField.PASSWORD) == TextField.PASSWORD) ? "***" : text));

        int oldHeight = getContentHeight();
        super.label = text;

        // Only the laid-out copy is cut to 400 characters; label keeps the full text.
        if (super.label.length() > 400) {
            // beyond maximum
            text = super.label.substring(0, 400);
        }
        
        this.displayLayout = new TextLayout(text, CommandCanvas.plainFont);
        this.displayLayout.setWidth(super.width - 4 - 4 - 2);
        // Value rows are lineCount minus one, at least one, added to the title rows and capped at
        // maxRows; a 2-line title and a 3-line value give 1 + 2 = 3 rows.
        int j2 = displayLayout.lineCount() - 1;
        if (j2 < 1) {
            j2 = 1;
        }
        int k2 = this.titleLayout.lineCount() - 1 + j2;
        if (k2 > super.maxRows) {
            k2 = super.maxRows;
        }
        super.padding = heightForRows(k2);

        // notify container's height changed
        if (super.screen != null) {
            // A new layout is requested only when the item is on a screen, already had a height,
            // and the new padding differs from it.
            if (oldHeight > 0) {
                Log.debug("EE notify container's height changed");
                if (super.padding != oldHeight) {
                    super.screen.layoutNodes();
                }
            }
        }

        return getContentHeight() - oldHeight;
    }

    private static final int heightForRows(int rows) {
        // Rows times font height plus 10 pixels of margin; two rows of a 12-pixel font give 34.
        return rows * CommandCanvas.plainFont.getHeight() + 4 + 4 + 2;
    }

    public final void setInputMode(String inputMode) {
        this.inputMode = inputMode;
    }

    public final void setFocusable(boolean value) {
        super.focusable = value;
    }

    public final void setMinutes(int minutes) {
        // The long literal makes the product long, so 90 minutes becomes 5400000 milliseconds.
        this.duration.setTime(minutes * 60 * 1000L);
        String text = UiUtils.formatMinutesOfDay(minutes);
        Log.info(new StringBuffer().append(minutes).append(" minutes is set to formatted time: ").append(text).toString());
        setText(text);
    }

    public final void setDate2(Date date) {
        // Needs the calendar, so it is for date elements only; the text is the time, a newline,
        // then the date with year, filling both value rows.
        this.calendar.setTime(date);
        DateFormatter f = DateFormatter.getInstance();
        date = this.calendar.getTime();
        setText(new StringBuffer().append(f.formatTime(date, false)).append("\n").append(f.formatDateTime(date)).toString());
    }

    public final boolean handleKeyPressed(int keyCode) {
        // parentScreen is updated only when a CommandCanvas is current; otherwise the one
        // remembered earlier is returned to when the editor closes.
        if (keyCode == 8) {
            if (Z7Socrates.getCurrentDisplayable() instanceof CommandCanvas) {
                this.parentScreen = Z7Socrates.getCurrentDisplayable();
            }

            // handle DurationPicker
            if (super.contentHeight == -2) {
                DurationPicker durationPicker = new DurationPicker(this, this.parentScreen);
                Z7Socrates.setCurrentDisplayable(durationPicker);
                return true;
            }
            // The date branch does not return here, so it goes on to the listener call and the
            // method reports false.
            if (super.contentHeight == -3) {
                DateField src = new DateField(this.title, DateField.DATE_TIME, DateUtil.defaultZone());
                src.setDate(this.calendar.getTime());
                Form form = new Form("");
                form.append(src);
                form.addCommand(Commands.ok);
                form.addCommand(editCommand);
                form.setCommandListener(this);
                Z7Socrates.setCurrentDisplayable(form);
            } else if (super.contentHeight == -5) {
                if (this.useVirtualKeypad) {
                    TextViewer vk = new TextViewer(true);
                    vk.setText(super.label, false);
                    vk.setTitle("");
                    vk.addCommand(Commands.ok);
                    vk.setCommandListener(this);
                    Z7Socrates.setCurrentDisplayable(vk);
                } else {
                    if (Config.useVirtualKeypad()) {
                        new KeypadListener(this, this.title, super.label, this.maxLength, this.flags);
                    } else {
                        TextBox box = new TextBox(this.title, super.label, this.maxLength, this.flags);
                        if (this.inputMode != null) {
                            Log.info(new StringBuffer().append("Setting input mode to ").append(this.inputMode).toString());
                            box.setInitialInputMode(this.inputMode);
                        }
                        box.addCommand(Commands.ok);
                        box.addCommand(editCommand);
                        box.setCommandListener(this);
                        Z7Socrates.setCurrentDisplayable(box);
                    }
                }
                return true;
            }
        }
        // Other keys, and key 8 on kinds without an editor, go to the listener with the original
        // code.
        if (super.listener != null) {
            super.listener.handle(super.screen, this, keyCode);
        }
        return false;
    }

    public final Date getDate2() {
        if (super.contentHeight == -3) {
            return this.calendar.getTime();
        } else {
            return null;
        }
    }


    public final Date getDuration() {
        // Returns the stored Date object itself, so a later setMinutes changes what callers
        // already hold.
        if (super.contentHeight == -2) {
            return this.duration;
        } else {
            return null;
        }
    }

    public final void onKeyEvent(int keyCode) {
        // Ignores the code and opens the editor as if key 8 were pressed.
        this.handleKeyPressed(8);
    }

    /**
     * Callback from command listener
     */
    public void commandAction(Command c, Displayable d) {
        // Only OK applies changes: the Form's sole item is the DateField, and a TextBox's full
        // string goes to label before a trimmed copy is laid out. Every command then returns to
        // parentScreen.
        if (c == Commands.ok) {
            if (d instanceof Form) {
                Form fm = (Form) d;
                if (super.contentHeight == -3) {
                    DateField f = (DateField) fm.get(0);
                    this.setDate2(f.getDate());
                }
            } else if (d instanceof TextBox) {
                TextBox tb = (TextBox) d;
                super.label = tb.getString();
                setText(super.label.trim());
            }

            // The listener hears -1 after every OK, even when no value was read.
            if (super.listener != null) {
                super.listener.handle(super.screen, this, -1);
            }
        }
        
        Z7Socrates.setCurrentDisplayable(this.parentScreen);
    }


    public final int getFlags() {
        return this.flags;
    }

    public final int getConstraints() {
        return this.flags;
    }

    // kind of the element: -2 duration, -3 date, -5 text
    public final int getInputMode() {
        // Returns the kind held in contentHeight, not the string set by setInputMode.
        return super.contentHeight;
    }

    // the value of a date or duration element
    public final Date getRawValue() {
        return super.contentHeight == -2 ? getDuration() : getDate2();
    }

    public final Date getDateValue() {
        return getDate2();
    }

    public final void setDateValue(Date date) {
        setDate2(date);
    }


    public final void update() {

        Log.info(new StringBuffer().append("layout from EditableElement with m_maxRows:").append(super.maxRows).append(" m_titleRows:").append(this.titleRows).toString());
        // Keeps the value's row count while the title is laid out again: maxRows 5 with titleRows
        // 1 leaves 4 value rows, so a title grown to titleRows 2 gives maxRows 6.
        int dx = super.maxRows - this.titleRows;
        this.titleRows = this.layoutText(this.title);
        super.maxRows = this.titleRows + dx;
        this.setText(super.label);
    }


    public final void accept(String text, String operation) {
        Log.info(new StringBuffer().append("EditableElement virtualKeypadCompleted, text is ").append(((this.flags & TextField.PASSWORD) == TextField.PASSWORD) ? "***" : text).toString());

        // The operation argument is not read; label keeps the raw text while a trimmed copy is
        // laid out, then the listener gets -1 and parentScreen is restored.
        super.label = text;
        setText(super.label.trim());
        if (super.listener != null) {
            super.listener.handle(super.screen, this, -1);
        }

        Z7Socrates.setCurrentDisplayable(this.parentScreen);
    }

}
