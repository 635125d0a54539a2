/*
 * A timer task that runs one calendar job for an account, chosen by the code passed to the
 * constructor. Code 3 keeps the stored sync window end in step with Account.getSyncDateRange and
 * reschedules the account's refresh task. Code 4 expands the calendar store's indices. Code 1
 * prunes old messages and appointments. Any other code does nothing, and codes 3 and 4 act only
 * while the account's calendar is enabled.
 */
package unnamed;

import java.util.Date;
import java.util.Random;
import java.util.TimeZone;
import java.util.TimerTask;

final class CalendarSyncTask extends TimerTask {

    public CalendarSyncTask(Account account, int task) {
        calendar = account;
        taskType = -1;
        taskType = task;
    }

    public final void run() {
        switch (taskType) {
        case 3: // '\003'
            if (calendar.isCalendarEnabled()) {
                // This branch sets updating further down, so expansion with false happens only
                // once updating is already set when the task runs.
                if (calendar.updating) {
                    CalendarStore calendarstore;
                    calendarstore = (CalendarStore)calendar.dataStore.
                        getEntry(257);
                    calendarstore.expandIndices(false);
                }
                TimeZone timezone = DateUtil.defaultZone();
                Date adate[] = Account.getSyncDateRange(timezone, false);
                Date date = (Date)calendar.serviceHandler.lookupSettingAt(
                        (short)257, 0, 3);
                // The setting is written and committed only when the new range end differs from
                // the stored one, so an unchanged window costs no commit.
                if (adate[1].getTime() != date.getTime()) {
                    calendar.serviceHandler.setPending(new SettingValue(
                            (short)257, 0,
                            3,
                            adate[1]), true);
                    calendar.serviceHandler.commit(false);
                    Log.warn("Updating Calendar Sync Window");
                }
                calendar.updating = true;
                TimeZone timezone1 = timezone;
                Date date1 = DateUtil.todayIn(timezone1);
                java.util.Date date2 = DateUtil.dateAtOffset(
                        date1.getTime(), timezone1);
                long l = date2.getTime();
                long l1 = System.currentTimeMillis();
                // Delay is the target time minus now, plus nextInt() % 1200000, which lies between
                // -1199999 and 1199999 ms. The refresh therefore lands up to about 20 minutes
                // either side of the target.
                long l2 = (l - l1) + ((new Random()).nextInt() % 1200000);
                calendar.restartRefreshTimer();
                CoreClient.scheduleTask(calendar.refreshTask, l2);
            }
            break;
        case 4: // '\004'
            if (calendar.isCalendarEnabled()) {
                CalendarStore calendarstore1 = (CalendarStore)calendar.
                    dataStore.getEntry(257);
                calendarstore1.expandIndices(true);
            }
            break;
        case 1: // '\001'
            calendar.dataStore.getItemStore().pruneOldMessages();
            CalendarStore calendarstore2 = (CalendarStore)calendar.
                dataStore.getEntry(257);
            // A missing calendar entry skips only the appointment purge, because messages were
            // already pruned above.
            if (calendarstore2 != null) {
                calendarstore2.purgeOldAppts();
            }
            break;
        default:
            break;
        }
    }

    private final Account calendar;
    private int taskType;

}
