/*
 * Runs the calendar tab of a Java ME client as one object that switches between numbered views:
 * agenda (1), day list (2), event details (3), event editor (4), go-to choice (5), attendees (6),
 * a blank setup screen (8) and a date picker (9). forAccount creates the single instance and binds
 * it to an account, and onTabChanged later loads that account's calendar store and opens the
 * agenda. An int stack of view IDs records navigation: showView builds a view and pushes it
 * through pushDisplay, while popViews returns to earlier ones. commandAction, handle and
 * onDialogCommand turn user input into view changes and store edits. onChange queues store
 * notifications in eventQueue, which other classes read through getPendingItems.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

public final class CalendarManager
extends BaseScreen
implements ViewListener, Attachable, CommandListener, ActionHandler
{

    // recurrence type for each entry of repeatLabels
    private static final int[] recurrenceTypes = {2, 0, 1, 3};

    /**
     * Indexes match recurrenceTypes one for one, so the editor's selected index maps straight to a
     * stored recurrence value and back.
     */
    private static final String[] repeatLabels = {
        Strings.repeatNever, Strings.repeatDaily,
        Strings.repeatWeekly, Strings.repeatMonthly
    };


    /**
     * Started once in forAccount and never cleared here, so later account changes reuse the same
     * thread.
     */
    private Thread refreshThread;
    /**
     * Stays true until detachStore(true) clears it on shutdown; readers get it through
     * isRefreshPending.
     */
    private boolean refreshPending = true;

    /**
     * A one-slot array so the same static object serves both as the visibility value (1 visible, 0
     * hidden) and as the monitor that setVisible notifies.
     */
    private static int[] visibleState = new int[1];
    /**
     * Filled by onChange and enqueue and read through getPendingItems; a null element is queued as
     * the shutdown marker.
     */
    private final Vector eventQueue = new Vector();

    /**
     * Index of the top entry in viewStack, so 0 means only the root view is on the stack.
     */
    private int stackDepth;
    /**
     * Allocated with room for 8 entries by pushView; pushDisplay refuses to grow it past index 7.
     */
    private int[] viewStack;         // pushed view IDs
    private static boolean changed;  // set when the manager is associated with another account

    /**
     * Created lazily the first time the agenda is shown, then reused with setHost on later visits.
     */
    private CalendarView agendaView;
    /**
     * Cursor over the events of the selected day; its position picks the event for the details and
     * editor views.
     */
    private Cursor eventSelection;
    /**
     * Cancelled and cleared by nextMenuItem before every view change and on detach; set from
     * outside through setPendingTask.
     */
    private CacheUpdateTask2 pendingTask;
    /**
     * Day the day view lists; the agenda, go-to commands and date picker all replace it before
     * showing view 2.
     */
    private Date selectedDate;
    private Account currentAccount;
    private CalendarStore calendarStore;
    /**
     * Set only through setLastDisplayable and restored when the details view receives
     * previousScreen.
     */
    private Displayable lastDisplayable;

    /**
     * Created on first use by forAccount; the static getTitleBarHeight reads it without a null
     * check, so forAccount must run first.
     */
    private static CalendarManager instance;
    /**
     * Visibility seen at the last onTabChanged call; clearing it forces the next visible tab
     * change to reload.
     */
    private boolean wasShown = false;


    /**
     * Private so that forAccount is the only way to get an instance; it also marks the tab as
     * hidden at creation.
     */
    private CalendarManager() {
        super((byte) 0);
        visibleState[0] = 0;
    }

    /**
     * Associates CalendarManager with the specified Account.
     * If account is null, or is different from the current account, the store is detached,
     * the refresh thread is started if needed and a refresh is submitted.
     * @param account  can be null if not known
     */
    synchronized static CalendarManager forAccount(final Account account) {
        // The instance is created before the account check, so even the first call with a null
        // account returns a usable manager.
        if (instance == null) {
            instance = new CalendarManager();

        }

        // A null account is always treated as a change, so forAccount(null) detaches and resubmits
        // a refresh every time; an equal account returns at once.
        if (account == null || !account.equals(instance.currentAccount)) {
            // account changed

            synchronized (instance) {
                // Passing false detaches the store listener and cancels the pending task but keeps
                // the refresh loop running.
                instance.detachStore(false);

                instance.currentAccount = account;

                // Starting the refresh thread only when none exists keeps one CacheUpdateTask per
                // manager.
                if (instance.refreshThread == null) {
                    instance.refreshPending = true;
                    instance.refreshThread = DateUtil.startThread(new CacheUpdateTask(instance));
                }
            }

            // Submitted outside the instance lock, after the new account is in place.
            TaskScheduler.submitRunnable(new DisconnectTask(), "CalMgr.start.refresh");

            // Set on the first account association and never reset here, so hasChanged stays true
            // from then on.
            changed = true;
        }

        return instance;
    }


    /** Returns true once the manager has been associated with an account. */
    static boolean hasChanged() { return changed; }


    /**
     * Loads only on the change from not shown to visible; repeated visible notices while already
     * shown do nothing.
     */
    protected final synchronized void onTabChanged(int currentId, boolean visible) {
        if (visible && !wasShown) load(currentAccount, true);
        wasShown = visible;
    }

    /**
     * Selects the account and its calendar store, and shows the first view.
     * @param  account  can be null if not known
     */
    private synchronized void load(Account account, boolean reset) {
        // Stored first so the fallback search below is skipped when the given account already has
        // the calendar enabled.
        currentAccount = account;

        // When no suitable account was given, the first account offering service 257 is taken; if
        // none does, currentAccount keeps the given value, which may be null or disabled.
        if (currentAccount == null || !currentAccount.isCalendarEnabled()) {
            // Select the first account offering the calendar service
            final AccountList accountList = CoreClient.getStore();
            final ObjectList eligible = new ObjectList();
            final CacheIterator iterator = accountList.accounts.getAccounts().iterator();
            while (iterator.hasNext()) {
                final Account candidate = (Account) iterator.next();
                if (candidate.hasService((short) 257)) eligible.add(candidate);
            }
            if (!eligible.isEmpty()) {
                currentAccount = (Account) eligible.elementAt(0);
            }
        }

        calendarStore = null;
        if (currentAccount != null) {
            // The store is looked up only for an enabled account, so a disabled account leaves
            // calendarStore null and the code below ends on view 8.
            if (currentAccount.isCalendarEnabled()) calendarStore = (CalendarStore) currentAccount.getFolders().getFolder(257);
            if (calendarStore != null) {
                // Registering as listener routes store changes into onChange.
                calendarStore.listener = this;

                final AccountRegistry database = CoreClient.getDatabase();
                if (database != null) database.addAccountListener(this);
            }
        } // endif currentAccount != null

        setCommandListener(this);  // for Commands, not DialogCallback

        // Keeps the low-storage outcome (0) because the view-8 path below clears calendarStore
        // before the dialog check runs; -1 means the store was not ready.
        int currentIndex = -1;
        if (isReady(true)) {
            // With normalUse true, isReady accepts a low-storage store, so the low-storage case is
            // separated here.
            currentIndex = calendarStore.isLowStorage() ? 0 : 1;

            if (currentIndex == 1) {
                // A ready store opens the agenda on today's date; passing null to truncateToDay is
                // how this class asks for the current day.
                selectedDate = DateUtil.truncateToDay(null);
                showView(1, null);
                return;
            }
        }

        // With data null, view 8 goes straight to showHome, which sets calendarStore to null.
        showView(8, null);

        // After showHome the store is null, so in practice the dialog appears only through
        // currentIndex 0.
        if (currentIndex == 0 || (calendarStore != null && calendarStore.isLowStorage())) {
            showDialog(Strings.calendarDisabledMessage, 512, null);
        }
    }

    /**
     * Returns true if the current account has the calendar enabled and its calendar store is open.
     * @param  normalUse  if false, the store must also not be low on storage
     */
    public final synchronized boolean isReady(final boolean normalUse) {
        // All three conditions must hold; example: an open store that is low on storage passes
        // isReady(true) but fails isReady(false).
        return (calendarStore != null) &&
               (normalUse || !calendarStore.isLowStorage()) &&
               (currentAccount != null && currentAccount.isCalendarEnabled());
    }


    /**
     * Return the current view ID, or 0 if view stack is uninitialized.
     */
    private final int currentView() {
        // A negative depth is treated like an empty stack, so callers can switch on the result
        // without a null check.
        return (viewStack == null || stackDepth < 0) ? 0 : viewStack[stackDepth];
    }

    // Replace the view stack with a single element.
    private void pushView(int viewID) {
        // On the first call the stack is only allocated; on later calls every entry above the root
        // is zeroed by popping down to the entry at index 1.
        if (viewStack == null) {
            viewStack = new int[8];
        } else if (stackDepth > 0) {  // if more than one view in list
            // reset all views except the first
            popViews(viewStack[1], false);
        }

        // Whatever was on the stack, the new view becomes the only entry at depth 0.
        viewStack[0] = viewID;
        stackDepth = 0;
    }

    /**
     * Removes views from the stack up to and including the specified View ID.
     * If the specified View ID is not found, or if it's zero, pops all but the first element in the view stack.
     * Optionally calls showView() to display the new current view.
     */
    private void popViews(final int popToView, final boolean update) {
        // Index 0 is never popped; with popToView 0 the loop breaks after one pop, and an ID that
        // is not found pops down to the root. Example: stack [1,2,3] gives [1,2] for 0, [1] for 2
        // and [1] for 7.
        while (stackDepth > 0) {
            final int topViewID = viewStack[stackDepth];
            viewStack[stackDepth] = 0;
            stackDepth--;

            // The view matching popToView is itself removed before the loop stops.
            if (popToView == 0 || popToView == topViewID) break;
        }

        // show remaining top view in list
        if (update) {
            // The new top is rebuilt through showView, not just redisplayed, so it reflects the
            // current selection and store contents.
            final int currentViewID = viewStack[stackDepth];
            showView(currentViewID, null);
        }
    }

    /**
     * Sets the currently displayed Displayable to the specified Displayable object, and push it onto the view stack.
     */
    private boolean pushDisplay(final Displayable display, final int viewID) {
        // peek view stack for duplicates: pop until removed
        for (int i = stackDepth; i >= 0; i--) {
            // A view already on the stack is removed with everything above it before being pushed
            // again; example: stack [1,2] and showView(2) for the next day stays [1,2] instead of
            // growing. The stack must already exist through pushView.
            if (viewStack[i] == viewID) {
                popViews(viewID, false);
                break;
            }
        }

        // store view in stack
        if (stackDepth < 7) {
            // Pushing and setting the displayable happen together, so a refused push leaves the
            // screen unchanged.
            viewStack[++stackDepth] = viewID;
            Z7Socrates.setCurrentDisplayable(display);
            return true;
        } else {
            // Only the log and the false result report the overflow; no caller shown here checks
            // that result.
            Log.error("CalendarManager display stack too small.");
            return false;
        }
    }

    /**
     * Builds and displays the specified view.
     * @param viewID  View identifier
     * @param data    View-specific data (if needed)
     */
    private void showView(final int viewID, final Object data) {
// Every exception while building a view is reported through handleException, so a failed build
// shows an error dialog instead of leaving the screen half changed.
try {

        // cancel the pending task and close dialogs before processing the request
        nextMenuItem();

        // Dialogs are cleared before the switch, so a dialog shown by a case below (view 8) stays
        // visible.
        clearDialogs();

        // Views 1 and 8 reset the stack through pushView, while views 2 to 6 and 9 are pushed on
        // top of it through pushDisplay.
        switch(viewID) {
        case 1:  // agenda
            // The agenda draws onto parent, the manager's own canvas, instead of a separate
            // Displayable.
            if (agendaView == null) {
                agendaView = new CalendarView(parent, new Command[]{Commands.selectDay}, Commands.selectDay, this);
            } else {
                agendaView.setHost(parent);
            }

            // Returning to the agenda drops queued store items and the day's event cursor, so the
            // next day view starts without a previous selection.
            eventQueue.removeAllElements();
            eventSelection = null;
            // Refreshes the agenda's notion of today from the store in the current zone before the
            // selected date is applied.
            agendaView.setDayIndex(calendarStore.getDayIndex(DateUtil.defaultZone())); // update current date

            clearCommands();

            addCommand(Commands.previous);
            addCommand(Commands.next);
            addCommand(Commands.newEvent);

            addCommand(Commands.cancelSync);
            addCommand(Commands.settings);

            if (Config.enabled) addCommand(Commands.info);
            addCommand(Commands.about);

            agendaView.setDate(selectedDate);

            // The agenda becomes the root of the view stack, discarding any deeper navigation.
            pushView(viewID);

            Z7Socrates.setCurrentDisplayable(parent);

            break;

        case 2:  // day
            // Each visit builds a new list display, so commands and contents never carry over from
            // an earlier day.
            final CalAgendaDisplay calViewList = new CalAgendaDisplay(parent, Commands.back);
            calViewList.setCommandListener(this);

            boolean empty = false;
            final TimeZone currTZ = DateUtil.defaultZone();
            // Both bounds are moved back one hour (3,600,000 ms) before the check; example: a day
            // starting exactly one hour before the window's end is already out of range.
            final Date[] eventWindow = Account.getSyncDateRange(currTZ, false);
            final long millis = selectedDate.getTime();
            if (millis < eventWindow[0].getTime() - 3600000L || millis >= eventWindow[1].getTime() - 3600000L) {
                calViewList.showMessage(Strings.outOfRangeText);
                empty = true;
            } else {
                eventQueue.removeAllElements();

                // The event selected before this rebuild, if any, is used to keep the same event
                // selected when the list is reloaded.
                final CalendarEvent currevent = (eventSelection != null) ? eventSelection.currentItem() : null;
                final ObjectList next = calendarStore.getApptsForDay(selectedDate, currTZ);
                int idx = 0;
                if (currevent != null) {
                    // Ensure correct index, even if the date/events of the source view have changed
                    final Integer sourceNativeID = currevent.getNativeId();
                    final boolean sourceRecurring = currevent.getBoolean(1055772, false);
                    final Date sourceRecurringID = sourceRecurring ? currevent.getDate(1055766) : null;

                    // With idx -1 the cursor starts with no selection instead of risking a wrong
                    // match.
                    if (sourceNativeID == null || sourceRecurring && sourceRecurringID == null) {
                        // Don't even try; if sourceRecurringID is null, avoid possible NullPointerExceptions
                        Log.warn("Event has no native ID, or recurring event has no recurrence ID: " + currevent);
                        idx = -1;
                    } else {
                        // Scans from the end and stops at the first match; if nothing matches, idx
                        // ends at -1. Recurring events must also match the date at 1055766,
                        // because all occurrences share one native ID.
                        for (idx = next.size() - 1; idx >= 0; idx--) {
                            final CalendarEvent element = (CalendarEvent) next.elementAt(idx);
                            if (sourceNativeID.equals(element.getNativeId())) {
                                if (!sourceRecurring) break;
                                if (sourceRecurringID.equals(element.getDate(1055766))) break;
                            }
                        }
                    }
                }
                // idx stays 0 when no event was selected before, so the first event of the day is
                // selected.
                eventSelection = new Cursor(next, idx);

                // A missing item list counts as an empty day.
                final int count = eventSelection.items != null ? eventSelection.items.size() : 0;
                if (count == 0) {
                    calViewList.showMessage(Strings.noEventsText);
                    empty = true;
                } else {
                    calViewList.setAgenda(eventSelection);
                }
            }

            // An empty or out-of-range day gets day navigation and creation commands; a listed day
            // gets commands that act on the selected event.
            if (empty) {
                calViewList.addCommand(Commands.nextDay);
                calViewList.addCommand(Commands.previousDay);
                calViewList.addCommand(Commands.today);
                calViewList.addCommand(Commands.goToDate);
                calViewList.addCommand(Commands.newEvent);
            } else {
                calViewList.addCommand(Commands.delete);
                calViewList.addCommand(Commands.open);
                calViewList.addCommand(Commands.goTo);
                calViewList.dispatchCommand(Commands.open);
                calViewList.addCommand(Commands.addEvent);
            }

            calViewList.addCommand(Commands.back);
            calViewList.addCommand(Commands.cancelSync);
            calViewList.addCommand(Commands.settings);

            // The title shows the selected day, and the view is pushed only after all commands are
            // in place.
            calViewList.setTitle(DateFormatter.getInstance().formatDate(selectedDate));

            pushDisplay(calViewList, viewID);

            break;  // End of day view

        case 3:  // event details
            // The details screen reports its commands back to this manager, which handles them
            // under currentView() == 3.
            final MessageScreen message = new MessageScreen(this);
            message.addCommand(Commands.close);
            message.addCommand(Commands.edit);
            message.addCommand(Commands.previousEvent);
            message.addCommand(Commands.nextEvent);
            message.addCommand(Commands.today);
            message.setCommandListener(this);

            // Without a selected event the method returns before pushing anything, so the previous
            // screen stays current.
            final CalendarEvent item = (eventSelection != null) ? eventSelection.currentItem() : null;
            if (item == null) {
                Log.warn("launchDetailsView() can't get selected event!");
                return;
            }

            // The screen's session holds the shown event; commandAction reads it for attendees,
            // edit and delete.
            message.session = item;

            message.setTitle(DateFormatter.getInstance().formatDate(selectedDate));
            final StringBuffer stringBuffer = new StringBuffer();

            // The presence of an attendee table (1055761) decides both the status and organizer
            // lines and whether Attendees replaces Edit below.
            final boolean attendees = item.containsKey(1055761);

            // line 0 - only for recurring events
            if (item.getBoolean(1055772, false)) {
                final String netName = "";
                appendDetail(message, 0, stringBuffer, Strings.labelRecurrence, netName.length() > 0 ? netName : Strings.recurringEventText, false);
            }

            // line 1 - "Status"
            // line 2 - "Organizer"
            if (attendees) {
                final Integer responseStatus = item.getResponseStatus();
                if (responseStatus != null) {
                    String statusText = null;
                    // Only response codes 3, 5 and 6 have a text; any other code passes a null
                    // text to appendDetail.
                    switch(responseStatus.intValue()) {
                    case 3: statusText = Strings.statusAccepted; break;
                    case 5: statusText = Strings.statusTentative; break;
                    case 6: statusText = Strings.statusDeclined; break;
                    }
                    appendDetail(message, 1, stringBuffer, Strings.labelStatus, statusText, false);
                }
                
                final GenericSettings organizer = item.getOrganizer();
                if (organizer != null) appendDetail(message, 2, stringBuffer, Strings.labelOrganizer, organizer.getUserName(), false);
            }
            
            // line 3 - event time
            appendDetail(message, 3, stringBuffer, Strings.labelTime, null, true);

            // line 4 - location (if any)
            appendDetail(message, 4, stringBuffer, Strings.labelLocation, item.getString(1055748, null), false);
            // line 5 - summary
            String summary = item.getString(1055745, null);
            final boolean emptySummary = DateUtil.isEmpty(summary);
            if (emptySummary) summary = Strings.untitledEvent;
            appendDetail(message, 5, stringBuffer, Strings.labelSummary, summary, false);
            
            String text = item.getString(1055746, null);
            if (text == null) text = "";

            // The map at 1055747 is wrapped in PartialSyncState to read the size of the complete
            // notes; example: a full size of 500 with 200 synced characters appends the truncated
            // note.
            final Object BUG_notes = item.getValue(1055747);
            final PartialSyncState contentProperties = new PartialSyncState((IntObjectMap) BUG_notes);
            final int fullSize = contentProperties.getFullSize();

            // the notes were only partly synced
            if (fullSize > text.length()) {
                // The buffer shared with appendDetail still holds the last detail line, so it is
                // emptied before building the notes text.
                stringBuffer.setLength(0);
                text = stringBuffer.append(text).append("\n\n").append(Strings.truncatedNote).toString();
            }

            message.setText(text);

            // add appropriate command to open Attendees view
            if (attendees) {
                // Events with attendees get the Attendees command in place of Edit; events without
                // attendees keep Edit.
                if (!message.hasCommand(Commands.attendees)) {
                    message.addCommand(Commands.attendees);
                    message.removeCommand(Commands.edit);
                }

            } else {
                if (message.hasCommand(Commands.attendees)) {
                    message.removeCommand(Commands.attendees);
                    message.addCommand(Commands.edit);
                }
            }

            // hide/show next and previous agenda commands
            final int pos = eventSelection.position;
            // Example: position 0 of three events hides Previous, position 2 hides Next, and a
            // single event hides both.
            if (pos == 0) {
                // hide previous event command
                message.removeCommand(Commands.previousEvent);
            } else {
                message.addCommand(Commands.previousEvent);
            }

            if (pos == eventSelection.size() - 1) {
                // hide next event command
                message.removeCommand(Commands.nextEvent);
            } else {
                message.addCommand(Commands.nextEvent);
            }

            message.addCommand(Commands.delete);

            message.repaint();

            // Because duplicates are removed first, moving to the previous or next event replaces
            // the details entry instead of stacking a new one.
            pushDisplay(message, viewID);

            break;  // end of details case

        case 4:  // event editor
            showEventEditor((Boolean) data);

            break;  // end of event editor case

        case 5:  // "Go To" selection
            // A new choice form each time, with the first item preselected by states.
            final ElementScreen form = new ElementScreen(parent);

            form.setTitle(Strings.goToTitle);

            final String goToText = Strings.goToLabel;

            final String[] items = {Strings.goToToday, Strings.goToNext, Strings.goToPrevious, Strings.goToDate};
            final boolean[] states = {true, false, false};

            // Choosing an item is reported to handle(), which treats event 8 in view 5 as pressing
            // OK.
            final ChoiceList goToList = new ChoiceList(goToText, items, states, form.getElementWidth(true), 3);
            form.replaceElement(0, goToList);

            form.addCommand(Commands.ok);
            form.addCommand(Commands.cancel);
            goToList.setListener(this);
            form.setCommandListener(this);

            // Pushed with the literal ID 5, which is what commandAction checks to read the choice.
            pushDisplay(form, 5);

            break;  // end of "Go To" case

        case 6:  // attendees
            showAttendees((CalendarEvent) data);

            break;  // end of attendees case

        case 9:  // date selection
            // Process Date Selection View
            Date pickDate = new Date(selectedDate.getTime());  // copy selectedDate

            // The field gets its own Date instance, so selectedDate changes only when OK is
            // handled in view 9.
            final DateField dateField = new DateField(Strings.dateLabel, DateField.DATE, DateUtil.defaultZone());
            dateField.setDate(pickDate);

            final Form dateFormItem = new Form("");
            dateFormItem.append(dateField);

            dateFormItem.addCommand(Commands.ok);
            dateFormItem.addCommand(Commands.back);

            dateFormItem.setCommandListener(this);

            // The form's only element is the DateField, which commandAction reads back as element
            // 0.
            pushDisplay(dateFormItem, 9);

            break;  // end of date selection case

        case 8:  // no calendar available
            clearCommands();
            // Non-null data shows a dialog whose OK runs showHome through onDialogCommand; data
            // null, or view 8 already current, runs showHome at once.
            if (data != null && currentView() != 8) {
                showDialog(Strings.calendarDisabledMessage, 512, this);
            } else {
                showHome();
            }
            
            break;  // end of no calendar case

        }  // end of Command switch
} catch (Exception e) { handleException(e); }
    }

    /**
     * Builds the editor form for a new event (newEvent true) or for the cursor's current event,
     * placing each field under a fixed ID from 1001 to 1008 that commandAction and handle read
     * back. The start field's data carries the event and its duration, which handle uses to keep
     * start and end linked.
     */
    private void showEventEditor(final Boolean newEvent) {
        CalendarEvent editEvent;
        String formTitle;
        String title = null, location = null, description = null;
        boolean reminderOn = false, allDay = false;
        Date start, end;
        int selectedRecurrence = 0;

        final TimeZone tz = DateUtil.defaultZone();

        ElementScreen eventForm = new ElementScreen(parent);
        int width = eventForm.getElementWidth(true) ;

        // A null newEvent is treated like false and opens the existing event.
        if (newEvent != null && newEvent.booleanValue()) {
            // logic to fill in start/end create date/times
            int lookFor = Calendar.MINUTE;
            int autoRound = Calendar.HOUR_OF_DAY;

            editEvent = new CalendarEvent();
            formTitle = Strings.titleNewEvent;

            // try to schedule event on the next 30-minute increment
            int minute;
            Calendar smartDate = Calendar.getInstance(tz);
            // Rounds the current time up to a half hour: 10:12 becomes 10:30, 10:45 becomes 11:00
            // and 10:00 stays.
            if ((minute = smartDate.get(lookFor)) / 30 == 0) {
                if (minute != 0) smartDate.set(lookFor, 30);
            } else {
                smartDate.set(lookFor, 0);
                smartDate.set(autoRound, smartDate.get(autoRound) + 1);
            }

            // Only hour and minute are kept from the rounded time; the date of the new event comes
            // from selectedDate.
            int hours = smartDate.get(Calendar.HOUR_OF_DAY);
            int minutes = smartDate.get(Calendar.MINUTE);

            // Example: 10:30 gives 10 * 3,600,000 + 30 * 60,000 = 37,800,000 ms after the start of
            // the selected day.
            long timeofDay = hours*3600000 + minutes*60000;

            start = new Date(selectedDate.getTime() + timeofDay);

            // New events last 1,800,000 ms (half an hour) by default.
            end = new Date(start.getTime() + 1800000L);  // half an hour

        } else {
            if (eventSelection == null) {
                Log.warn("Tried to edit existing Calendar event without agenda list!");
                return;  // exit before clearing the current event editor
            }
            // Title, location and description come from keys 1055745, 1055748 and 1055746, the
            // same keys commandAction writes on save.
            editEvent = eventSelection.currentItem();

            formTitle = Strings.titleEditEvent;

            title = editEvent.getString(1055745, null);
            location = editEvent.getString(1055748, null);
            description = editEvent.getString(1055746, null);

            // map the event's repeat type to the matching repeatLabels index
            int repeat = 0;
            // An explicit recurrence type wins; otherwise a value of 1 at 1055753 is shown as the
            // entry whose recurrenceTypes value is 3.
            if (editEvent.getRecurrenceType() != null) {
                repeat = editEvent.getRecurrenceType().intValue();
            } else if (((Integer)editEvent.getValue(1055753)).intValue() == 1) {
                repeat = 3;
            }

            // Finds the label whose type equals repeat; example: type 1 selects index 2. An
            // unmatched type keeps index 0.
            for (int i = recurrenceTypes.length - 1; i >= 0; --i) {
                if (recurrenceTypes[i] == repeat) {
                    selectedRecurrence = i;
                    break;
                }
            }

            // Start and end come from 1055749 and 1055773, the same keys saveEvent uses for its
            // range checks.
            start = editEvent.getDate(1055749);
            end = editEvent.getDate(1055773);
            reminderOn = editEvent.getBoolean(1055755, false);
            allDay = editEvent.getBoolean(1055757, false);
        }

        // The title field is element 1001; commandAction reads the text back from its label.
        eventForm.replaceElement(1001, new EditableElement(width, Strings.labelTitle, title != null ? title : "", 1, 524288, -5, true));
        
        // The start field carries the duration and the edited event.
        final Long duration = new Long(end.getTime() - start.getTime());
        // data[0] is the duration in ms (example: 10:30 to 11:00 gives 1,800,000) and data[1] is
        // the event; handle and hasSameNativeId read both.
        final EditableElement startTime = new EditableElement(width, Strings.labelStart, start, false);
        startTime.data = new Object[] {duration, editEvent};
        startTime.setListener(this);
        eventForm.replaceElement(1002, startTime);
        // All-day events keep start and end unfocusable, matching what handle does when the box is
        // toggled.
        startTime.setFocusable(!allDay);

        final EditableElement endTime = new EditableElement(width, Strings.labelEnd, end, false);
        endTime.setListener(this);
        eventForm.replaceElement(1003, endTime);
        endTime.setFocusable(!allDay);

        // The all-day box reports changes to handle, which clears or restores times.
        final CheckBoxItem allDayID = new CheckBoxItem(width, Strings.labelAllDay, allDay, true);
        allDayID.setListener(this);
        eventForm.replaceElement(1004, allDayID);

        eventForm.replaceElement(1005, new EditableElement(width, Strings.labelLocation, location != null ? location : "", 5, 524288, -5, true));

        eventForm.replaceElement(1006, new CheckBoxItem(width, Strings.labelReminderOn, reminderOn, true));

        eventForm.replaceElement(1007, new EditableElement(width, Strings.labelDescription, description != null ? description : "", 10, 524288, -5, true));

        // Exactly one repeat entry is preselected, the one found in the recurrence loop or index
        // 0.
        boolean[] selected = new boolean[repeatLabels.length];
        selected[selectedRecurrence] = true;
        eventForm.replaceElement(1008, new ChoiceList(Strings.labelRepeat, repeatLabels, selected, width, 1));

        eventForm.setTitle(formTitle);
        eventForm.setCommandListener(this);

        eventForm.addCommand(Commands.save);
        eventForm.addCommand(Commands.cancel);

        // Pushed as view 4, which routes Save to the validation in commandAction.
        pushDisplay(eventForm, 4);
    }

    /**
     * Lists the names of the event's attendees in a choice form; a note with the synced and full
     * counts appears when the server holds more attendees than were synced.
     */
    private void showAttendees(final CalendarEvent event) {
        if (event == null) {
            Log.warn("launchAttendeesView: No event");
            return;
        }

        String[] choices;

        // A missing table counts as zero attendees, which ends in a dialog instead of an empty
        // list.
        final TrackedSet attendees = event.getTable(1055761);
        final int attendeesCount = attendees == null ? 0 : attendees.size();

        if (attendeesCount == 0) {
            showDialog(Strings.noAttendeesText, 512, null);
            return;
        }

        choices = new String[attendeesCount];

        int actual = 0;

        // Entries whose user name is null are skipped, so actual counts only the names placed in
        // choices.
        for (int i = 0; i < attendeesCount; i++) {
            final ObjectList2 table = event.getTable(1055761);
            final IntObjectMap attendee = table == null ? null : (IntObjectMap) table.get(i);

            final GenericSettings generic = attendee == null ? null : new GenericSettings(attendee);

            final String address = generic.getUserName();
            if (address != null) choices[actual++] = address;
        }

        // drop the entries without a name
        if (actual < attendeesCount) {
            // Shrinks the array to the names actually found; example: 5 entries with 2 unnamed
            // give an array of 3.
            final String[] newChoices = new String[actual];
            System.arraycopy(choices, 0, newChoices, 0, actual);
            choices = newChoices;
        }

        final ElementScreen form = new ElementScreen(parent);
        final int width = form.getElementWidth(true);

        form.setTitle(Strings.titleAttendees);

        ChoiceList list;
        (list = new ChoiceList(choices, new boolean[actual], width, 3)).data = list;
        // The attendee list is element 1009, the ID hasSameNativeId checks in view 6.
        form.replaceElement(1009, list);

        final Object opt = event.getValue(1055762);
        final SyncOptions options = opt == null ? null : new SyncOptions((IntObjectMap) opt);

        // add summary of synced vs full count if more exist on server
        final int fullSize = options == null ? 0 : options.getFullCount();

        // Example: 3 synced attendees with a full count of 10 formats the count text with the
        // parts "3" and "10".
        if (fullSize > attendeesCount) {
            final String[] parts = {Integer.toString(attendeesCount), Integer.toString(fullSize)};
            form.replaceElement(0, new MessageItem(width, null, StringUtils.format(Strings.attendeeCountFormat, parts), -1));
        }

        form.addCommand(Commands.done);
        form.setCommandListener(this);

        pushDisplay(form, 6);
    }

    /** Displays the Calendar home screen to let user complete the account setup. */
    private void showHome() {
        // Shown when no usable calendar store exists; paintContent then draws the blank view text
        // for view 8.
        clearDialogs();

        // Calls Account.disableCalendar with false for the current account before the store
        // reference is dropped.
        if (currentAccount != null) Account.disableCalendar(currentAccount, false);

        calendarStore = null;

        addCommand(Commands.settings);
        if (Config.enabled) addCommand(Commands.info);
        addCommand(Commands.about);

        // View 8 becomes the sole stack entry, which makes paintContent draw the blank text.
        pushView(8);

        repaint();

    }

    /**
     * Cancels the pending task, if any.
     */
    private void nextMenuItem() {
        // Dropping the reference after cancel keeps a later call from cancelling the same task
        // twice.
        if (pendingTask != null) {
            pendingTask.cancel();
            pendingTask = null;

        }
    }

    /**
     * Writes a labelled event property to the specified line of the details screen.
     * @param actual - true to write the event's time range instead of the value
     */
    private static void appendDetail(final MessageScreen details, final int line, final StringBuffer buffer, final String label, final String value, final boolean actual) {
        // Empty values are skipped, leaving that line unset and scrollMax unchanged; the time line
        // (actual true) is always written.
        if (!actual && DateUtil.isEmpty(value)) return;

        // The buffer is reused across calls, so it is emptied first.
        buffer.setLength(0);
        if (!DateUtil.isEmpty(label)) buffer.append(label).append(" ");
        // The time range is taken from details.session, so the session must be set before this
        // call.
        if (actual) {
            CalAgendaDisplay.formatTimeRange(details.session, DateUtil.defaultZone(), buffer);
        } else {
            buffer.append(value);
        }

        // scrollMax counts written lines, while lines is indexed by slot, so skipped slots stay
        // empty.
        details.scrollMax++;
        details.lines[line] = buffer.toString();
    }

    // implements DialogListener
    public final synchronized void onDialogCommand(final Command command, final InfoDialog dialog) {
// On any exception the dialog is reattached before the error is reported.
try {
        // Dialog titles are compared with the Strings constants by reference, so only dialogs
        // built from those exact constants match.
        final String type = dialog.title;
        final Object data = dialog.getData();
        if (command == Commands.ok) {
            // Confirming the recurring-event warning opens the editor on the existing event
            // (REJECT means not a new event).
            if (type == Strings.confirmDelete) {

                showView(4, BoolValues.REJECT);
                return;

            } else if (type == Strings.errorBeforeRange || type == Strings.errorAfterRange || type == Strings.errorOutsideRange ||
                       type == Strings.errorStartInvalid || type == Strings.errorEndInvalid || type == Strings.errorOverlap) {

                // Each range and validation error returns to the day view, which rebuilds it for
                // selectedDate.
                showView(2, null);
                return;

            } else if (type == Strings.calendarDisabledMessage) {

                showHome();
                return;

            }
            // OK on any other dialog does nothing more here.
            return;

        }  // end of OK case

        else if (command == Commands.yes) {
            // A formatted reminder text is a new String, so the unformatted constant travels in
            // data[0] to identify which warning was accepted.
            if (currentView() == 4 && (data instanceof Object[])) {
                // Save the edited event once the user has accepted the warning
                final Object[] array = (Object[]) data;

                final String condition = (String) array[0];
                if (condition == Strings.errorPastEvent || condition == Strings.reminderWarningFormat) {
                    saveEvent((CalendarEvent) array[1]);
                    return;
                }
            }

            // Below this point YES confirms a delete, whose dialog data is the event to remove.
            if (data == null || !(data instanceof CalendarEvent)) return;

            // A checked box in the dialog is recorded with markSeen.
            if (dialog.isChecked()) dialog.markSeen();

            final Account account = CoreClient.getStore().getSelectedAccount();
            // Deleting is allowed unless the selected account has status 4; that case shows the
            // syncing message instead and keeps the dialog.
            if (account == null || account.accountStatus != 4) {

                calendarStore.removeAppt((CalendarEvent) dialog.getData(), false);
                showView(2, null);

            } else {  // account is still syncing
                dialog.attach();
                showUniqueDialog(StringUtils.format(Strings.accountSyncingMessage, new String[] {account.accountName}), account.accountId, null);
            }  // end of account status check
            return;

        }  // end of YES case
        else if (command == Commands.dismiss || command == Commands.no) {
            // Dismiss and No only reattach the dialog; nothing is changed.
            dialog.attach();
        }

} catch (Exception e) { dialog.attach(); handleException(e); }
    }

    // implements CommandListener
    public final synchronized void commandAction(Command command, Displayable display) {
// Exceptions from any command are reported through handleException.
try {

        // Handled before the view switch, so it works the same in every view.
        if (command == Commands.cancelSync) {
            showDialog(Strings.messageWorking, 128, null);
            TaskScheduler.submitCheckForUpdates(currentAccount, null);
            return;
        }

        // Translates the go-to choice into the matching day command, pops the go-to view to return
        // to the previous view and then handles that command there.
        if (command == Commands.ok && currentView() == 5) {
            ChoiceList goList = (ChoiceList) ((ElementScreen) display).dispatchKey(0);
            final String selected = goList.getSelectedItem();

            // Example: choosing the next-day item becomes Commands.nextDay, which view 2 handles
            // below.
            if (Strings.goToNext.equals(selected)) command = Commands.nextDay;
            else if (Strings.goToPrevious.equals(selected)) command = Commands.previousDay;
            else if (Strings.goToDate.equals(selected)) command = Commands.goToDate;
            else {
                // An unknown choice is logged and treated as Today.
                if (!Strings.goToToday.equals(selected)) {
                    Log.warn("Unexpected Calendar 'Go To' selection: " + selected);
                }

                command = Commands.today;
            }

            // With popToView 0 exactly one view, the go-to form, is removed.
            popViews(0, true);
            // display is refreshed to the screen now shown, which the view cases below may cast.
            display = Z7Socrates.getCurrentDisplayable();
        }

    /* Process main calendar View Command */

        switch (currentView()) {
        // The agenda handles scrolling and day selection itself; only the creation, settings,
        // about and info commands reach the shared chain after the switch.
        case 1:  // agenda
            // handle Agenda scroll events and user selection
            if (command == Commands.previous) {
                // The update argument is not read by moveAgenda, so false and true behave alike
                // here.
                moveAgenda(false, false);
            } else if (command == Commands.next) {
                moveAgenda(false, true);
            } else if (command == Commands.selectDay) {
                selectedDate = agendaView.getSelectedDate();
                showView(2, null);
            }

            // Commands not in this list stop here, so a handled scroll does not also run the
            // shared chain.
            if (!(command == Commands.newEvent || command == Commands.addEvent || command == Commands.settings || command == Commands.about || command == Commands.info)) return;

            break;

        // Go To, Open, Back and Agenda end here; other commands either change the day or fall
        // through to the shared chain.
        case 2: {  // day
            boolean handled = true;
            if (command == Commands.goTo) {
                showView(5, null);

            } else if (command == Commands.open) {
                showView(3, null);
 
            } else if (command != Commands.back && command != Commands.agenda) {
                handled = false;

            } else {
                // Pops down to and including view 1; with stack [1,2] the loop pops 2, stops at
                // the root and rebuilds the agenda.
                popViews(1, true);
            }

            if (handled) return;

            // Any command other than previous or next day breaks out to the shared chain.
            final boolean previous;
            if (command == Commands.previousDay) {
                previous = true;
            } else if (command == Commands.nextDay) {
                previous = false;
            } else {
                break;
            }

            if (CalendarManager.instance != null) {
                final long millis = CalendarManager.instance.selectedDate.getTime();
                // Moves back 72,000,000 ms (20 hours) or forward 100,800,000 ms (28 hours);
                // example: midnight lands at 04:00 of the adjacent day before fromMillis builds
                // the Date.
                CalendarManager.instance.selectedDate = DateUtil.fromMillis(millis + (previous ? -72000000L : 100800000L));

                CalendarManager.instance.showView(2, null);
            }
            break;
        }

        case 3: {  // details
            // The details view is expected on screen; other displays give a null message.
            final MessageScreen message = (display != null && display instanceof MessageScreen) ? (MessageScreen) display : null;
            // The shown event is passed on as the attendees view's data.
            if (command == Commands.attendees) {
                showView(6, message.session);
                break;
            }

            if (command == Commands.previousEvent || command == Commands.nextEvent) {
                // display the previous or next event
                final boolean previous = command == Commands.previousEvent;
                // Moves the cursor by one within bounds and rebuilds view 3; at either end nothing
                // changes.
                if (CalendarManager.instance != null && CalendarManager.instance.eventSelection != null) {
                    int i = CalendarManager.instance.eventSelection.position;

                    if (previous) i--; else i++;

                    if (i >= 0 && i < CalendarManager.instance.eventSelection.size()) {
                        CalendarManager.instance.eventSelection.position = i;
                        CalendarManager.instance.showView(3, null);
                    }
                }
                break;
            }

            // A recurring event (true at 1055772) needs a confirmation first, whose OK opens the
            // editor through onDialogCommand; a single event opens the editor at once.
            if (command == Commands.edit) {
                final IntObjectMap currentEvent = message.session;
                if (currentEvent != null) {
                    if (currentEvent.getBoolean(1055772, false)) {
                        postRequest(Strings.confirmDelete, 512, this, currentEvent);
                        break;
                    }
                    showView(4, BoolValues.REJECT);
                }
                break;
            }

            // Returns to the Displayable stored with setLastDisplayable, without touching the view
            // stack.
            if (command == Commands.previousScreen) {
                Z7Socrates.setCurrentDisplayable(lastDisplayable);
            }
            break;
        }

        case 9:  // date selection
            // OK sets the new day from the picker and rebuilds the day view; any other command
            // pops one view and shows what is below.
            if (command == Commands.ok) {
                // get date from DateField form and reset events to the day of selected date
                final Form dateForm = (Form) display;
                final DateField dateTime = (DateField) dateForm.get(0);
                // Truncating to the day keeps the day view's range check and event query aligned
                // to day starts.
                selectedDate = DateUtil.truncateToDay(dateTime.getDate());
                showView(2, null);

            } else {
                // return to last view
                popViews(0, true);
            }

            // Returns so date picker commands never reach the shared chain.
            return;

        // validate and store the edited event
        case 4:
            // Reads every editor field by its ID, writes them into the event, then saves at once
            // or asks for confirmation first.
            if (command == Commands.save) {
                // event data source
                final ElementScreen eventForm = (ElementScreen) display;
                // The start field also carries the event being edited in data[1], placed there by
                // showEventEditor.
                final EditableElement eventStart = (EditableElement) eventForm.dispatchKey(1002);
                final CalendarEvent editedEvent = (CalendarEvent) ((Object[])eventStart.data)[1];

                // all day event
                final CheckBoxItem allDay = (CheckBoxItem) eventForm.dispatchKey(1004);
                final boolean isAllDayEvent = allDay.checked;

                // date/time data
                final Date finalStart = eventStart.getDateValue();
                final Date finalEnd = ((EditableElement) eventForm.dispatchKey(1003)).getDateValue();

                // reminder toggle and misc event data
                final CheckBoxItem reminder = (CheckBoxItem) eventForm.dispatchKey(1006);
                final boolean useReminder = reminder.checked;
                final String newTitle = ((EditableElement) eventForm.dispatchKey(1001)).label;
                final String newLocation = ((EditableElement) eventForm.dispatchKey(1005)).label;
                final String newDescription = ((EditableElement) eventForm.dispatchKey(1007)).label;

                // recurrence type of the selected repeat label
                final ChoiceList repeatLabel = (ChoiceList) eventForm.dispatchKey(1008);
                // Maps the chosen label index back to a recurrence type; example: index 2 gives 1.
                final int recurType = recurrenceTypes[repeatLabel.getSelectedIndex()];

                // update the event
                editedEvent.put(1055745, newTitle);
                // The dates are written before the reminder check, so a confirmed warning saves
                // these same values.
                editedEvent.setStartDate(finalStart);
                editedEvent.setEndDate(finalEnd);
                editedEvent.put(1055757, DateUtil.toBoolean(isAllDayEvent));
                editedEvent.put(1055748, newLocation);

                editedEvent.put(1055755, DateUtil.toBoolean(useReminder));
                editedEvent.put(1055746, newDescription);
                // The reminder lead time defaults to 15 minutes; an event that already has 1055756
                // keeps its own value, and one without it gets 15 stored.
                int reminderMinutes = 15;
                if (useReminder) {
                    if (editedEvent.containsKey(1055756)) {
                        reminderMinutes = editedEvent.getReminderMinutes(15);
                    } else {
                        editedEvent.put(1055756, new Integer(15));
                    }
                }

                // Type 3 is stored as repeat type 1; every other type is stored as repeat type 0
                // with the type itself at 1055754.
                if (recurType == 3) {
                    editedEvent.setRepeatType(new Integer(1));
                } else {
                    editedEvent.setRepeatType(new Integer(0));
                    editedEvent.put(1055754, new Integer(recurType));
                }

                final TimeZone tz = DateUtil.defaultZone();
                // All-day events also store the zone's UTC offset at 1055771.
                if (isAllDayEvent) {  // store the zone offset for all-day events
                    editedEvent.put(1055771, DateUtil.utcOffset(tz));
                }

                // milis is how far in the future the start lies, measured against the current time
                // in the same zone.
                final long milis = finalStart.getTime() - Calendar.getInstance(tz).getTime().getTime();
                if (milis < 0) {
                    // A start in the past asks for confirmation; YES then saves through
                    // onDialogCommand.
                    postRequest(Strings.errorPastEvent, 64, this, new Object[] {Strings.errorPastEvent, editedEvent});

                } else if (useReminder && milis < reminderMinutes*60*1000) {
                    // Example: with 15 reminder minutes (900,000 ms), a start 10 minutes away asks
                    // for confirmation instead of saving.
                    final String[] date = new String[] {Integer.toString(reminderMinutes)};
                    postRequest(StringUtils.format(Strings.reminderWarningFormat, date), 64, this, new Object[] {Strings.reminderWarningFormat, editedEvent});

                } else {
                    // A future start outside the reminder window saves without asking.
                    saveEvent(editedEvent);
                }  // endif/else milis < 0

            }

            break;  // end of EVENT case

        }  // end of currentView

        // Shared chain for commands that mean the same in every view; views that returned above
        // never reach it.
        if (command == Commands.about) {
            if (Config.enabled) {
                SdccApplication.launch();
            } else {
                showDialog(AddressFormatter.getDeviceHelpMessage(true), 1, null);
            }

        } else if (command == Commands.info) {
            showDialog(AddressFormatter.getDeviceHelpMessage(false), 1, null);

        } else if (command == Commands.settings) {
            // Settings open over the parent canvas, with the manager state reset behind them.
            final SettingsDisplay settings = new SettingsDisplay();
            settings.display = parent;

            // Clearing wasShown makes the next visible tab change run load again, so settings
            // changes are applied.
            eventQueue.removeAllElements();
            eventSelection = null;
            wasShown = false;
            // Keeps only the root view on the stack while settings are shown.
            pushView(viewStack[0]);
            Z7Socrates.setCurrentDisplayable(settings);

        } else if (command == Commands.newEvent || command == Commands.addEvent || command == Commands.createEvent) {
            // From the agenda the new event goes on the day highlighted there; in other views
            // selectedDate is used unchanged.
            if (currentView() == 1) {
                selectedDate = agendaView.getSelectedDate();
            }

            // ACCEPT opens the editor for a new event.
            showView(4, BoolValues.ACCEPT);

        } else if (command == Commands.done || command == Commands.cancel || command == Commands.dismiss || command == Commands.close) {
            // Each of these closes the current view by popping exactly one entry and rebuilding
            // the one below.
            popViews(0, true);

        } else if (command == Commands.today) {
            // Today is the truncated current day, shown in the day view.
            selectedDate = DateUtil.truncateToDay(null);
            showView(2, null);

        } else if (command == Commands.goToDate) {
            showView(9, null);

        } else if (command == Commands.delete) {
            IntObjectMap m = null;

            // The event to delete comes from the list selection in the day view and from the shown
            // event in the details view; other views give none.
            switch (currentView()) {
            case 2:
                m = ((CalAgendaDisplay) Z7Socrates.getCurrentDisplayable()).getCurrentItem();
                break;

            case 3:
                m = ((MessageScreen) display).session;
                break;
            }

            if (m != null) {
                final String eventTitle = m.getString(1055745, null);
                final boolean emptySummary = DateUtil.isEmpty(eventTitle);
                final String summary = emptySummary ? Strings.untitledEvent : eventTitle;

                // The event travels as dialog data, and YES in onDialogCommand removes it from the
                // store.
                showObjectDialog(StringUtils.format(Strings.confirmDeleteFormat, new String[] {summary}), 2, m, this);

            } else {
                Log.warn("Can't get event in order to delete it.");
            }
        }
} catch (Exception e) { handleException(e); }  // end of UI command handling

    }

    /**
     * Forwards to the agenda view with a fixed step of 2; the update flag has no effect here.
     */
    private void moveAgenda(final boolean update, final boolean next) {
        if (next) {
            agendaView.moveNext(2);
        } else {
            agendaView.movePrevious(2);
        }
    }

    /** Stores the edited event in the calendar store. */
    private synchronized void saveEvent(final CalendarEvent editedEvent) {
        // Nothing is saved without an event or an open store.
        if (editedEvent == null || calendarStore == null) return;

        final AccountList accounts = CoreClient.getStore();
        Account currentAccount = accounts.getSelectedAccount();
        // With the selected account at status 4 the event is not stored; only the account status
        // is reported.
        if (currentAccount != null && currentAccount.accountStatus == 4) {
            UiBridge.notifyAccountStatus(currentAccount, (byte) 4, (byte) -1);
            return;
        }

        try {
            // Events that already carry 1051663 are updated; others are added as new.
            if (editedEvent.containsKey(1051663))
                calendarStore.updateAppt(editedEvent, false);
            else
                calendarStore.addAppt(editedEvent);
        } catch (Exception storeEx) {
            // On a store failure the range checks are skipped and the error dialog is shown.
            Log.warn("Calendar event add/update failed", storeEx);
            handleException(storeEx);
            return;
        }

        // The event is already stored at this point; the checks below only decide which dialog or
        // view follows, and each dialog's OK returns to the day view.
        final TimeZone tz = DateUtil.defaultZone();
        final Date[] eventWindow = Account.getSyncDateRange(tz, false);

        final long end = editedEvent.getDate(1055773).getTime();
        // Example: an event ending at or before the window start gives the before-range error even
        // if it began long before.
        if (end <= eventWindow[0].getTime()) {
            showDialog(Strings.errorBeforeRange, 512, this);

        } else {
            final long start = editedEvent.getDate(1055749).getTime();
            // Starts at or after the window end give the after-range error; events crossing either
            // edge give the outside-range error.
            if (start >= eventWindow[1].getTime()) {
                showDialog(Strings.errorAfterRange, 512, this);
            } else if (start < eventWindow[0].getTime() || end > eventWindow[1].getTime()) {
                // event lies partly outside the sync window
                showDialog(Strings.errorOutsideRange, 512, this);
            } else {
                // A fully in-range event goes straight back to the day view, rebuilt with the
                // saved change.
                showView(2, null);
            }
        }
    }

    /**
     * Reports any exception as a dialog, using the message or, when that is null, the exception's
     * text.
     */
    private static void handleException(final Exception exception) {
        String message = exception.getMessage();
        if (message == null) message = exception.toString();

        Log.warn("CalendarManager: handleException: msg=" + message);
        exception.printStackTrace();

        // Static, so it can report errors even where no instance method is running.
        showDialog(message, 4096, null);
    }

    /**
     * Only the agenda view takes keys; in every other view the key is reported as unhandled.
     */
    protected final synchronized boolean handleKey(final int key) {
        boolean handled = false;
        switch (currentView()) {
        case 1:
            handled = agendaView.handleKey(key);
            break;

        }

        return handled;
    }

    /**
     * The agenda handles taps itself; other views fall back to the base screen.
     */
    protected final synchronized boolean onSecondaryTap(final int x, final int y) {
        boolean handled = false;
        switch (currentView()) {
        case 1:
            handled = agendaView.handlePointer(x, y);
            break;

        default:
            handled = super.onSecondaryTap(x, y);
        }

        return handled;
    }

    /**
     * View 8 draws centered help text; a ready store draws the agenda; otherwise painting switches
     * to view 8.
     */
    protected final synchronized void paintContent(final Graphics graphics) {
        final int currentViewID = currentView();

        if (currentViewID == 8) {
            final int w = canvasWidth;
            final int h = getContentHeight();

            graphics.setColor(0xeefefe);
            graphics.fillRect(0, 0, w, h);

            final Font f = CommandCanvas.plainFont;
            final int lineHeight = f.getHeight();

            final TextLayout text = new TextLayout(Strings.blankViewText, f);
            // Wraps at four fifths of the width; example: 240 px gives (240 / 5) << 2 = 192 px.
            text.setWidth((w / 5) << 2);

            graphics.setFont(f);
            graphics.setColor(0x000000);

            // Calculate vertical start so vertical center of block of wrapped text lines is vertical center of box.
            int currY = 0;
            // Centers the block of getLineCount() - 1 lines; example: height 300, line height 20
            // and a count of 4 give 3 lines of 60 px starting at 120. A negative start is clamped
            // to 0.
            int startY = Math.max((h - (lineHeight * (text.getLineCount()-1)))>>1, 0);

            // The loop draws getLineCount() - 1 lines, the same count used for centering.
            for (int i = text.getLineCount() - 2; i >= 0; i--) {
                graphics.drawString(text.nextLine(false), w>>1, startY + currY, Graphics.TOP | Graphics.HCENTER);
                currY += lineHeight;
            }

        } else if (isReady(false)) {  // else calendar in a ready state

            // Only the agenda is painted on the canvas; other views are separate Displayables.
            switch (currentViewID) {
            case 1:
                agendaView.paint(graphics, canvasWidth, getContentHeight());
                break;

            }

        } else {
            // A store that stops being ready, for example by becoming low on storage, moves the
            // tab to view 8 the next time it is painted.
            showView(8, null);
        }
    }

    /**
     * Canvas visibility is copied into the static visible state.
     */
    protected final void showNotify() {
        setVisible(1);
    }

    /**
     * Hiding the canvas sets the static state to 0 without notifying waiters.
     */
    public final void hideNotify() {
        setVisible(0);
    }

    // implements ActionHandler
    public final synchronized void handle(final ElementScreen form, final FormItem item, final int event) {
        // determine if view needs refresh
        boolean refresh = false;

        // Editor changes keep start and end consistent; a go-to choice in view 5 acts as OK.
        switch (currentView()) {
        case 4:
            final EditableElement startTime = (EditableElement) form.dispatchKey(1002);
            final EditableElement endTime = (EditableElement) form.dispatchKey(1003);
            final CheckBoxItem allDay = (CheckBoxItem) form.dispatchKey(1004);

            switch(item.getType()) {
            case -3:  // date field
                // Event -1 on a date field marks a changed value; other events are ignored.
                if (event == -1) {  // changed?
                    // data[0] is the cached duration in ms, kept by the branches below.
                    final long startMillis = ((Long)((Object[])startTime.data)[0]).longValue();
                    final long millis = startTime.getDateValue().getTime();

                    // Moving the start shifts the end to keep the duration; example: start 10:00
                    // with 1,800,000 ms sets end to 10:30.
                    if (item == startTime) {
                        endTime.setDateValue(new Date(millis + startMillis));
                    } else if (item == endTime) {
                        final long millis2 = endTime.getDateValue().getTime();

                        // For timed events an end before the start is reset to start plus
                        // duration; otherwise the new end defines the duration.
                        if (!allDay.checked) {
                            if (millis2 < millis) {
                                endTime.setDateValue(new Date(millis + startMillis));
                            } else {
                                // update the duration data from the new End time
                                ((Object[])startTime.data)[0] = new Long(millis2 - millis);
                            }
                        } else {
                            // For all-day events changing the end moves the start back by the
                            // duration.
                            startTime.setDateValue(new Date(millis2 - startMillis));
                        }
                    } else {
                        break;
                    }

                    refresh = true;
                }
                break;

            case -4:  // check box
                // Event 8 on the all-day box means it was toggled.
                if (event == 8 && item == allDay) {
                    final boolean allDayEvent = allDay.checked;

                    // enable/disable user editable field
                    startTime.setFocusable(!allDayEvent);
                    endTime.setFocusable(!allDayEvent);

                    // Checking the box moves start to the beginning of its day and end one day
                    // later; unchecking only re-enables the fields and keeps the dates.
                    if (allDayEvent) {
                        // remove time-of-day data
                        final Calendar cal = Calendar.getInstance(DateUtil.defaultZone());
                        cal.setTime(startTime.getDateValue());
                        // HOUR with AM_PM 0 together set the time to midnight in the 12-hour
                        // fields.
                        cal.set(Calendar.HOUR, 0);
                        cal.set(Calendar.MINUTE, 0);
                        cal.set(Calendar.AM_PM, 0);
                        startTime.setDateValue(cal.getTime());

                        // set to next day, no time-of-day
                        cal.setTime(new Date(cal.getTime().getTime() + 86400000L));
                        cal.set(Calendar.AM_PM, 0);
                        endTime.setDateValue(cal.getTime());

                        // The cached duration becomes end minus start, usually 86,400,000 ms.
                        long millis = startTime.getDateValue().getTime();
                        final long millis2 = endTime.getDateValue().getTime();

                        // cache duration data for use if user un-checks the option
                        ((Object[])startTime.data)[0] = new Long(millis2 - millis);
                    }

                    refresh = true;
                }
                break;

            }
            break;

        case 5:
            // Selecting a go-to item completes the choice without pressing OK.
            if (event == 8) commandAction(Commands.ok, Z7Socrates.getCurrentDisplayable());
            break;

        }

        if (refresh) {
            repaint();
        }
    }

    /**
     * Only the agenda maps a key to a command, Back; other views return null.
     */
    protected final synchronized Command getKeyCommand(final int keyCode) {
        Command command = null;

        switch (currentView()) {
        case 1:
            command = Commands.back;
            break;

        }

        return command;
    }

    // implements ViewListener interface
    public final void onChange(final int folderId, final PendingChange result, final int status) {
        // Status 6 shuts down the refresh loop; results and status 5 are queued; any other status
        // with a null result is ignored.
        if (status == 6) {
            detachStore(true);
            
        } else if (result != null || status == 5) {
            // queue received items and the finished notice
            enqueue(new Object[] {result, new Integer(status), new Integer(folderId)});

        }
    }

    /** Detaches this manager from the calendar store and cancels the pending task; optionally stops the refresh loop. */
    private void detachStore(final boolean shutdown) {
        // remove this manager as store data listener
        synchronized (this) {
            // Store changes stop reaching onChange once the listener is cleared.
            if (calendarStore != null) {
                calendarStore.listener = null;
            } // endif calendarStore exists

            // Detaching also cancels the pending task, so no task keeps running for the old store.
            nextMenuItem();
        }

        // Only shutdown stops the refresh loop; it then queues the null marker after leaving the
        // manager lock.
        if (shutdown) {
            refreshPending = false;
            enqueue(null);
        }
    }

    /**
     * Producer side of eventQueue; notifyAll wakes every thread waiting on the queue.
     */
    private void enqueue(final Object item) {
        synchronized (eventQueue) {
            // A null item clears pending items first, so the shutdown marker is the only element
            // left.
            if (item == null) eventQueue.removeAllElements();

            eventQueue.addElement(item);
            eventQueue.notifyAll();
        }
    }

    /**
     * Shows a dialog whose commands reach the listener, with data returned through getData in
     * onDialogCommand.
     */
    private static void postRequest(final String message, final int type, final Attachable listener, final Object data) {
        final InfoDialog dialog = new InfoDialog(message, type);
        dialog.setListener(listener);
        dialog.setData(data);
        CommandCanvas.pushDialog(dialog);
    }


    /**
     * Returns native ID of the specified item, or null if there is none.
     * @param synMapItem  sync map item
     */
    public static final Integer getNativeId(final PendingChange synMapItem) {
        // Adds only a log line when the store finds no native ID; the null is still returned.
        final Integer ID = CalendarStore.getNativeId(synMapItem);

        if (ID == null) Log.warn("Can't get native ID from a sync map item");

        return ID;
    }

    /**
     * Verifies that the current form field designated by formfielditemId contains a CalendarEvent whose native ID matches
     * the specified event ID.
     * @param formfielditemId ID of the form field within the current Form that should contain the CalendarEvent
     * @param eventId         Native Id of the target CalendarEvent to match
     */
    private static boolean matchesNativeId(final int formfielditemId, final Integer eventId) {
        final Displayable view = Z7Socrates.getCurrentDisplayable();

        FormItem item;
        // Matches only when the current screen is an ElementScreen whose item has a CalendarEvent
        // as data; any other screen or item gives false.
        if (eventId != null && view instanceof ElementScreen && (item = ((ElementScreen) view).dispatchKey(formfielditemId)) != null && (item.data instanceof CalendarEvent)) {
            final CalendarEvent viewEvent = (CalendarEvent) item.data;
            return viewEvent != null && eventId.equals(viewEvent.getNativeId());
        }

        return false;
    }

    /**
     * Returns true if the event shown in the manager's current view has the native ID of the specified item.
     */
    static boolean hasSameNativeId(final CalendarManager manager, final PendingChange synMapItem) {
        // A sync item without a native ID never matches.
        final Integer nativeId = getNativeId(synMapItem);
        if (nativeId != null) {
            final int viewID = manager.currentView();
            switch (viewID) {
            // In the editor the event sits in data[1] of the start field (1002).
            case 4: {
                final ElementScreen form = (ElementScreen) Z7Socrates.getCurrentDisplayable();
                FormItem startTime;
                final Object[] data = form != null && (startTime = form.dispatchKey(1002)) != null && startTime instanceof EditableElement
                        ? (Object[]) ((EditableElement) startTime).data : null;
                if (data != null) {
                    return nativeId.equals(((CalendarEvent) data[1]).getNativeId());
                }
                break;
            }

            // Views 6 and 7 look for the event on form items 1009 and 1000.
            case 6:
                return matchesNativeId(1009, nativeId);

            case 7:
                return matchesNativeId(1000, nativeId);

            // Other views are logged and give false.
            default:
                Log.warn("hasSameNativeId: Unexpected View ID=" + viewID);
                break;
            }
        }

        return false;
    }


    /**
     * Sets the current visibility state of the Calendar Tab and wakes up waiting threads when it becomes visible.
     * @param newState  new visibility state: 1 visible, 0 hidden
     */
    public static void setVisible(final int newState) {
        // The static array is both value and lock, so the state change and the notify happen under
        // the same monitor.
        synchronized(visibleState) {
            visibleState[0] = newState;
            if (visibleState[0] == 1) {
                // Only the change to visible wakes a waiter, and notify wakes just one of them.
                visibleState.notify();
            }
        }
    }

    /**
     * True only when the agenda exists and has focus.
     */
    public final boolean hasAgenda() {
        return agendaView != null && agendaView.hasFocus();
    }

    // Accessors for CacheUpdateTask, CacheUpdateTask2 and MessageScreen
    static Vector getPendingItems(CalendarManager cm) { return cm.eventQueue; }
    /**
     * Static accessors let other classes read or change this manager's private state without
     * instance methods.
     */
    static boolean isRefreshPending(CalendarManager cm) { return cm.refreshPending; }
    static CacheUpdateTask2 getPendingTask(CalendarManager cm) { return cm.pendingTask; }
    /**
     * Replaces the task cancelled by nextMenuItem; any task already stored is overwritten without
     * being cancelled.
     */
    static void setPendingTask(CalendarManager cm, CacheUpdateTask2 task) { cm.pendingTask = task; }
    static CalendarView getAgendaView(CalendarManager cm) { return cm.agendaView; }
    static Account getCurrentAccount(CalendarManager cm) { return cm.currentAccount; }
    static boolean wasShownOf(CalendarManager cm) { return cm.wasShown; }
    static void setLastDisplayable(CalendarManager cm, Displayable d) { cm.lastDisplayable = d; }
    /**
     * Same result as currentView, so 0 when no stack exists yet.
     */
    static int getCurrentView(CalendarManager cm) { return cm.currentView(); }
    /**
     * Builds the view with null data, the same as showViewAsync with null.
     */
    static void showViewById(CalendarManager cm, int viewID) { cm.showView(viewID, null); }
    static String[] getRepeatLabels() { return repeatLabels; }
    static int[] getVisibleState() { return visibleState; }
    /**
     * Reads the static instance, so forAccount must have created it before this is called.
     */
    static int getTitleBarHeight() { return instance.getHeaderHeight(); }
    /**
     * Replaces the day used by the next day view or editor without rebuilding the current view.
     */
    static void setSelectedDate(CalendarManager cm, Date date) { cm.selectedDate = date; }
    /**
     * Lets callers pass view data, such as the Boolean for the editor or the event for attendees.
     */
    static void showViewAsync(CalendarManager cm, int viewID, Object data) { cm.showView(viewID, data); }
}
