/*
 * Deletes the calendar events recorded in persistent store 11 and then deletes the store itself.
 * deleteOldReminders reads record 1 into a nested map of groups, categories and entries and passes
 * it to deleteReminders. For each entry, deleteReminders rebuilds a summary string (capped with
 * "..." or padded with "___"), searches the PIM event list with it, and deleteMatchingEvents
 * removes only the events whose summary equals it exactly. The event list is opened lazily and
 * returned, so the caller can close it in a finally block.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.pim.Event;
import javax.microedition.pim.EventList;

public final class PimReminderCleaner {

    /**
     * maxLength is the total length of the rebuilt summary, ellipsis included.
     */
    private static int ellipsisLength = "...".length();
    private static int maxLength;

    static {
        // Length cap of the searched summary, depending on the device
        if (Config.highResolution) {
            maxLength = 100;
        } else if (!Config.fullKeyboard) {
            if (Config.qvgaScreen) {
                maxLength = 32;
            } else if (Config.narrowScreen) {
                maxLength = 32;
            } else if (Config.tinyScreen) {
                maxLength = 14;
            } else if (Config.wideScreen) {
                maxLength = 38;
            } else {
                maxLength = 50;
            }
        } else {
            maxLength = 50;
        }
    }

    /**
     * Exceptions are logged and not rethrown, so the remaining entries are still processed. A null
     * contents value deletes every event that the search returns.
     */
    private static void deleteMatchingEvents(EventList eventList, Event searchItem, String contents) {
        // items() may return more than exact matches, so compare the summary of each one
        try {

            Enumeration items = eventList.items(searchItem);
            while (items.hasMoreElements()) {
                Event retval = (Event) items.nextElement();
                if ((contents == null) || contents.equals(retval.getString(Event.SUMMARY, 0))) {
                    eventList.removeEvent(retval);
                    Log.info("REM Deleted Kansas PIM event, " + PimReminders2.dumpEvent(retval, null));
                }
            }

        } catch (Exception e) {
            Log.error("REM Could not delete Kansas PIM event; maybe native PIM app is active? Search event: " + PimReminders2.dumpEvent(searchItem, null), e);
        }
    }

    /**
     * Returns false only when the store does not exist. Once the store has been opened, it is
     * deleted in the finally block and true is returned, even if reading or deleting events
     * failed.
     */
    public static boolean deleteOldReminders() {
        if (!Persistence.hasStore(11)) {
            // Old cache does not exist
            return false;
        }
        Persistence reminders = null;
        try {
            reminders = Persistence.openStore(11);
            if (reminders != null && !reminders.isClosed()) {
                Log.info("REM Old Kansas reminder data store found");
                EventList eventList = null;
                try {
                    // Read and delete calendar items
                    IntObjectMap calendar = (IntObjectMap) DataSerializer.fromBytes(reminders.readRecord(1));
                    if (calendar != null) {
                        eventList = deleteReminders(calendar);
                    }

                } finally {
                    // Errors from closing the list are ignored, so the store deletion in the outer
                    // finally block still runs.
                    if (eventList != null) {
                        try {
                            eventList.close();
                        } catch (Exception ignored) {
                        }
                    }
                    Log.info("REM Done deleting individual Kansas PIM reminders");
                }
            }
        } catch (Exception e) {
            Log.error("REM! FAILED to get old Kansas reminder data: " + e, e);
            e.printStackTrace();

        } finally {
            if (reminders != null) {
                reminders.deleteStore();
                Log.info("REM Old Kansas reminder data deleted");
            }
        }
        return reminders != null;
    }

    /**
     * Walks groups, categories and entries from the last index down, skipping null groups. A
     * failure on one entry is logged and the next entry is tried, while a failure at group level,
     * such as opening the list, skips that group.
     */
    private static EventList deleteReminders(IntObjectMap reminders) {
        Log.info("REM Starting to delete individual Kansas PIM reminders");

        EventList eventList = null;
        for (int i = reminders.size(); --i >= 0;) {
            IntObjectMap vevent = (IntObjectMap) reminders.valueAt(i);
            if (vevent == null) {
                continue;
            }

            try {
                if (eventList == null) {
                    // The event list is opened only when the first non-null group is reached, so
                    // an empty map returns null and nothing has to be closed.
                    eventList = PimReminders2.openPimList(true);
                }

                for (int categories = vevent.size(); --categories >= 0;) {
                    ObjectList category = (ObjectList) vevent.valueAt(categories);
                    for (int events = category.size(); --events >= 0;) {
                        IntObjectMap entry = (IntObjectMap) category.elementAt(events);
                        String contents = null;
                        try {
                            contents = entry.getString(107, "");
                            int capLength = maxLength - ellipsisLength;
                            StringBuffer buffer = new StringBuffer(contents);
                            if (buffer.length() > capLength) {
                                buffer.setLength(capLength);
                                buffer.append("...");
                            } else {
                                buffer.append("___");
                            }
                            String searchText = buffer.toString();

                            // Build a search event with the padded summary
                            Event event = PimReminders2.createStringEvent(eventList, 107, searchText);

                            deleteMatchingEvents(eventList, event, searchText);

                        } catch (Exception e) {
                            Log.error("REM! FAILED to delete Kansas PIM reminder: " + contents, e);
                            e.printStackTrace();
                        }
                    } // for events
                }  // for reminder fields
            } catch (Exception e) {
                Log.error("REM! ERROR while deleting Kansas PIM reminders: " + e, e);
                e.printStackTrace();
            }
        }

        return eventList;
    }
}
