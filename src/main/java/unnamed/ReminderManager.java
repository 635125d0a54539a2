/*
 * Keeps one pending UI alarm timer for upcoming calendar event reminders and groups the reminders
 * that fire with it by account (group) ID and then by native ID. refresh() clears every group,
 * then scheduleComponent() loads the current account's alarmed events up to a horizon 25 hours
 * ahead, and each event goes through addReminder(), toDigest() and addReminderUi().
 * addReminderUi() keeps only the reminders due at the earliest time, within 5 seconds, and
 * replaces the timer when an earlier one arrives. Subclasses supply the platform hooks for alarms,
 * messages and callbacks. The public instance methods and getNextTriggerTime() lock the same
 * object, so they never interleave.
 */
package unnamed;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public abstract class ReminderManager {
    /**
     * Set by the constructor, so it refers to the most recently created subclass;
     * getNextTriggerTime() locks on it and needs it to be non-null.
     */
    public static ReminderManager instance;
    protected static boolean shutDown;

    /**
     * The single pending UI alert timer; its delay field holds an absolute time in epoch millis
     * (now + offset), not a relative delay.
     */
    private static ReminderTimerTask uiTimerTask;

    // maps group IDs to maps of native reminder IDs to lists of UI reminders
    IntObjectMap reminders = new IntObjectMap();

    // end of the time range in which reminders are scheduled; renewed on every scheduleComponent()
    Date horizon;

    protected ReminderManager() {
        instance = this;
        // 90,000,000 ms is 25 hours; scheduleComponent() renews this end of the range on each
        // call.
        horizon = new Date(System.currentTimeMillis() + 90000000L); // 25 hours
    }

    public static void shutDown() {
        // Only sets the flag; later refresh() calls return at once.
        shutDown = true;
    }

    /**
     * Clears all UI reminders and schedules them again for the current account.
     *
     * @param silent passed on to the clear and enable callbacks; if false, a refresh task is scheduled
     */
    public final void update(boolean silent) {
        refresh(silent);
    }

    public final void updateState(boolean silent) {
        refresh(silent);
    }

    public final synchronized void refresh(boolean silent) {
        if (shutDown) {
        	Log.warn("REM? refresh() aborted due to shut down");
            return;
        }
        
        Log.debug("REM refresh() entered");
        try {
            if (uiTimerTask != null) {
                Log.debug("REM refresh() canceling UI reminder timer task " + uiTimerTask);
                uiTimerTask.cancel();
                uiTimerTask = null;
            }

            // clear the reminders of every group
            int i = reminders.size();
            // Walks from the end because clearReminders() removes each group from the map while
            // the loop runs.
            while (--i >= 0) {
                clearReminders(reminders.keyAt(i), silent);
            }
            // A new map drops anything left over, for example if a callback added entries during
            // the loop.
            reminders = new IntObjectMap();

            onEnable(silent);

            Account account = CoreClient.getStore().getCurrentAccount();
            if (isEnabled(account)) {
                // Schedules from the current time, so events whose key 1055749 date is already
                // past are skipped.
                scheduleComponent(account, new Date(), silent);

                if (!silent) {
                    // clearReminders() has already cancelled and cleared refreshTask whenever a
                    // group existed, so this check matters mainly when the map was empty.
                    if (refreshTask != null) {
                        refreshTask.cancel();
                    }
                    
                    // A type-4 task set one hour ahead, which re-runs scheduling before the
                    // 25-hour horizon runs out.
                    refreshTask = new ReminderTimerTask(4);
                    CoreClient.scheduleTask(refreshTask, 60*60*1000L); // hour
                }
            }
        }
        finally {
            Log.debug("REM refresh() exiting");
        }
    }
    
    static ReminderTimerTask refreshTask;

    /**
     * @return time in millis of next GUI alert, 15 seconds early; 0 if none is scheduled
     */
    public static long getNextTriggerTime() {
    	synchronized (instance) {
    		// Example: if the timer is due at epoch 1,000,000 ms, this returns 985,000.
    		return (uiTimerTask != null) ? (uiTimerTask.delay - 15000) : 0;
    	}
    }

    /**
     * Clears the UI reminders stored under the given group ID.
     *
     * @param id         group ID of the reminders
     * @param silent     passed on to setActive()
     */
    public final synchronized void clearReminders(int id, boolean silent) {
        String tag = "REM clearReminders(i," + silent + ") ";
        Log.debug(tag + "entered");
        try {
            // clear existing local objects
            reminders.remove(id);
            Log.debug(tag + "cleared UI reminders");
            // The UI timer is cancelled only when no group is left, so clearing one account keeps
            // a timer still shared with other groups.
            if (reminders.isEmpty() && uiTimerTask != null) {
                Log.debug(tag + "canceling UI reminder timer task " + uiTimerTask);
                uiTimerTask.cancel();
                uiTimerTask = null;
                cancelUiTimer();
            }
            
            // The hourly refresh task is cancelled on every call, whether or not the group
            // existed.
            if (refreshTask != null) {
            	refreshTask.cancel();
            	refreshTask = null;
            }

            setActive(silent);
        }
        finally {
            Log.debug(tag + "exiting");
        }
    }

    // removes the UI reminders of one native ID from a group, cancels the UI timer when nothing is left
    // and passes the given list on to onReminderListFired()
    protected final synchronized void clearNativeReminder(int vNewCombinedId, int attrId, ObjectList validUiList) {
        Log.debug("REM clearReminders(i,i,AL) entered. NativeID: " + vNewCombinedId);
        try {
            // The group is removed and put back only when it still has native IDs, so an emptied
            // group never stays in the map and the isEmpty() check below stays accurate.
            IntObjectMap uiList = (IntObjectMap) reminders.remove(attrId);
            if (uiList != null) {
                Object nuked = uiList.remove(vNewCombinedId);
                Log.debug("REM clearReminders() removed UI reminder: " + nuked);
                if (!uiList.isEmpty()) {
                    reminders.put(attrId, uiList);
                }
            }

            if (reminders.isEmpty() && uiTimerTask != null) {
                Log.debug("REM clearReminders() canceling UI reminder timer task " + uiTimerTask);
                uiTimerTask.cancel();
                uiTimerTask = null;
                cancelUiTimer();
            }

            onReminderListFired(validUiList);
        }
        finally {
            Log.debug("REM clearReminders(i,i,AL) exiting");
        }
    }

    protected abstract void onReminderFired(IntObjectMap uiReminder);

    protected abstract void onReminderListFired(ObjectList validUiList);

    // check for existing item in list that has the same summary and
    // date/times...
    private synchronized IntObjectMap findDuplicate(IntObjectMap digest, ObjectList nextRemindersList) {
        int i;
        if ((i = nextRemindersList.size()) > 0) {
            // Two digests count as duplicates when keys 106, 102 and 107 all match; missing keys
            // compare as 0 or "".
            String summary = digest.getString(107, "");
            long alarmTime = digest.getLong(106, 0L);
            long startTime = digest.getLong(102, 0L);

            // Scans from the end, so the match returned is the last one in the list.
            while (--i >= 0) {
                IntObjectMap y = (IntObjectMap) nextRemindersList.elementAt(i);

                if (y.getLong(106, 0L) == alarmTime &&
                    y.getLong(102, 0L) == startTime &&
                    summary.equals(y.getString(107, ""))) {

                    return y;
                }
            }
        }

        return null;
    }

    protected abstract void onRefresh(boolean silent) throws Exception;

    /**
     * Adds a reminder for every alarmed event of the account that starts between timeMin and the horizon.
     *
     * @param account
     */
    protected final synchronized void scheduleComponent(Account account, Date timeMin, boolean silent) {
        long now = timeMin.getTime();
        horizon = new Date(System.currentTimeMillis() + 90000000L);
        // Fetches events from store entry 257 that fall between timeMin and the new horizon.
        Vector records = ((CalendarStore) account.getDataStore().getEntry(257)).getAppts(timeMin, horizon);
        int records_size = records.size();
        int groupId = account.accountId;
        for (int i = 0; i < records_size; i++) {
            CalendarEvent x = (CalendarEvent) records.elementAt(i);
            // Only events with flag 1055755 set and a key 1055749 date at or after timeMin get a
            // reminder.
            if (x.getBoolean(1055755, false)) {
                Date c = x.getDate(1055749);
                if (c != null && (c.getTime() >= now)) {
                    // Each failure is logged and the loop goes on, so one bad event does not stop
                    // the others.
                    try {
                        addReminder(groupId, x.getInt(1051663, -1), x, silent);
                    } catch (Exception e) {
                        Log.error("REM! FAILED to create reminder: " + x.getString(1055745, null), e);
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * adds a reminder to the GUI and local cache
     *
     * @param silent   if true, onReminderAdded() is not called
     */
    public final synchronized void addReminder(int groupId, int nativeId, CalendarEvent x, boolean silent) {
        IntObjectMap digest = toDigest(x);
        addReminderUi(groupId, nativeId, digest);
        if (!silent) {
            try { onReminderAdded(digest); } catch (Exception e) { Log.warn("REM! adding the reminder failed", e); }
        }
    }

    protected abstract void onReminderAdded(IntObjectMap digest) throws Exception;

    private synchronized void addReminderUi(int groupId, int nativeId, IntObjectMap uiReminder) {
        long now = System.currentTimeMillis();
        // Delay in millis until the reminder should fire, from the due time (key 106) minus the
        // lead time in seconds (key 100); computeDelay() never returns less than 0.
        long offset = computeDelay(now, uiReminder.getLong(106, -1L), uiReminder.getInt(100, 0)); // in millis!

        Log.debug("REM addReminder_UI starting. Desired offset: " + offset + ", digest: " + uiReminder);

        if (uiTimerTask == null) {
            if (offset < 0) {
                return;
            }

            // The new timer starts a fresh map, so it holds only reminders that fire at this time.
            reminders = new IntObjectMap();
            addToNextList(groupId, nativeId, uiReminder);

            uiTimerTask = new ReminderTimerTask(1);
            CoreClient.scheduleTask(uiTimerTask, offset);
            
            // Stored as absolute time so that later calls can work out the remaining time from a
            // new now.
            uiTimerTask.delay = now + offset;

            scheduleAlarm(offset);

        } else {
            long millisToAlarmNow = uiTimerTask.delay - now;

            Log.info("REM Time before nextToken alert (" + uiReminder.getString(107, null) + ")= " + millisToAlarmNow);

            // Example: timer due in 600,000 ms and offset 603,000 gives a difference of 3,000,
            // under 5,000, so the reminder joins the current list; an offset of 300,000 takes the
            // earlier branch; an offset of 900,000 matches neither branch and is not stored.
            if (Math.abs(offset - millisToAlarmNow) < 5000) {
                // reminders that fire at the same time or nearly the same time share the timer
                addToNextList(groupId, nativeId, uiReminder);

            } else if (offset < millisToAlarmNow) {
                // drop the later timer and schedule again at the earlier time
                this.reminders = new IntObjectMap();

                Log.debug("REM addReminder_UI canceling UI reminder timer task."
                        + " Desired offset: " + offset
                        + ", scheduled: " + millisToAlarmNow
                        + ", task: " + uiTimerTask);

                uiTimerTask.cancel();
                uiTimerTask = null;
                cancelUiTimer();
                // With uiTimerTask now null, the recursive call takes the first branch and
                // schedules a new timer at this offset.
                addReminderUi(groupId, nativeId, uiReminder);
            }
        }
        Log.debug("REM addReminder_UI ending");
    }

    protected static long computeDelay(long now, long dueTime, int secondsEarly) {
        long alarmTime;
        long millisToStart = dueTime - now;
        
        // Example with now 0 and due time 600,000: 300 seconds early gives 300,000; 900 seconds
        // early gives -300,000, so the start-time branch returns 600,000; a due time at or before
        // now returns 0.
        if ((alarmTime = (millisToStart - 1000*secondsEarly)) > 0L) {
        	
        	Log.debug("REM Remind at: Alarm Time"); 
        	
        } else if (millisToStart > 0L) {
        	
        	Log.debug("REM Remind at: Start Time"); 
        	
        	alarmTime = millisToStart;
        } else {

            Log.debug("REM Remind at: Now"); 
            
        	alarmTime = 0L;
        }
        
        return alarmTime;
    }


    private synchronized void addToNextList(int groupId, int nativeId, IntObjectMap uiReminder) {
        ObjectList existingList = null;

        Log.debug("REM addToNextRemindersList_UI entered. NativeID: " + nativeId + ", reminder: " + uiReminder);

        // the group's map of native IDs to UI reminder lists
        IntObjectMap nextRemindersMap = reminders.getMap(groupId);
        if (nextRemindersMap == null) {
            nextRemindersMap = new IntObjectMap();
        } else {
            // An exact duplicate under the same native ID is skipped; duplicates under other
            // native IDs are only logged below and still added.
            if ((existingList = (ObjectList) nextRemindersMap.get2(nativeId)) != null &&
                findDuplicate(uiReminder, existingList) != null) {

                Log.debug("REM addToNextRemindersList_UI did NOT re-add UI reminder: " + uiReminder);
                return;
            }

            int i = nextRemindersMap.size();
            while (--i >= 0) {
                ObjectList list = (ObjectList) nextRemindersMap.valueAt(i);
                if (list != null) {
                    IntObjectMap dup;
                    if ((dup = findDuplicate(uiReminder, list)) != null) {
                        Log.warn("REM addToNextRemindersList_UI found duplicate reminder under nativeId: " +
                            nextRemindersMap.keyAt(i) + ", dup: " + dup);
                    }
                }
            }
        }

        ObjectList nextRemindersList =
            (existingList == null) ? new ObjectList() : existingList;

        nextRemindersList.add(uiReminder);
        // Both puts are needed because the map and the list may be newly created; when they
        // already exist the puts just store the same objects again.
        nextRemindersMap.put(nativeId, nextRemindersList);
        reminders.put(groupId, nextRemindersMap);

        Log.debug("REM addToNextRemindersList_UI added UI reminder: " + uiReminder);
    }

    private synchronized IntObjectMap toDigest(CalendarEvent x) {
        IntObjectMap digest = new IntObjectMap();
        String summary = x.getString(1055745, null);
        if (summary != null) {
            summary = summary.trim();
        }
        // A null, empty or whitespace-only summary becomes Strings.defaultSummary, so key 107 is
        // never empty for findDuplicate().
        digest.put(107, (summary == null || summary.length() == 0) ?
                                            Strings.defaultSummary : summary);

        String location = x.getString(1055746, null);
        digest.put(104, (location == null) ? "" : location.trim());

        String description = x.getString(1055748, null);
        digest.put(103, (description == null) ? "" : description.trim());

        // Alarm lead time converted from minutes to seconds, with 15 minutes passed as the
        // default; for example, 10 minutes gives 600.
        digest.put(100, new Integer(x.getAlarmMinutes(15) * 60));// minutes 2 secs

        // Both dates are stored as epoch millis; key 106 is the due time that computeDelay() uses.
        digest.put(106, new Long(x.getDate(1055749).getTime()));
        digest.put(102, new Long(x.getDate(1055773).getTime()));

        return digest;
    }

    public static boolean isEnabled(Account acc) {
        // A null account counts as disabled; otherwise the service handler's answer is unboxed as
        // a Boolean.
        return (acc != null && (Boolean) acc.serviceHandler.call((short) 257, 0, -1)) ?
                true :
                false;
    }

    protected final Enumeration enumerateReminders() {
        return new ReminderEnumeration(this);
    }

    protected abstract void onAlarm(int accountId);

    protected abstract void setActive(boolean silent);

    protected abstract void onEnable(boolean silent);

    protected abstract void scheduleAlarm(long offset);

    protected abstract void cancelUiTimer();

    protected abstract void showMessage(String m);

    protected abstract String formatTime(Date d, boolean time);
}
