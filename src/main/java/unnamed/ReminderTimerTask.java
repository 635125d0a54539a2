/*
 * Timer job for reminders whose type chooses the work done in run. Type 1 shows a message listing
 * all pending reminders, 2 marks them fired without a message and only while online, 3 refreshes
 * the reminder manager, and 4 extends scheduling and reschedules itself. Any other type goes to
 * the manager's onAlarm. Each run first checks ReminderManager.shutDown and does nothing after
 * shutdown, and reminders are enumerated and fired while synchronized on the manager instance.
 */
package unnamed;

import java.util.Date;
import java.util.Enumeration;
import java.util.TimerTask;

public final class ReminderTimerTask extends TimerTask {
    private int type;
    protected Object data;
    protected long delay;

    /**
     * Builds a task with no data; type chooses the job in run.
     */
    protected ReminderTimerTask(int type) {
        this.type = type;
    }

    // The given type is ignored; tasks built with data always run as type 3.
    protected ReminderTimerTask(int type, Object data) {
        this(3);
        this.data = data;
    }

    /**
     * Any Throwable is logged instead of escaping run, because in java.util.Timer an exception
     * that escapes a task ends the timer thread and its other tasks.
     */
    public final void run() {
        if (ReminderManager.shutDown) {
            Log.warn("REM? Timer task aborted due to shut down: " + this);
        } else {
            Log.debug("REM Timer task starting: " + this);

            try {
                Enumeration reminders;
                switch (this.type) {
                    case 1:
                        Log.debug("REM SHOW_REMINDER starting");

                        try {
                            // Pauses two seconds before the reminders are gathered; an interrupt
                            // only cuts the pause short.
                            DateUtil.sleepMillis(2000L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // Each reminder adds lines for the start time (key 106, in milliseconds),
                        // summary (107), location (103) and note (104), and is marked fired in the
                        // same pass under the manager's lock. The message is shown, and the
                        // manager refreshed, after the lock is released.
                        StringBuffer message = new StringBuffer();
                        synchronized(ReminderManager.instance) {
                            reminders = ReminderManager.instance.enumerateReminders();

                            while (reminders.hasMoreElements()) {
                                IntObjectMap reminder = (IntObjectMap) reminders.nextElement();
                                message.append('\n');
                                message.append(Strings.startLabel);
                                message.append(' ');
                                message.append(ReminderManager.instance.formatTime(new Date(reminder.getLong(106, 0L)), false));
                                message.append('\n');
                                message.append(Strings.summaryLabel);
                                message.append(' ');
                                message.append(reminder.getString(107, (String) null));
                                message.append('\n');
                                message.append(Strings.locationLabel);
                                message.append(' ');
                                message.append(reminder.getString(103, (String) null));
                                message.append('\n');
                                message.append(Strings.noteLabel);
                                message.append(' ');
                                message.append(reminder.getString(104, (String) null));
                                message.append('\n');
                                ReminderManager.instance.onReminderFired(reminder);
                            }
                        }

                        ReminderManager.instance.showMessage(message.toString());
                        ReminderManager.instance.refresh(true);
                        Log.debug("REM SHOW_REMINDER ending");
                        break;
                    case 2:
                        // While offline, the task returns without touching the reminders.
                        if (!CoreClient.getInstance().isOnline()) {
                            Log.debug("REM CANCEL_PIM_REMINDER aborted in background");
                            return;
                        }

                        Log.debug("REM CANCEL_PIM_REMINDER starting");
                        synchronized(ReminderManager.instance) {
                            // The loop body is empty: the update clause fires each reminder as it
                            // is taken from the enumeration.
                            for (reminders = ReminderManager.instance.enumerateReminders(); reminders.hasMoreElements(); ReminderManager.instance.onReminderFired((IntObjectMap) reminders.nextElement())) {
                            }
                        }

                        Log.debug("REM CANCEL_PIM_REMINDER ending");
                        break;
                    case 3:
                        ReminderManager.instance.refresh(false);
                        break;
                    case 4:
                        Account account;
                        // An account without reminders enabled is treated as no account, which
                        // ends the chain of extension tasks.
                        if (!ReminderManager.isEnabled(account = CoreClient.getStore().getCurrentAccount())) {
                            account = null;
                        }

                        synchronized(ReminderManager.instance) {
                            if (account != null) {
                                try {
                                    // A failure to retire expired reminders is logged, and
                                    // scheduling continues anyway.
                                    ReminderManager.instance.onRefresh(false);
                                } catch (Exception e) {
                                    Log.warn("REM FAILED to retire expired PIM reminders during extension task.", e);
                                }

                                ReminderManager.instance.scheduleComponent(account, ReminderManager.instance.horizon, false);
                                // Cancelling the previous task before storing the new one keeps a
                                // single pending extension task in refreshTask.
                                if (ReminderManager.refreshTask != null) {
                                    ReminderManager.refreshTask.cancel();
                                }

                                // Run the extension again in an hour
                                ReminderManager.refreshTask = new ReminderTimerTask(4);
                                CoreClient.scheduleTask(ReminderManager.refreshTask, 3600000L);
                            } else {
                                ReminderManager.refreshTask = null;
                            }
                            break;
                        }
                    default:
                        // Types other than 1 to 4 are passed to the manager unchanged.
                        ReminderManager.instance.onAlarm(this.type);
                }
            } catch (Throwable e) {
                Log.error("REM! Timer task FAILED: " + this, e);
                e.printStackTrace();
            }

        }
    }

    /**
     * run uses this in its log lines to name the task.
     */
    public final String toString() {
        return "ReminderTimerTask[type= " + this.type + ", data= " + this.data + ']';
    }
}
