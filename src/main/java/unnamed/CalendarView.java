/*
 * Draws and drives a month grid on a MIDP canvas: a title row with the month and year between two
 * 16-pixel arrow areas, a row of weekday names, and up to six week rows of day numbers.
 * recalculate turns month, year and the configured first weekday into the 6x7 dayGrid and the
 * selected cell. Every move, key and tap works by changing selectedRow/selectedCol or the month,
 * calling recalculate when needed, and asking the host to repaint. Focus moves between the grid
 * (0), the title row (1) and the host's tabs (2), and the host's extra commands are added only
 * while the grid has focus. paint stores the grid rectangle, the arrow areas and the cell size in
 * layout so that handlePointer can map taps back to cells.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

public final class CalendarView {
    private TabCanvas host;
    /**
     * Which part has focus: -1 until the constructor calls setFocusState, 0 for the day grid, 1
     * for the title row with the arrows, 2 for the host's tabs; hasFocus is true only for 0 and 1.
     */
    private int focusState;
    private int selectedRow;
    private int selectedCol;
    /**
     * Six weeks by seven columns; each cell holds its day of the month, or 0 when the cell falls
     * before the 1st or after the last day.
     */
    private int[][] dayGrid;
    private int month;
    private int year;
    private int day;
    /**
     * Number of empty cells before the 1st in the first week row; cellIndex and setDayIndex use it
     * to convert between day numbers and cells.
     */
    private int firstWeekOffset;
    private IntObjectMap reminder;
    private CommandListener commandListener;
    private Command[] commands;
    private Command selectCommand;
    /**
     * Today's day, month and year, refreshed on every recalculate so that paint marks today's cell
     * only when the shown month and year match.
     */
    private int today;
    private int todayMonth;
    private int todayYear;
    /**
     * Every assignment in this class sets it to 3, and paint keeps the selected row in view only
     * while it is 3.
     */
    private int scrollMode;
    private int scrollOffset;
    /**
     * Canvas size from the last paint; both stay 0 until the first paint, and recalculate
     * recomputes visibleRows only once they are known.
     */
    private int cachedWidth;
    private int cachedHeight;
    /**
     * visibleRows is how many week rows fit below the weekday row; rowCount is how many week rows
     * the current month uses.
     */
    private int visibleRows;
    private int rowCount;
    /**
     * paint stores the grid rectangle (queueA), the left and right arrow areas (queueB, queueC),
     * the column width (index) and the row height (total) here for handlePointer.
     */
    private SessionState layout;
    /**
     * Set once from the plain font in the static block: a row is one font height, a column fits
     * "WW", and headerWidth is seven such columns.
     */
    private static final int cellHeight;
    private static final int cellWidth;
    private static final int headerWidth;
    private static String[] dayNames;

    /**
     * Starts with the tabs focused (2); the commands are not touched because neither the old nor
     * the new focus is 0. dayGrid stays all zeros until recalculate runs through setDate or a
     * month move.
     */
    public CalendarView(TabCanvas host, Command[] commands, Command selectCommand, CommandListener commandListener) {
        this.focusState = -1;
        this.scrollMode = 3;
        this.scrollOffset = 0;
        this.cachedWidth = 0;
        this.cachedHeight = 0;
        this.visibleRows = 0;
        this.rowCount = 0;
        this.host = host;
        this.commands = commands;
        this.selectCommand = selectCommand;
        this.commandListener = commandListener;
        this.setFocusState(2);
        // Calendar fields 2, 1 and 5 are MONTH (0 for January), YEAR and DAY_OF_MONTH; the same
        // numbers are used throughout.
        Calendar calendar = Calendar.getInstance(DateUtil.defaultZone());
        this.month = calendar.get(2);
        this.year = calendar.get(1);
        this.day = calendar.get(5);
        this.dayGrid = new int[6][7];
        this.layout = new SessionState();
    }

    public final void setHost(TabCanvas host) {
        this.host = host;
    }

    /**
     * clampDay first copies the selected cell's day into day, capped at the month length; the date
     * itself is built from the dayGrid value at the selection.
     */
    public final Date getSelectedDate() {
        this.clampDay();
        return DateUtil.dateFrom(Calendar.getInstance(DateUtil.defaultZone()), this.month, this.dayGrid[this.selectedRow][this.selectedCol], this.year);
    }

    /**
     * A null date leaves the calendar at the current time, so setDate(null) jumps to today; the
     * grid and the selection are rebuilt before the repaint.
     */
    public final void setDate(Date date) {
        Calendar calendar = Calendar.getInstance(DateUtil.defaultZone());
        if (date != null) {
            calendar.setTime(date);
        }

        this.month = calendar.get(2);
        this.year = calendar.get(1);
        this.day = calendar.get(5);
        this.recalculate();
        ((Canvas) this.host).repaint();
    }

    /**
     * Advances one month, rolling December (11) into January of the next year. Modes 0 and 3
     * select the 1st. Any other mode keeps the day of the current cell, computed with the old
     * month's offset and capped at the new month's length, and mode 1 then moves to the first row
     * with a day in the same column.
     */
    public final void moveNext(int mode) {
        if (this.month == 11) {
            this.month = 0;
            ++this.year;
        } else {
            ++this.month;
        }

        switch (mode) {
            case 0:
            case 3:
                this.day = 1;
                break;
            default:
                this.clampDay();
        }

        this.recalculate();
        switch (mode) {
            case 1:
                // Scans down for the first week row that has a day in the selected column, so the
                // column is kept; if none is found, control falls through to the plain repaint.
                for (int row = 0; row < 6; ++row) {
                    if (this.dayGrid[row][this.selectedCol] > 0) {
                        this.selectedRow = row;
                        this.clampDay();
                        ((Canvas) this.host).repaint();
                        return;
                    }
                }
            default:
                ((Canvas) this.host).repaint();
        }
    }

    /**
     * Goes back one month, rolling January into December of the previous year. Mode 0 selects the
     * new month's last day, which is used when moving left off the 1st. Mode 3 selects the 1st,
     * and mode 1 scans up for the last row with a day in the selected column.
     */
    public final void movePrevious(int mode) {
        if (this.month == 0) {
            this.month = 11;
            --this.year;
        } else {
            --this.month;
        }

        switch (mode) {
            case 0:
                this.day = DateUtil.daysInMonth(this.month, this.year);
                break;
            case 3:
                this.day = 1;
                break;
            default:
                this.clampDay();
        }

        this.recalculate();
        switch (mode) {
            case 1:
                for (int row = 5; row >= 0; --row) {
                    if (this.dayGrid[row][this.selectedCol] > 0) {
                        this.selectedRow = row;
                        this.clampDay();
                        ((Canvas) this.host).repaint();
                        return;
                    }
                }
            default:
                ((Canvas) this.host).repaint();
        }
    }

    /**
     * Day number for a cell, with no range check: with firstWeekOffset 3, row 0 column 3 gives 0 +
     * 4 - 3 = 1 and row 2 column 0 gives 14 + 1 - 3 = 12; cells before the 1st give 0 or less.
     */
    private int cellIndex(int row, int col) {
        return (row * 7 + (col + 1)) - this.firstWeekOffset;
    }

    /**
     * Sets day from the selected cell and caps it at the month length, so a day 31 carried into a
     * 30-day month becomes 30; there is no lower bound.
     */
    private void clampDay() {
        this.day = this.cellIndex(this.selectedRow, this.selectedCol);
        int daysInMonth = DateUtil.daysInMonth(this.month, this.year);
        if (this.day > daysInMonth) {
            this.day = daysInMonth;
        }

    }

    /**
     * Reads the first-weekday setting, or -1 when it is absent; recalculate and paint both place
     * the columns relative to this value.
     */
    private static int getFirstDayOfWeek() {
        Integer value;
        return (value = (Integer) SettingsMediator.getSettingValue(new Z7Setting((short) 0, 0, -3))) != null ? value : -1;
    }

    /**
     * Rebuilds everything derived from month and year. firstWeekOffset must be known before
     * setDayIndex turns day into a cell, and the grid is filled after that.
     */
    private void recalculate() {
        Calendar calendar = Calendar.getInstance(DateUtil.defaultZone());
        this.today = calendar.get(5);
        this.todayMonth = calendar.get(2);
        this.todayYear = calendar.get(1);
        calendar.set(2, this.month);
        calendar.set(1, this.year);
        calendar.set(5, 1);
        // Field 7 is DAY_OF_WEEK, 1 for Sunday to 7 for Saturday. With a first weekday of 1 and a
        // month that starts on Wednesday (4), the offset is (4 - 1 + 7) % 7 = 3 empty cells.
        this.firstWeekOffset = (calendar.get(7) - getFirstDayOfWeek() + 7) % 7;
        this.setDayIndex(this.day);
        this.rowCount = 0;
        // A new month resets scrolling so that paint brings the selected row back into view.
        this.scrollMode = 3;
        if (this.cachedWidth != 0 && this.cachedHeight != 0) {
            // Uses the same title-height rule as paint; the final - 1 leaves out the weekday-name
            // row.
            int titleHeight = (16 - cellHeight >> 1) > 0 ? 17 : 1 + cellHeight;
            this.visibleRows = (this.cachedHeight - (titleHeight + 1)) / cellHeight - 1;
        }

        // Fill the 6x7 grid from the last cell backwards; cells outside the month hold 0
        int row = 5;
        int col = 6;
        // Index of the cell that holds the last day; cell n sits at row n / 7, column n % 7.
        int lastCell = this.firstWeekOffset + DateUtil.daysInMonth(this.month, this.year) - 1;

        for (int cell = 41; cell >= 0; --cell) {
            if (cell >= this.firstWeekOffset && cell <= lastCell) {
                this.dayGrid[row][col] = cell - this.firstWeekOffset + 1;
            } else {
                this.dayGrid[row][col] = 0;
            }

            // Because the fill runs backwards, the first non-zero cell it meets is the last day,
            // and that cell's row sets rowCount: with offset 3 and 31 days, lastCell is 33, in row
            // 4, giving 5 rows.
            if (this.rowCount == 0 && this.dayGrid[row][col] > 0) {
                this.rowCount = row + 1;
            }

            --col;
            if (col < 0) {
                col = 6;
                --row;
            }
        }

    }

    /**
     * Inverse of cellIndex: day 15 with offset 3 gives index 17, which is row 2, column 3. It does
     * not check that day lies within the month.
     */
    private void setDayIndex(int day) {
        this.day = day;
        int index = this.day + this.firstWeekOffset - 1;
        this.selectedRow = index / 7;
        this.selectedCol = index % 7;
    }

    /**
     * paint calls containsKey on this map for every shown day, so it must be set before the first
     * paint.
     */
    public final void setReminder(IntObjectMap reminder) {
        this.reminder = reminder;
    }

    /** Sets the days that have appointments (CalendarStore.getDayIndex). */
    public final void setDayIndex(IntObjectMap dayIndex) {
        setReminder(dayIndex);
    }

    /**
     * Draws the title row, the weekday-name row and the visible week rows, and records the hit
     * areas and cell size in layout. It also does the scrolling: a size change resets scrollOffset
     * and visibleRows, and the offset is adjusted to keep the selection in view before the rows
     * are drawn.
     */
    public final void paint(Graphics g, int w, int h) {
        int colWidth = cellWidth;
        int rowHeight = cellHeight;
        int rowPadding = 0;
        // Spare width is shared over the seven columns and rounded down to an even number so that
        // halfColWidth centres exactly. Width 240 with cellWidth 20 gives (240 - 140) / 7 = 14
        // extra, columns of 34, and a left margin of (240 - 238) >> 1 = 1.
        if (headerWidth < w) {
            int extraWidth = (w - headerWidth) / 7;
            colWidth += extraWidth - extraWidth % 2;
        }

        int halfColWidth = colWidth >> 1;
        int gridLeft = w - colWidth * 7 >> 1;
        g.setClip(0, 0, w, h);
        g.setColor(15662846);
        g.fillRect(0, 0, w, h);
        // Align the 16px arrow areas and the title text vertically
        int iconInset = 16 - cellHeight >> 1;
        int arrowTop;
        int titleY;
        int titleHeight;
        if (iconInset > 0) {
            arrowTop = 1;
            titleY = iconInset + 1;
            titleHeight = 17;
        } else {
            arrowTop = 1 - iconInset;
            titleY = 1;
            titleHeight = 1 + cellHeight;
        }

        // The arrow areas are stored with the current translation added, so handlePointer compares
        // untranslated coordinates.
        int translateX = g.getTranslateX();
        int arrowY = g.getTranslateY() + arrowTop;
        this.layout.queueB.setBounds(translateX, arrowY, 16, 16);
        this.layout.queueC.setBounds(translateX + w - 16, arrowY, 16, 16);
        // When the title row has focus, its whole height is filled with the same color that marks
        // today's cell.
        if (this.focusState == 1) {
            g.setColor(16776960);
            g.fillRect(0, 0, w, titleHeight + 1);
        }

        int top = titleHeight + 1;
        g.setColor(1052688);
        g.setFont(CommandCanvas.boldFont);
        // Anchor 17 is TOP | HCENTER, so the title is centred on w / 2.
        g.drawString(AddressFormatter.formatMonthYear(this.month, this.year), w >> 1, titleY, 17);
        int bodyHeight = h - top;
        boolean resized = false;
        // Runs on the first paint, on any size change, and whenever visibleRows is 0.
        if (this.cachedWidth != w || this.cachedHeight != h || this.visibleRows == 0) {
            this.scrollOffset = 0;
            this.cachedWidth = w;
            this.cachedHeight = h;
            this.visibleRows = bodyHeight / cellHeight - 1;
            resized = true;
            this.layout.index = colWidth;
            this.layout.total = rowHeight;
        }

        // rowCount + 1 also counts the weekday-name row. When the rows fit with height to spare, a
        // seventh of the spare height, rounded down to even, is added to every row, and half of it
        // pads the text from the top.
        int gridHeight = cellHeight * (this.rowCount + 1);
        if (gridHeight < bodyHeight) {
            int extraHeight = (h - top - gridHeight) / 7;
            rowPadding = extraHeight - extraHeight % 2;
            rowHeight += rowPadding;
        }

        int halfPadding = rowPadding >> 1;
        // The size-change block stored the row height before padding; this stores the padded
        // height so that taps map to the rows as drawn.
        if (resized || this.layout.index == 0 || this.layout.total == 0) {
            this.layout.index = colWidth;
            this.layout.total = rowHeight;
        }

        g.setColor(13486537);
        g.fillRect(0, top, w, rowHeight);
        g.setFont(CommandCanvas.plainFont);
        int x = gridLeft;
        // dayNames starts at Sunday, so this shift puts the configured first weekday in column 0;
        // the second modulo keeps the index in 0..6 when firstDay is negative, as it is when the
        // setting is absent.
        int firstDay = getFirstDayOfWeek() - 1;
        g.setColor(0);
        int textY = top + halfPadding;

        for (int col = 0; col < 7; ++col) {
            g.drawString(dayNames[((col + firstDay) % 7 + 7) % 7], x + halfColWidth, textY, 17);
            x += colWidth;
        }

        // The grid hit area starts below the weekday row and is always six rows tall, even when
        // fewer rows are drawn.
        this.layout.queueA = new Rectangle(g.getTranslateX(), g.getTranslateY() + top + rowHeight, w, rowHeight * 6);
        g.setClip(0, top + rowHeight, w, bodyHeight - rowHeight);
        // Scrolls only as far as needed: with 4 visible rows and row 5 selected, the offset
        // becomes 2 and rows 2 to 5 are shown; a selection above the offset becomes the new first
        // row.
        if (this.scrollMode == 3) {
            if (this.selectedRow >= this.visibleRows) {
                this.scrollOffset = this.selectedRow - this.visibleRows + 1;
            } else if (this.selectedRow < this.scrollOffset) {
                this.scrollOffset = this.selectedRow;
            }
        }

        if (this.rowCount > this.visibleRows) {
            UiUtils.drawScrollBar(g, this.rowCount, this.visibleRows, this.scrollOffset, top + rowHeight + 1, bodyHeight - rowHeight - 2);
        }

        int shownRows = this.rowCount > this.visibleRows ? this.visibleRows : this.rowCount;

        // top advances by one row before each row is drawn, so the first week row lands just below
        // the weekday row.
        for (int row = this.scrollOffset; row < this.scrollOffset + shownRows; ++row) {
            x = gridLeft;
            textY = (top += rowHeight) + halfPadding;

            for (int col = 0; col < 7; ++col) {
                if (this.dayGrid[row][col] > 0) {
                    // Here cellIndex equals the cell's dayGrid value, so this marks a cell only in
                    // today's month and year.
                    if (this.todayMonth == this.month && this.todayYear == this.year && this.today == this.cellIndex(row, col)) {
                        g.setColor(16776960);
                        g.fillRect(x + 1, top + 1, colWidth - 1, rowHeight - 1);
                    }

                    if (this.focusState == 0 && row == this.selectedRow && col == this.selectedCol) {
                        g.setColor(26265);
                        g.drawRect(x, top, colWidth, rowHeight);
                    }

                    // Days whose encoded key is in the reminder map are drawn in one color, and
                    // other days in another.
                    int dayKey = DateUtil.encodeDay(this.dayGrid[row][col], this.month, this.year);
                    g.setColor(this.reminder.containsKey(dayKey) ? 0 : 26265);
                    g.drawString(String.valueOf(this.dayGrid[row][col]), x + halfColWidth, textY, 17);
                    g.setFont(CommandCanvas.plainFont);
                }

                x += colWidth;
            }
        }

    }

    /**
     * Returns true when the tap falls on the grid, an arrow or a tab. A grid tap focuses the grid,
     * converts the point to a row and column with the cell size stored by paint, and adds
     * scrollOffset. On a day cell it selects that cell and replays the FIRE key (game action 8),
     * which sends the select command. An arrow tap focuses the title row and replays LEFT (2) or
     * RIGHT (5), which changes the month and selects the 1st.
     */
    public final boolean handlePointer(int x, int y) {
        if (this.layout.queueA.contains(x, y)) {
            switch (this.focusState) {
                case 0:
                    break;
                default:
                    this.setFocusState(0);
            }

            int row = (y - this.layout.queueA.top) / this.layout.total;
            int col = (x - this.layout.queueA.left) / this.layout.index;
            // Rows past the month's last row and empty cells are ignored, though the tap still
            // counts as handled.
            if (row + this.scrollOffset < this.rowCount && this.dayGrid[row + this.scrollOffset][col] > 0) {
                this.selectedRow = row + this.scrollOffset;
                this.selectedCol = col;
                this.handleKey(((Canvas) this.host).getKeyCode(8));
            }

            return true;
        } else if (this.layout.queueB.contains(x, y)) {
            this.setFocusState(1);
            this.handleKey(((Canvas) this.host).getKeyCode(2));
            return true;
        } else if (this.layout.queueC.contains(x, y)) {
            this.setFocusState(1);
            this.handleKey(((Canvas) this.host).getKeyCode(5));
            return true;
        } else {
            // A tap on a tab only moves focus to the tabs; nothing else happens here.
            for (int i = 0; i < this.host.tabRegions.length; ++i) {
                if (this.host.tabRegions[i].contains(x, y)) {
                    this.setFocusState(2);
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Commands are added when focus enters the grid and removed when it leaves the grid. Moving
     * between the title row and the tabs leaves them alone, and setting the current state again
     * does nothing.
     */
    private void setFocusState(int focusState) {
        if (focusState != this.focusState) {
            if (this.commands != null && (focusState == 0 || this.focusState == 0)) {
                for (int i = this.commands.length - 1; i >= 0; --i) {
                    Command command = this.commands[i];
                    if (focusState == 0) {
                        ((CommandCanvas) this.host).addCommand(command);
                    } else {
                        ((CommandCanvas) this.host).removeCommand(command);
                    }
                }
            }

            this.focusState = focusState;
        }

    }

    /**
     * Dispatches on the key's game action: UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8. It returns false
     * for LEFT or RIGHT while the tabs have focus, UP from the title row, FIRE without both a
     * listener and a select command, and any other action.
     */
    public final boolean handleKey(int keyCode) {
        boolean handled = true;
        switch (((CommandCanvas) this.host).getGameAction(keyCode)) {
            case 1:
                handled = this.moveUp(true);
                break;
            case 2:
                switch (this.focusState) {
                    case 0:
                        if (this.scrollMode != 3) {
                            this.scrollMode = 3;
                        }

                        // Moving left within a row stays in the month only when that cell holds a
                        // day; an empty cell there means the 1st is selected, so the previous
                        // month opens on its last day. From column 0 the selection wraps to column
                        // 6 of the row above.
                        if (this.selectedCol > 0) {
                            if (this.dayGrid[this.selectedRow][this.selectedCol - 1] > 0) {
                                --this.selectedCol;
                                ((Canvas) this.host).repaint();
                                handled = true;
                            } else {
                                this.movePrevious(0);
                                handled = true;
                            }
                        } else if (this.selectedRow > 0) {
                            this.selectedCol = 6;
                            this.moveUp(false);
                            handled = true;
                        } else {
                            this.movePrevious(0);
                            handled = true;
                        }

                        return handled;
                    case 1:
                        this.movePrevious(3);
                        handled = true;
                        break;
                    case 2:
                        handled = false;
                        break;
                    default:
                        handled = true;
                }
                break;
            case 5:
                switch (this.focusState) {
                    case 0: {
                        if (this.scrollMode != 3) {
                            this.scrollMode = 3;
                        }

                        // Mirrors LEFT: an empty cell to the right means the last day is selected,
                        // so the next month opens on the 1st. From column 6 the selection moves to
                        // column 0 of the next row when that cell holds a day.
                        int nextCol = this.selectedCol + 1;
                        if (nextCol < 7) {
                            if (this.dayGrid[this.selectedRow][nextCol] > 0) {
                                this.selectedCol = nextCol;
                                ((Canvas) this.host).repaint();
                                handled = true;
                            } else {
                                this.moveNext(0);
                                handled = true;
                            }
                        } else {
                            int nextRow = this.selectedRow + 1;
                            if (nextRow < 6 && this.dayGrid[nextRow][0] > 0) {
                                this.selectedCol = 0;
                                this.moveDown();
                                handled = true;
                            } else {
                                this.moveNext(0);
                                handled = true;
                            }
                        }

                        return handled;
                    }
                    case 1:
                        this.moveNext(3);
                        handled = true;
                        break;
                    case 2:
                        handled = false;
                        break;
                    default:
                        handled = true;
                }
                break;
            case 6:
                this.moveDown();
                break;
            case 8:
                // When the tabs have focus, FIRE first focuses the grid and resets it to today,
                // then passes the select command to the listener with the host as the displayable.
                if (this.commandListener != null && this.selectCommand != null) {
                    if (this.focusState == 2) {
                        this.setFocusState(0);
                        this.setDate((Date) null);
                    }

                    this.commandListener.commandAction(this.selectCommand, this.host);
                } else {
                    handled = false;
                }
                break;
            default:
                handled = false;
                break;
        }

        return handled;
    }

    /**
     * In the grid, it moves up when the cell above holds a day; from row 1 with an empty cell
     * above, it selects the 1st; from row 0 it focuses the title row. From the title row,
     * leaveHeader true moves focus to the tabs and returns false, and false falls through to a
     * plain repaint.
     */
    private boolean moveUp(boolean leaveHeader) {
        int previousRow;
        switch (this.focusState) {
            case 0:
                previousRow = this.selectedRow - 1;
                if (this.scrollMode != 3) {
                    this.scrollMode = 3;
                }

                if (previousRow >= 0 && this.dayGrid[previousRow][this.selectedCol] > 0) {
                    this.selectedRow = previousRow;
                } else if (previousRow == 0) {
                    this.setDayIndex(1);
                } else {
                    this.focusState = 1;
                }

                ((Canvas) this.host).repaint();
                return true;
            case 1:
                if (leaveHeader) {
                    this.setFocusState(2);
                    return false;
                }
            default:
                ((Canvas) this.host).repaint();
                return true;
        }
    }

    /**
     * In the grid, it moves down in the same column when that cell holds a day. When that cell is
     * empty but the next row starts with a day, the next row is the month's last, partial row, so
     * the last day is selected. From the last row nothing changes. From the title row or the tabs,
     * it focuses the grid and keeps the selection.
     */
    private void moveDown() {
        int nextRow;
        switch (this.focusState) {
            case 0:
                nextRow = this.selectedRow + 1;
                if (nextRow < 6) {
                    if (this.dayGrid[nextRow][this.selectedCol] > 0) {
                        this.selectedRow = nextRow;
                        ((Canvas) this.host).repaint();
                        return;
                    }

                    if (this.selectedCol != 0 && this.dayGrid[nextRow][0] > 0) {
                        this.setDayIndex(DateUtil.daysInMonth(this.month, this.year));
                        ((Canvas) this.host).repaint();
                        return;
                    }
                }
                break;
            case 1:
            case 2:
                this.setFocusState(0);
                if (this.scrollMode != 3) {
                    this.scrollMode = 3;
                }

                ((Canvas) this.host).repaint();
        }

    }

    public final boolean hasFocus() {
        return this.focusState != -1 && this.focusState != 2;
    }

    static {
        cellHeight = CommandCanvas.plainFont.getHeight();
        cellWidth = CommandCanvas.plainFont.stringWidth("WW");
        headerWidth = cellWidth * 7;
        // Sunday-to-Saturday order, which paint shifts by the configured first weekday.
        dayNames = new String[]{Strings.daySunday, Strings.dayMonday, Strings.dayTuesday, Strings.dayWednesday, Strings.dayThursday, Strings.dayFriday, Strings.daySaturday};
    }
}
