/*
 * Mirrors app reminders into the device calendar through the JSR-75 PIM EventList, and later
 * deletes them or takes their alarms off. At class load it measures how many characters the
 * LOCATION, NOTE and SUMMARY fields keep. It also picks a "special field" (a category, UID, NOTE
 * or LOCATION marker) that tags every event it writes, and caches both results and a disabled flag
 * in CoreClient generic info slots 16, 17 and 18. onReminderAdded first deletes any matching
 * tagged event and then commits a new one. updateReminderOffset measures, once a day at 2am, how
 * far the PIM shifts stored start times, and matching and retirement allow for that offset.
 * onRefresh retires old tagged events, and timer tasks held in static fields retry failed
 * refreshes every ten minutes.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;

import javax.microedition.midlet.MIDlet;
import javax.microedition.pim.Event;
import javax.microedition.pim.EventList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;

/**
 * Only one instance exists, built in the static block; every mutating entry point is synchronized
 * on it and shares the static task, offset and field state below.
 */
public final class PimReminders
extends ReminderManager
{
    //..............................................................................
    // candidate fields for tagging our events; 1 stands for the special category
    private static int [] candidateFieldsDefault = {
        1, Event.UID, Event.NOTE, Event.LOCATION
    };
    /**
     * Used instead of the default list when Config.useAltCandidates is set; it drops UID, so the
     * order tried is category, NOTE, LOCATION.
     */
    private static int [] candidateFieldsAlt = {
        1, Event.NOTE, Event.LOCATION
    };
    /**
     * Text written to NOTE on each added event, built once by probeSpecialFields and cut to the
     * NOTE limit; null when NOTE is unsupported or its limit is 0.
     */
    private static String reminderTag;
    /**
     * Any other value is a field id from the candidate lists; only identifySpecialField assigns
     * it.
     */
    private static int specialField; // -1: none found, -255: PIM access denied
    private static final int dummyTagLength = "XOHDLQTN___".length();
    /**
     * Lower bound for the field-length search, so a field counts as usable only if it keeps at
     * least the whole tag text.
     */
    private static final int defaultMaxLength = dummyTagLength;
    /**
     * maxLengths uses this order, so index 0 is LOCATION, 1 is NOTE and 2 is SUMMARY; a -1 there
     * marks an unsupported field and makes formatString return null for it.
     */
    private static final int [] stringFieldIds = {Event.LOCATION, Event.NOTE, Event.SUMMARY};
    private static final int [] maxLengths = new int [stringFieldIds.length];
    private static String categoryName = Strings.PIM_CATEGORY;
    /**
     * Room taken by the "..." that formatString puts after truncated text.
     */
    private static int ellipsisLength = "...".length();

    /**
     * Assigned after probing, so its constructor already sees the probed limits and the chosen
     * special field.
     */
    private static final PimReminders pimInstance;

    /**
     * Shift the PIM applied to a stored start, measured as written minus read back; it is
     * subtracted from app times before matching and added back when rounding disarmed events.
     */
    private static long reminderOffsetMillis;
    /**
     * Seed for UID marker values; each UID value written for an event uses it and then bumps it by
     * one.
     */
    private static long uniqueCounterStart;


    /**
     * Probing must run first: when a field cannot keep even the tag, probing has already set the
     * disabled flag and identification is skipped.
     */
    static //..............................................................................
    {
        if (probeSpecialFields()) {
            identifySpecialField();
        }
        pimInstance = new PimReminders();
        uniqueCounterStart = System.currentTimeMillis();
    }


    /**
     * Retries identification while the last attempt hit a SecurityException, so access granted
     * later is picked up on the next call; callers also check isPimDisabled for the no-field case.
     */
    private static boolean isAvailable() //..............................................................................
    {
        if (specialField == -255) {
            identifySpecialField();
        }
        if (specialField == -255) {
            return false;
        }
        return true;
    }


    /**
     * Measures the PIM offset without a refresh, since pimInstance is still unassigned while the
     * static block runs this.
     */
    private PimReminders() //..............................................................................
    {
        if (PimReminders2.enabled) {
            updateReminderOffset(false);
        }
    }


    public static PimReminders getInstance() //..............................................................................
    {
        return pimInstance;
    }


    /**
     * Cancels the pending alarm task, then, unless this call is itself a retry, runs a forced
     * refresh. A retirement retry already queued is relabelled with data TRUE so its later runs
     * count as refresh retries. On failure a repeating type-3 task marked TRUE is queued if none
     * exists, so there is never more than one retry task.
     */
    protected final synchronized void onEnable(boolean isRetry) //..............................................................................
    {
        if (PimReminders2.enabled && pendingTimerTask != null) {
            Log.debug("REM doRefresh() canceling PIM timer task "+ pendingTimerTask);
            pendingTimerTask.cancel();
            pendingTimerTask = null;
        }
        if ( !PimReminders2.enabled || isPimDisabled() || isRetry ) {
            return;
        }
  	    try {
            if (retryTask != null) {
                if (retryTask.data != BoolValues.TRUE) { // this task will now become a refresh retry task
                    Log.debug("REM PIM retirement retry task is now a refresh retry task");
                    retryTask.data = BoolValues.TRUE;
                }
            }
            onRefresh(true);
            // Getting here means onRefresh did not throw, so the repeating retry is no longer
            // needed.
            if (retryTask != null) {
                Log.debug("REM PIM refresh retry OK (so far)");
                retryTask.cancel();
                retryTask = null;
            }
        } catch (final Throwable e) {
            if (retryTask != null) {
                Log.error("REM! PIM refresh failed AGAIN, will retry later.", e);
            } else {
                Log.error("REM! PIM refresh failed.  Will retry later.", e);
                CoreClient.scheduleTask(retryTask = new ReminderTimerTask(3, BoolValues.TRUE),
                        10*60*1000L, 10*60*1000L);  // retry every 10 minutes
            }
        }
    }

    /**
     * Both fields are shared by the synchronized methods: pendingTimerTask is the one queued
     * alarm, and retryTask is the one repeating retry, whose data TRUE marks a refresh retry and
     * any other value a retirement retry.
     */
    private static ReminderTimerTask pendingTimerTask;
    private static ReminderTimerTask retryTask;


    /**
     * Queues a type-2 task ten seconds before the given delay, clamped at zero; e.g. 65000 gives
     * 55000 and 4000 gives 0. Any earlier pending task is cancelled first, so only the latest
     * alarm runs.
     */
    protected final synchronized void scheduleAlarm(final long millis) //..............................................................................
    {
        if (PimReminders2.enabled && !isPimDisabled()) {
            if (pendingTimerTask != null) {
                pendingTimerTask.cancel();
            }
            pendingTimerTask = new ReminderTimerTask(2);
            long delay = millis - 10000;
            if (delay < 0) {
                delay = 0;
            }
            CoreClient.scheduleTask(pendingTimerTask, delay);
        }
    }


    protected final synchronized void cancelUiTimer() //..............................................................................
    {
        if (PimReminders2.enabled && pendingTimerTask != null) {
            Log.debug("REM doReminderGroupEmpty_UI() canceling PIM timer task "+ pendingTimerTask);
            pendingTimerTask.cancel();
            pendingTimerTask = null;
        }
    }


    /**
     * Runs a forced refresh as retirement. Success cancels only a retirement retry (data not TRUE)
     * and leaves a refresh retry owned by onEnable; failure starts a repeating type-3 retry when
     * no retry exists yet.
     */
    protected final synchronized void setActive(final boolean isRetry) //..............................................................................
    {
        if (PimReminders2.enabled && !isPimDisabled() && !isRetry) {
            try {
                onRefresh(true);
                if (retryTask != null && retryTask.data != BoolValues.TRUE) {
                    Log.debug("REM PIM retirement retry OK");
                    retryTask.cancel();
                    retryTask = null;
                }
            } catch (final Exception e) {
                if (retryTask == null) {
                    Log.error("REM! PIM retirement failed.  Will retry later.", e);
                    CoreClient.scheduleTask(retryTask = new ReminderTimerTask(3),
                            10*60*1000L, 10*60*1000L); // retry every 10 minutes
                } else if (retryTask.data != BoolValues.TRUE) {
                    Log.error("REM! PIM retirement failed AGAIN, will retry later.", e);
                }
            }
        }
    }



    /**
     * Deletes the tagged calendar event for each digest in the fired list. Dates come from
     * normalizeTimes when that succeeds, else from the raw digest start and end. One EventList
     * serves the whole list and is closed in finally; an exception aborts the digests not yet
     * handled.
     */
    protected final synchronized void onReminderListFired(final ObjectList reminderList) //..............................................................................
    {
        if ( !PimReminders2.enabled || reminderList == null || isPimDisabled() ) {
            return;
        }
    	EventList eventList = null;
        try {
            eventList = PimReminders2.openPimList(true);
    		for (int i = reminderList.size(); --i >= 0;) {
                final EventDigest digest = (EventDigest)reminderList.elementAt(i);
                long start, end;
                final long [] altDates = calculateTimes(digest);
                // Checked again for each digest, because isAvailable may re-run identification and
                // the disabled flag may change during the loop.
                if (PimReminders2.enabled && isAvailable() && !isPimDisabled()) {
                    if (altDates != null) {
                        start = altDates[0];
                        end = altDates[1];
                    } else {
                        start = digest.start;
                        end = digest.end;
                    }
            		deleteMatchingEvents(eventList, start, end, digest.summary, true, digest, altDates);
                }
            }
        } catch (final Exception e) {
            Log.error("REM! doClearReminders(ArrayList) FAILED", e);
            e.printStackTrace();
        } finally {
            if (eventList != null) {
                try { eventList.close(); } catch (final Exception e) {}
            }
        }
    }


    /**
     * Reads start, end and summary from either a CalendarEvent (by its numeric keys) or a plain
     * map (keys 106, 102 and 107, with -1 or null when missing); times, when given, override the
     * stored dates. It then deletes each tagged PIM event with that summary and those dates and
     * returns the summary cut to the SUMMARY limit, so a caller that adds an event next replaces
     * rather than duplicates it.
     */
    private static String formatSummary(final EventList eventList, final IntObjectMap digest, final long [] times, final boolean alreadyRounded)
    //..............................................................................
    {
        if ( !PimReminders2.enabled || !isAvailable() || isPimDisabled() ) {
            return null;
        }
        long start, end;
        String summary;
        if (digest instanceof CalendarEvent) {
            if (times != null) {
                start = times[0];
                end = times[1];
            } else {
                final Date startDate = ((CalendarEvent)digest).getDate(1055749),
                    endDate = ((CalendarEvent)digest).getDate(1055773);
                start = startDate != null ? startDate.getTime() : -1L;
                end = endDate != null ? endDate.getTime() : -1L;
            }
            summary = ((CalendarEvent)digest).getString(1055745, null);
        } else {
            if (times != null) {
                start = times[0];
                end = times[1];
            } else {
                start = digest.getLong(106, -1L);
                end = digest.getLong(102, -1L);
            }
            summary = digest.getString(107, null);
        }
		return deleteMatchingEvents(eventList, start, end, summary, true, digest, times);
	}


    /**
     * The summary is cut to the SUMMARY limit first, so it equals what an earlier add stored; a
     * null result, as for an unsupported SUMMARY, ends the call. The PIM search by summary can
     * return loose hits, so a hit must also carry the marker when alreadyRounded is true, and have
     * the exact summary and start and end dates accepted by hasMatchingDate with the current
     * offset.
     */
    private static String deleteMatchingEvents(final EventList eventList, final long start, final long end, String summary,
            final boolean alreadyRounded, final Object forDebugging, final long [] altDates) //..............................................................................
    {
        summary = formatString(summary, null, maxLengths[2]);
        if (summary == null) {
            return null;
        }
        final Event searchEvent = PimReminders2.createStringEvent(eventList, Event.SUMMARY, summary);
        Log.info("REM Deleting "+ (alreadyRounded ? "Special" : "ALL") +" PIM events that match: "+ forDebugging +", altDates: "+ formatTimes(altDates));
        // Set when any hit passes the marker check; used only for the closing log line.
        boolean specialFound = false;
        try {
            Event pimEvent;
            for (final Enumeration items = eventList.items(searchEvent);  items.hasMoreElements();)
            {
            	pimEvent = (Event)items.nextElement();
                if (alreadyRounded && !matchesSpecialField(pimEvent, specialField)) {
                    continue;
                }
                specialFound = true;
                // hasMatchingDate subtracts the offset from the app times, which puts them on the
                // same footing as the shifted dates the PIM stored.
                if ((summary == null || summary.equals(pimEvent.getString(Event.SUMMARY, 0)))  &&
                        hasMatchingDate(pimEvent, start, Event.START, reminderOffsetMillis) &&
                        hasMatchingDate(pimEvent, end, Event.END, reminderOffsetMillis))  {
                    Log.info("REM Deleting matching PIM event: "+ dumpEvent(pimEvent));
                    eventList.removeEvent(pimEvent);
                } else {
                    Log.verbose("REM Not deleting loosely matching PIM event: "+ dumpEvent(pimEvent));
                }
            }
        } catch (final Exception e) {
            // A single failed search or removal ends the scan, so events not yet reached stay in
            // the PIM.
            Log.warn("REM Could not delete one or more matching events; is native PIM app active? Search event: "+
                dumpEvent(searchEvent), e);
        }
        if ( !specialFound ) {
            Log.info("REM No matching events to delete.");
        }
        return summary;
    }


    /**
     * Joins the times with a comma and a space for logs, e.g. {1000, 61000} gives "1000, 61000"; a
     * null array gives the text null.
     */
    private static final String formatTimes(final long [] times) //..............................................................................
    {
        if (times != null) {
            final int len = times.length;
            final StringBuffer sb = new StringBuffer();
            for (int i = 0;  i < len;  i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(times[i]);
            }
            return sb.toString();
        } else {
            return "null";
        }
    }


    /**
     * Compares the event's first date in pimField with millis minus shiftMillis, treating a
     * missing date as -1. A later event time matches only within 29 seconds, and only when a shift
     * is set. An earlier one matches back to the start of its 5-minute slot, minus the same bias.
     * E.g. with no shift and a target of 610000, event times 600000 through 610000 match, while
     * 599999 and 610001 do not.
     */
    private static boolean hasMatchingDate(final Event event, final long millis, final int pimField, final long shiftMillis)
    //..............................................................................
    {
    	final long millis0 = millis - shiftMillis;

    	long eventMillis = event.countValues(pimField) > 0 ? event.getDate(pimField, 0) : -1L;

    	long bias = shiftMillis != 0 ? 29000L : 0L; // allow 29-second error when shifts are in effect
        boolean matches = eventMillis == millis0;
        if (!matches) {
            if (eventMillis > millis0) {
                matches = eventMillis <= millis0 + bias;
            } else {
                matches = eventMillis >= millis0 - (millis0 % (5*60000L)) - bias; // match by the 5-minute interval
            }
        }

        Log.verbose("REM hasMatchingDate() for summary: "+ event.getString(Event.SUMMARY, 0) +", input time: "+ millis
                +", offset: "+ shiftMillis +", event time: "+ eventMillis +", isMatching: "+ matches);
        return matches;
    }


    /**
     * Removes the PIM copy of a reminder that has gone off, but only while the client is online;
     * offline the event is left as it is. The deletion happens inside formatSummary, whose
     * returned summary is not used here.
     */
    protected final synchronized void onReminderFired(IntObjectMap digest)
    //..............................................................................
    {
        if ( !PimReminders2.enabled || isPimDisabled() ) {
            return;
        }
        if ( !CoreClient.getInstance().isOnline() ) {
            Log.info("REM NOT disarming PIM reminder in background. Digest: "+ digest);
            return;
        }
        Log.info("REM Disarming reminder in foreground. Digest: "+ digest);
        PIMList eventList = null;
        try {
            eventList = PimReminders2.openPimList(true);
            formatSummary((EventList)eventList, digest, reminderTimes(digest), true);
        } catch (final Exception e) {
            Log.error("REM FAILED to disarm PIM reminder "+ digest, e);
            e.printStackTrace();
        } finally {
            if (eventList != null) {
                try { eventList.close(); } catch (final Exception e) {}
            }
        }
    }


    /**
     * Writes one tagged PIM event for a reminder whose start (key 106) lies from now up to 25
     * hours (90000000 ms) ahead. formatSummary first deletes any earlier copy; then summary,
     * dates, alarm, location, note and marker are set before one commit. step records how far it
     * got for the error log, and failures are rethrown after the list is closed.
     */
    protected final synchronized void onReminderAdded(final IntObjectMap reminder) throws Exception //..............................................................................
    {
        if ( !PimReminders2.enabled || !isAvailable() || isPimDisabled() ) { // reminders and PIM access must be enabled
            return;
        }
        Log.info("REM addReminder_PIM starting. Digest: "+ reminder);
        final long now = System.currentTimeMillis();
        final long eventStart = reminder.getLong(106, -1L);
        if ( eventStart < now || eventStart >= now + 90000000L) {
            Log.info("REM addReminder_PIM exiting because event is outside the reminder window");
            return;
        }
        EventList eventList = null;
        int step = 0;
        try {
		    eventList = PimReminders2.openPimList(true);
            step = 1;
            final long [] altDates = reminderTimes(reminder);
            step = 2;
            final String summary = formatSummary(eventList, reminder, altDates, true);
            if (summary == null) {
                Log.warn("REM? addReminder_PIM exiting because it cannot format the summary");
                return;
            }
            step = 3;
            final Event event = PimReminders2.createStringEvent(eventList, Event.SUMMARY, summary);
            step = 4;
            setDateValue(event, Event.START, altDates[0]);
            step = 5;
            setDateValue(event, Event.END, altDates[1]);
            step = 6;
            // Key 100 holds the alarm lead time in seconds, 0 when absent.
            int alarmSeconds = reminder.getInt(100, 0);
            step = 7;
            // When now plus the delay from computeDelay reaches the event start, the lead is set
            // to 0 so the PIM alarm falls on the start itself.
            if (eventStart <= now + ReminderManager.computeDelay(now, eventStart, alarmSeconds)) {
                alarmSeconds = 0;
            }
            step = 8;
            // With a lead still set, e.g. 900 seconds on an event starting in 10 minutes, the
            // alarm time already lies 5 minutes in the past, so nothing is written.
            if (eventStart - alarmSeconds*1000 < now) {
                Log.info("REM addReminder_PIM exiting because reminder time has passed");
                return;
            }
            step = 9;
            setIntValue(event, Event.ALARM, alarmSeconds);
            step = 10;
            // Location must be set before the marker, because a LOCATION marker is built from the
            // location already on the event.
            if (eventList.isSupportedField(Event.LOCATION)) {
                step = 11;
                setStringValue(event, Event.LOCATION, formatString(reminder.getString(103, null), null, maxLengths[0]));
            }
            step = 12;
            // When NOTE is itself the marker field, the marker step below writes the tag instead.
            if (specialField != Event.NOTE && eventList.isSupportedField(Event.NOTE)) {
                step = 13;
                setStringValue(event, Event.NOTE, reminderTag);
            }
            step = 14;
            // setStringValue ignores a null value, which specialFieldValue returns for the -1
            // field.
            if (PimReminders2.enabled && !isPimDisabled()) {
                setStringValue(event, specialField, specialFieldValue(specialField, event));
            }
            step = 15;
            event.commit();
            step = 16;
            Log.info("REM addReminder_PIM added event (data provided to PIM API): "+ dumpEvent(event));
        } catch (final Exception e) {
            Log.error("REM! addReminder_PIM FAILED to add event: "+ reminder +", step: "+ step, e);
            e.printStackTrace();
            throw e;
        } finally {
            if (eventList != null) {
                try { eventList.close(); } catch (final Exception e) {}
            }
            Log.info("REM addReminder_PIM ending");
        }
    }


    /**
     * Normalizes a digest's start and end, returning null instead of throwing so that callers fall
     * back to the raw digest times.
     */
    private long [] calculateTimes(final EventDigest digest)
    //..............................................................................
    {
        long [] result = null;
        try {
            result = normalizeTimes(digest.start, digest.end);
        } catch (final Exception e) {
            Log.error("REM! FAILED to calculate PIM reminder time fields for "+ digest, e);
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Like calculateTimes, but reads the dates from a CalendarEvent or from keys 106 and 102 of a
     * plain map, with -1 for a missing date. onReminderAdded indexes the result directly, so a
     * null here surfaces as an exception at its step 4.
     */
    private long [] reminderTimes(final IntObjectMap digest)
    //..............................................................................
    {
    	long [] result = null;
    	try {
    		long start;
            long end;
            if (digest instanceof CalendarEvent) {
                final Date startDate = ((CalendarEvent)digest).getDate(1055749),
                    endDate = ((CalendarEvent)digest).getDate(1055773);
                start = startDate != null ? startDate.getTime() : -1L;
                end = endDate != null ? endDate.getTime() : -1L;

            } else {
                start = digest.getLong(106, -1L);
    	        end = digest.getLong(102, -1L);
            }
            result = normalizeTimes(start, end);
    	} catch (final Exception e) {
            Log.error("REM! FAILED to calculate PIM reminder time fields for "+ digest, e);
            e.printStackTrace();
    	}
		return result;
    }


    /**
     * A zero-length event gets a one-minute end, e.g. start 600000 and end 600000 become 600000
     * and 660000. With Config.timezoneAware, an event that ends on a later day in the default zone
     * is cut to 23:59:59.999 of its start day; otherwise both times pass through unchanged.
     */
    private static long [] normalizeTimes(long start, long end)
    //..............................................................................
    {
        if (start == end) {
            end += 60000L;
        } else if (Config.timezoneAware) {
            final TimeZone defZone = DateUtil.defaultZone();
            final Date startDate = new Date(start);
            final Date endDate = new Date(end);
            if ( !DateUtil.isSameDay(startDate, endDate, defZone) ) {
                final Calendar c = Calendar.getInstance(defZone);
                c.setTime(startDate);
                DateUtil.setTimeFields(c, 23,59,59,999);
                end = c.getTime().getTime();
            }
        }
        return new long[] { start, end };
    }



    /**
     * Fits s plus an optional tag into maxLength characters: the tag follows a single space, and s
     * is cut and given "..." when too long. A negative maxLength (unsupported field) gives null,
     * and a null s counts as empty. E.g. maxLength 20, tag "[.]" and a 30-character s keep 13
     * characters, then "...", a space and the tag, 20 in all; if no room is left after the
     * ellipsis, only the tag is returned.
     */
    private static String formatString(String s, String otherDataTag, final int maxLength)
    //..............................................................................
    {
        int len;
        if (maxLength < 0) {
            return null;
        } else if (s == null) {
            s = "";
        }
        if (otherDataTag == null) {
            otherDataTag = "";
        }
        len = s.length();
        final int tagLength = otherDataTag.length();
        if (maxLength < tagLength) {
            Log.warn("REM? FAILED to format string \""+ s +"\" because maxLength("+ maxLength +") < suffixLength("+ tagLength +')');
            s = "";
        } else if (maxLength == tagLength) {
            if (len > 0) {
                Log.warn("REM? FAILED to include \""+ s +"\" in formatted string because maxLength("+ maxLength +") == suffixLength("+ tagLength +')');
            }
            s = otherDataTag;
        } else if (len == 0) {
            s = otherDataTag;
        } else {
            int macLen = maxLength;
            if (tagLength > 0) {
                macLen -= tagLength + 1;
            }
            if (len > macLen) {
                if ((macLen -= ellipsisLength) > 0) {
                    final StringBuffer sb = new StringBuffer(s);
                    sb.setLength(macLen);
                    sb.append("...");
                    if (tagLength > 0) {
                        sb.append(' ').append(otherDataTag);
                    }
                    s = sb.toString();
                } else {
                    Log.warn("REM? FAILED to include \""+ s +"\" in formatted string because not enough room even for ellipses");
                    s = otherDataTag;
                }
            } else if (tagLength > 0) {
                final StringBuffer sb = new StringBuffer(s);
                s = sb.append(' ').append(otherDataTag).toString();
            }
        }
        return s;
	}


    /**
     * Queues a one-shot type-5 task after millis. onAlarm answers it by measuring the offset
     * again, and that measurement queues the next 2am run, which keeps a daily cycle going.
     */
    public static void scheduleRetirement(final long millis) //..............................................................................
    {
        if (PimReminders2.enabled) {
            CoreClient.scheduleTask(new ReminderTimerTask(5), millis);
        }
    }


    /**
     * Measures the PIM shift by writing a dummy event that starts at the top of the current hour
     * and lasts two minutes, then reading it back by summary. If the stored start differs, the
     * offset is written minus read, e.g. 10:00 read back as 09:00 gives +3600000. Dummies left
     * from earlier runs are removed first. The offset is kept only while reminders are enabled for
     * the selected account; otherwise it becomes 0. A change triggers a non-forced refresh when
     * refreshEnabled is set.
     */
    private synchronized void updateReminderOffset(final boolean refreshEnabled) //..............................................................................
    {
    	if ( !PimReminders2.enabled ) {
    		return;
    	}
    	long newOffset = 0L;
        final Account account = CoreClient.getAccountManager().getSelectedAccount();
    	if (ReminderManager.isEnabled(account)) {
    		final java.util.Calendar cal = java.util.Calendar.getInstance(DateUtil.defaultZone());
            final int hourCurrent = cal.get(java.util.Calendar.HOUR_OF_DAY),
                minuteCurrent = cal.get(java.util.Calendar.MINUTE);
            int step = 0;
            EventList eventList = null;
    		try {
                // Zeroes minutes, seconds and millis so the dummy start is exact and any shift on
                // read-back shows up as a difference.
                DateUtil.setTimeFields(cal, cal.get(java.util.Calendar.HOUR_OF_DAY), 0,0,0);
                final long dummyTime = cal.getTime().getTime();
    			eventList = PimReminders2.openPimList(true);
                step = 1;
                // remove dummy events left over from earlier runs
                for (int i = stringFieldIds.length;  --i >= 0;) {
                    final int fieldId = stringFieldIds[i];
                    if ( !eventList.isSupportedField(fieldId) ) {
                        continue;
                    }
                    // Search template with the tag text in one string field; a failure for one
                    // field is logged and the remaining fields are still searched.
                    final Event possibleDummy = PimReminders2.createStringEvent(eventList, fieldId, "XOHDLQTN___");
                    try {
                        for (final Enumeration dummies = eventList.items(possibleDummy);  dummies.hasMoreElements();) {
                        	final Event dummy = (Event)dummies.nextElement();
                            Log.info("REM Deleting dummy PIM event: "+ dumpEvent(dummy));
                            try {
                                // A dummy that cannot be removed is logged and the scan goes on.
                                eventList.removeEvent(dummy);
                            } catch (final Exception e) {
                                Log.error("REM FAILED to delete dummy PIM event: "+ dumpEvent(dummy), e);
                                e.printStackTrace();
                            }
                        }
                    } catch (final Exception e) {
                        Log.error("REM FAILED to enumerate dummy PIM events for string field: "+ fieldId, e);
                        e.printStackTrace();
                    }
                }
                step = 2;
                final Event dummy = PimReminders2.createStringEvent(eventList, Event.SUMMARY, "XOHDLQTN___");
                step = 3;
                setDateValue(dummy, Event.START, dummyTime);
                step = 4;
                setDateValue(dummy, Event.END, dummyTime + 2*60000L);
                step = 5;
                ((PIMItem)dummy).commit();
                Log.info("REM dummy event added, start time: "+ dummyTime);
                step = 6;

                // read the dummy back to see how far the PIM shifted its start time
                final Enumeration dummyEnum = eventList.items(PimReminders2.createStringEvent(eventList, Event.SUMMARY, "XOHDLQTN___"));
                step = 7;
                if (dummyEnum.hasMoreElements()) {
                	step = 8;
                	final Event dummy2 = (Event)dummyEnum.nextElement();
	                step = 9;
                    // With a shift of 0 there is no bias, so only the same start, or one earlier
                    // within the same 5-minute slot, counts as unshifted.
                    if ( !hasMatchingDate(dummy2, dummyTime, Event.START, 0L) ) {
                		step = 10;
                		// Written minus read, which is positive when the PIM stored an earlier
                		// start.
                		newOffset = dummyTime - dummy2.getDate(Event.START, 0);
                	}
                	step = 11;
                    eventList.removeEvent(dummy2);
                	Log.debug("REM dummy event found and removed. Reminder offset: "+ newOffset);
                }
    		} catch (final Exception e) {
                Log.error("REM! FAILED to get reminder offset, step: "+ step, e);
                e.printStackTrace();
    		} finally {
    			if (eventList != null) {
                    try { eventList.close(); } catch (final Exception e) {}
    			}
    		}

            // The next run is 2:00 today if the clock has not passed it yet, else 2:00 tomorrow;
            // e.g. at 01:30 it is today, and at 02:01 it is tomorrow.
            DateUtil.clearTime(cal);
            if (hourCurrent > 2  ||  hourCurrent == 2  &&  minuteCurrent > 0) { // jump to the next day
                DateUtil.addDays(cal, 1);
            }
            cal.set(java.util.Calendar.HOUR_OF_DAY, 2); // 2am
            cal.set(java.util.Calendar.MINUTE, 0);
            scheduleRetirement(cal.getTime().getTime() - System.currentTimeMillis());
    	}
        // A refresh needs both the flag and an existing instance, so the measurement made from the
        // constructor never refreshes.
        if (refreshEnabled && pimInstance != null) {
    	    if (newOffset != reminderOffsetMillis) {
                pimInstance.refresh(false); // reset future alarms since the offset has changed
            }
        }
        reminderOffsetMillis = newOffset;
    }


    /**
     * Only type 5, queued by scheduleRetirement, is handled here; other types do nothing.
     */
    protected final void onAlarm(final int type) //..............................................................................
    {
        switch (type) {
        case 5:
            if (PimReminders2.enabled) {
                updateReminderOffset(true);
            }
            break;
        }
    }


    /**
     * Reads notification flags from the first stored account (key 257, default 0). Bit 0x20
     * (playSound) calls alertVibrateOrTone, bit 0x10 (vibrate) calls showMessageDialog, and bit 8
     * shows s in a dialog when s is not empty. Either of the first two bits asks the MIDlet to
     * resume before those calls run.
     */
    protected final void showMessage(final String s) //..............................................................................
    {
        final ObjectList accounts = CoreClient.getDatabase().getAccounts();
        if (accounts == null || accounts.isEmpty()) {
            return;
        }
    	Account account = (Account)accounts.get(0);

    	int flags = ((Integer)account.serviceHandler.getOrDefault((short)257, 0, -3)).intValue();

		final boolean playSound = (flags & 0x20) != 0;
		final boolean vibrate = (flags & 0x10) != 0;
        final boolean showDialog = (flags & 8) != 0;

    	if (showDialog && s.length() != 0) {
            UiBridge.show(512, s);
    	}
        if (vibrate || playSound) {
            ((MIDlet)Z7Socrates.instance).resumeRequest();
        }
        if (vibrate) {
            UiUtils.showMessageDialog(account);
        }
        if (playSound) {
            UiUtils.alertVibrateOrTone(1000, true);
        }
        Log.info("REM UI Reminder happened for: "+ s);
    }


    protected final String formatTime(final Date date, final boolean timeOnly) //..............................................................................
    {
        return DateFormatter.getInstance().formatTime(date, false);
    }


    /**
     * Finds, for LOCATION, NOTE and SUMMARY, the longest string the PIM keeps, by writing probe
     * values into one reusable event and reading them back. A limit cached in slot 16 is checked
     * first with a single test; if it fails, a full search from the tag length up to 512 runs. A
     * field that cannot keep even the tag sets the disabled flag and makes this return false.
     */
    private static boolean probeSpecialFields() //..............................................................................
    {
        if ( !PimReminders2.enabled ) {
        	return false;
        }
        final long now = System.currentTimeMillis();
        final PIM pim = PIM.getInstance();
        final EventList [] eventList = new EventList[1];
        try {
            eventList[0] = (EventList)pim.openPIMList(PIM.EVENT_LIST, PIM.READ_WRITE);
        } catch (final Exception e) {
            Log.error("REM! ERROR opening EventList:", e);
            e.printStackTrace();
        }
        if (eventList[0] != null) {
            int len;
            final int SENTINEL = 512;
            final char [] longText = new char[SENTINEL];
            { // create maximum-length test string
                "XOHDLQTN___".getChars(0, dummyTagLength, longText, 0);
                // Fills all 512 chars with repeats of the tag by doubling: the filled prefix grows
                // 11, 22, 44, 88, 176 and 352, and ends at 512 with a trimmed copy of 160 chars.
                // Every prefix therefore starts with the tag, which lets the read-back search find
                // probe events.
                for (len = dummyTagLength;  len < SENTINEL;  len *= 2) {
                    final int toCopy = len*2 >= SENTINEL ? SENTINEL - len : len;
                    System.arraycopy(longText, 0, longText, len, toCopy);
                }
            }

            final CoreClient coreClient = CoreClient.getInstance();
            // Limits from an earlier run, in the same field order as maxLengths, or null on the
            // first run.
            final int [] prevMaxLengths = (int[])coreClient.getGenericInfo(16);
            final Event [] event = new Event[1];
            try {
                event[0] = eventList[0].createEvent(); // this event gets re-used in the "probe max length" methods with setStringValue()
                for (int i = stringFieldIds.length;  --i >= 0;) {
                    final int fieldId = stringFieldIds[i];
                    if ( !eventList[0].isSupportedField(fieldId) ) {
                        maxLengths[i] = -1;
                        Log.info("REM String field "+ fieldId +" is not supported");
                        continue;

                    }
                    int lowerBound = defaultMaxLength;
                    int sentinel = SENTINEL;
                    boolean isGoodMax = false, isRetest = false;
                    if (prevMaxLengths != null) {
                        final int prevMax = prevMaxLengths[i];
                        if (prevMax == -1) {
                            Log.warn("REM? String field "+ fieldId +" was not supported, but now is!");
                        } else {
                            // Bounds equal to the old limit make probeMaxLength test just that one
                            // length.
                            lowerBound = sentinel = prevMax;
                            // While the disabled flag is set, a cached limit that cannot be
                            // verified is kept rather than discarded, and one that is verified
                            // clears the flag.
                            if (isPimDisabled()) {
                                isRetest = true;
                            } else {
                                isGoodMax = true;
                            }
                        }
                    }
                    len = probeMaxLength(fieldId, lowerBound, sentinel, eventList, event, longText);
                    if (isGoodMax && len == -1) {
                        Log.warn("REM? Stored limit "+ sentinel +" is no longer valid for string field (will recalc): "+ fieldId);
                        if (lowerBound != defaultMaxLength || sentinel != SENTINEL) { // skip a search identical to the one just run
                            len = probeMaxLength(fieldId, defaultMaxLength, SENTINEL, eventList, event, longText);
                        }
                    } else if (isRetest) {
                        if (len == -1) {
                            Log.warn("REM? Last known good limit "+ sentinel +" is still unverifiable for string field: "+ fieldId);
                            len = sentinel;
                        } else {
                            Log.warn("REM? Last known good limit "+ len +" has been verified once again for string field: "+ fieldId);
                            storeAvailability(false);
                        }
                    }
                    // A field that still yields -1 marks the PIM as inaccessible; the finally
                    // block still removes the probe event and closes the list.
                    if ((maxLengths[i] = len) == -1) {
                        storeAvailability(true);
                        Log.warn("REM? The PIM DB is inaccessible.");
                        return false;
                    }
                    // Clears this field's probe text before the next field is probed on the same
                    // event.
                    if (event[0].countValues(fieldId) > 0) {
                        try {
                            event[0].removeValue(fieldId, 0);
                        } catch (final Exception e) {
                            Log.warn("REM? FAILED to remove string field: "+ fieldId, e);
                        }
                    }
                    Log.info("REM String field "+ fieldId +" has been assigned max length: "+ len);
                }
                // The cache is written back only when the limits changed.
                if ( !DateUtil.equalInts(prevMaxLengths, maxLengths) ) {
                    coreClient.setGenericInfo(16, maxLengths);
                }
            } finally {
                if (event[0] != null) {
                    try {
                        eventList[0].removeEvent(event[0]);
                    } catch (final PIMException e) {
                        Log.error("REM! ERROR removing temp Event", e);
                    }
                }
                try { eventList[0].close(); } catch (final PIMException e) {}
                Log.info("REM Time taken to find max string field lengths: "+ (System.currentTimeMillis() - now));
            }
        }
        // The NOTE limit decides the tag. It is reached with all limits still 0 when the list
        // could not be opened, and then the tag is null.
        reminderTag = maxLengths[1] > 0 ? formatString(
                StringUtils.format(Strings.LAST_KNOWN_PATTERN, new String [] { Strings.PLACEHOLDER, Strings.PLACEHOLDER }), null, maxLengths[1]) :
                null;
        return true;
    }


    /**
     * Searches from high down toward low for a length the field keeps. Each try sets the field to
     * that many chars of longText, commits, reopens the list and scans the tag matches for the
     * longest value stored in fieldId. Any readable value ends the search with its length, even
     * when the PIM kept fewer chars than were written. A failure sets high to len - 1 and moves
     * len halfway toward low, e.g. low 11 and high 512 try 512, 261, 136, 73, 42, 26, 18, 14, 12
     * and 11, then give -1.
     */
    private static int probeMaxLength(final int fieldId, int low, int high, final EventList [] eventList, final Event [] event,
            final char [] longText) //..............................................................................
    {
        int rc;
        int len = high;
        for (;;) {
            boolean isSuccess = true;
            final String lengthyString = new String(longText, 0, len);
            try {
                setStringValue(event[0], fieldId, lengthyString);
            } catch (final Exception e) {
                Log.error("REM! ERROR setting String field to "+ len +" chars", e);
                e.printStackTrace();
                isSuccess = false;
            }
            if (isSuccess) {
                try {
                    event[0].commit();
                } catch (final Exception e) {
                    Log.warn("REM? FAILED to commit String field with "+ len +" chars", e);
                    e.printStackTrace();
                    isSuccess = false;
                }
            }
            if (isSuccess) {
                try {
                    isSuccess = false;
                    // we aren't sure if eventList is still active after the commit, so close/reopen it
                    eventList[0].close();
                    // The array slot carries the reopened list back to the caller, which closes
                    // it.
                    eventList[0] = null;
                    eventList[0] = (EventList)PIM.getInstance().openPIMList(PIM.EVENT_LIST, PIM.READ_WRITE);

                    // find the dummy tagged event that kept the longest value in the field
                    final Enumeration dummies = eventList[0].items("XOHDLQTN___");
                    // items(String) returns each item with a string field containing the tag text,
                    // so the longest stored value among all of them is taken.
                    int maxLenSoFar = 0;
                    Event longestEvent = null;
                    while (dummies.hasMoreElements()) {
                        final Event dummy = (Event)dummies.nextElement();
                        final String str = dummy.getString(fieldId, 0);
                        if (str != null  &&  str.length() > maxLenSoFar) {
                            maxLenSoFar = str.length();
                            longestEvent = dummy;
                            isSuccess = true;
                        }
                    }
                    if (isSuccess) {
                        // The stored copy replaces event[0], so later probes and the caller's
                        // final removal act on it.
                        event[0] = longestEvent;
                        Log.info("Got MaxLen for " + fieldId + " = " + maxLenSoFar);
                        return maxLenSoFar;
                    }
                } catch (final Exception e) {
                    Log.error("REM! ERROR testing if committed event has entire field", e);
                    e.printStackTrace();
                }
            }
            if (isSuccess) {
                if (len == high) {
                    rc = len;
                    break;
                }
                low = len; // len is known to work
                len += (high - len + 1) >> 1;
            } else {
                if (len <= low) { // give up if the lower bound fails too
                    rc = -1;
                    break;
                }
                high = len - 1; // len is known to fail
                len = low + ((len - low) >> 1);
            }
        }
        return rc;
    }


    /**
     * Picks the marker field. The field cached in slot 17 is retested on its own first, and only
     * when it no longer works are all candidates tried. The result is cached when none was stored
     * or it changed. When it differs from the current specialField, the disabled flag is set for
     * -1 and cleared otherwise. Returns false only for -1.
     */
    private static boolean identifySpecialField() //..............................................................................
    {
        if ( !PimReminders2.enabled || isPimDisabled() ) {
            specialField = -1;
            return false;
        }
        final long now = System.currentTimeMillis();
        final CoreClient coreClient = CoreClient.getInstance();
        final Integer storedValue = (Integer)coreClient.getGenericInfo(17);
        final int storedField = storedValue != null ? storedValue.intValue() : -1;
        int field = -1;
        Exception error = null;
        EventList eventList = null;
        try {
            eventList = PimReminders2.openPimList(true);
            field = findSupportedField(storedField, eventList);
            // findSupportedField returns -1 or -255 when the cached field fails, which starts the
            // full search.
            if (storedField != -1 && storedField != field) {
                Log.warn("REM? Stored special field "+ storedField +" is no longer valid. Will recalc.");
                field = findSupportedField(-1, eventList);
            }
            if (storedField == -1 || storedField != field) {
                coreClient.setGenericInfo(17, new Integer(field));
            }
            Log.info("REM Identified the special field: "+ field +", time taken: "+ (System.currentTimeMillis() - now));
        } catch (final Exception e) {
            error = e;
            e.printStackTrace();
        } finally {
            if (eventList != null) {
                try {
                    eventList.close();
                } catch (final Exception e) {}
            }
            if (error != null) {
                Log.error("FAILED while opening PIM EventList or getting supported fields.", error);
            }
            if (field == -1) {
                Log.error("FAILED to find a special PIM Event field on this device, so PIM Reminders will be disabled!");
            }
            if (specialField != field) {
                storeAvailability(field == -1);
            }
        }
        specialField = field;
        return field != -1;
    }


    /**
     * Slot 18 holds the disabled flag read by isPimDisabled; true means unavailable.
     */
    private static void storeAvailability(final boolean unavailable) //..............................................................................
    {
        CoreClient.getInstance().setGenericInfo(18, unavailable ? BoolValues.TRUE : BoolValues.FALSE);
    }


    /**
     * A missing flag counts as enabled.
     */
    private static boolean isPimDisabled() //..............................................................................
    {
        final Boolean disabled = (Boolean)CoreClient.getInstance().getGenericInfo(18);
        return disabled != null && disabled.booleanValue();
    }


    /**
     * Tries the candidates in order and returns the first that works. Any field other than 1 must
     * be among the list's supported fields and survive a round trip. A one-minute test event with
     * summary "*T=e=s=t*" and the marker value is committed, searched for by summary and checked
     * with matchesSpecialField. When no candidate works, the result is -255 if a SecurityException
     * was seen, else -1.
     */
    private static int findSupportedField(final int recommendedField, final EventList eventList) //..............................................................................
    {
        if ( !PimReminders2.enabled ) {
            return -1;
        }
        int [] candidates;
        if (recommendedField != -1) {
            candidates = new int [] { recommendedField };  // if given a recommendedField, we only probe to see if it is still valid
        } else {
            if (Config.useAltCandidates) {
                candidates = candidateFieldsAlt;
            } else {
                candidates = candidateFieldsDefault;
            }
        }
        final int [] supportedFields = eventList.getSupportedFields();
        boolean gotSecurityException = false;
        // step is shared across candidates and only names the last point reached, for the error
        // log.
        for (int i = 0, field, step = 0;  i < candidates.length;  i++) {
            field = candidates[i];
            try {
                // The category marker needs no test event; adding the category is the whole check.
                if (field == 1) {
                    try { // create the special category
                        eventList.addCategory(categoryName);
                        return field;
                    } catch (final PIMException e) {
                        continue;
                    } catch (final SecurityException e) {
                        gotSecurityException = true;
                        continue;
                    }
                }
                boolean isSupported = false;
                if (supportedFields != null) {
                    for (int j = supportedFields.length;  --j >= 0;) {
                        if (field == supportedFields[j]) {
                            isSupported = true;
                            break;
                        }
                    }
                }
                if (!isSupported)  {
                    continue;
                }
                // make a test event
                final Event event = PimReminders2.createStringEvent(eventList, Event.SUMMARY, "*T=e=s=t*");
                step = 1;
                final long now = System.currentTimeMillis();
                step = 2;
                setDateValue(event, Event.START, now);
                step = 3;
                setDateValue(event, Event.END, now + 60*1000); // one minute later
                step = 4;
    		    setStringValue(event, field, specialFieldValue(field, event));
                step = 5;

                Log.info("REM Special field event, before commit(): "+ dumpEvent(event));
                event.commit();
                step = 6;
                final Event searchEvent = PimReminders2.createStringEvent(eventList, Event.SUMMARY, "*T=e=s=t*");
                step = 7;

                Log.info("REM Special field event, before items(): "+ dumpEvent(searchEvent));

                // the field works if the committed value can be read back
                boolean hasFound = false;
                for (final Enumeration items = eventList.items(searchEvent); items.hasMoreElements();) {
                    step = 8;
                	final Event event2 = (Event)items.nextElement();
                	step = 9;
                    if ( !hasFound ) {
                        step = 11;
                        hasFound = matchesSpecialField(event2, field);
                    }
                    step = 12;
                	// Each test event found is removed whether or not it matched, including ones
                	// left from earlier probes with the same summary.
                	eventList.removeEvent(event2);
                    step = 13;
                }
                if (hasFound) {
                    return field;
                }
            } catch (final SecurityException e) {
                gotSecurityException = true;
            } catch (final Exception e) {
                Log.error("REM! FAILED during test of potential special field: "+ field +", step: "+ step, e);
                e.printStackTrace();

            }
        }
        // -255 tells isAvailable to try identification again on its next call.
        return gotSecurityException ? -255 : -1;
    }


    /**
     * For the category marker, the event must be in the category. For other fields, the first
     * value must contain the search form of the marker (specialFieldValue with no event), e.g.
     * "_7_" for UID, so numbered UID values such as "_7_42" still match.
     */
    private static boolean matchesSpecialField(final Event event, final int field) //..............................................................................
    {
        if ( !PimReminders2.enabled || isPimDisabled() || field == -1) {
            return false;
        }
        if (field == 1) {
            if (PimReminders2.indexOf(categoryName, event.getCategories()) >= 0) {
                return true;
            } else {
                return false;
			}
        } else {
            final String fieldValue;
            if (event.countValues(field) > 0  &&  (fieldValue = specialFieldValue(field, null)) != null) {
                if (event.getString(field, 0).indexOf(fieldValue) >= 0) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }


    /**
     * With an event, gives the value to write; without one, gives the value to search for.
     * LOCATION keeps the event's own location cut to fit, with "[.]" after it, and falls back to
     * "[.]" when the event has no location.
     */
    private static String specialFieldValue(final int field, final Event event) //..............................................................................
    {
        if ( !PimReminders2.enabled ) {
            return null;
        }
        String str;
        switch (field) {
        case 1:
            str = categoryName;
            break;
        case Event.LOCATION:
            try {
                str = event != null ? formatString(event.getString(Event.LOCATION, 0), "[.]", maxLengths[0]) : "[.]";
            } catch (final IndexOutOfBoundsException e) {
                str = "[.]";
            }
            break;
        case Event.NOTE:
            str = reminderTag;
            break;
        case Event.UID:
            // The search form is the bare prefix; each written value appends the counter and
            // advances it, so every tagged event gets a distinct UID.
            str = event == null ? "_7_" : "_7_"+uniqueCounterStart++;
            break;
        default:
            str = null;
            Log.info("Unsupported special PIM field: "+ field);
        }
        return str;
    }


    /**
     * Leaves the field with exactly one value: extra values are removed from the last down to
     * index 1, then index 0 is replaced, or added when there is none.
     */
    private static void setDateValue(final Event event, final int pimField, final long millis) //..............................................................................
    {
    	if ( !PimReminders2.enabled ) {
    		return;
    	}
        int count = event.countValues(pimField);
        if (count == 0) {
            event.addDate(pimField, 0, millis);
        } else {
            for (int i = count;  --i >= 1;) {
                event.removeValue(pimField, i);
            }
            event.setDate(pimField, 0, 0, millis);
        }
	}


	/**
	 * Same single-value rule as setDateValue, applied to Event.ALARM.
	 */
	private static void setIntValue(final Event event, final int pimField, final int value) //..............................................................................
	{
		if ( !PimReminders2.enabled ) {
			return;
		}
        int count = event.countValues(Event.ALARM);
        if (count == 0) {
            event.addInt(Event.ALARM, 0, value);
        } else {
            for (int i = count;  --i >= 1;) {
                event.removeValue(Event.ALARM, i);
            }
            event.setInt(Event.ALARM, 0, 0, value);
        }
	}


    /**
     * Same single-value rule for strings; for field 1 the value is added as a category instead. A
     * null value leaves the event unchanged.
     */
    private static void setStringValue(final Event event, final int pimField, final String value) //..............................................................................
    {
        if ( !PimReminders2.enabled || value == null ) {
            return;
        }
        if (pimField == 1) {
            event.addToCategory(value);
        } else {
            int count = event.countValues(pimField);
            if (count == 0) {
                event.addString(pimField, 0, value);
            } else {
                for (int i = count;  --i >= 1;) {
                    event.removeValue(pimField, i);
                }
                event.setString(pimField, 0, 0, value);
            }
        }
    }


	/**
	 * Removes every ALARM value, from the last down, and reports whether there was any, so
	 * onRefresh commits only the events it changed.
	 */
	private static boolean clearAlarm(final Event event, final int pimField) //..............................................................................
	{
		boolean clearedFlag = false;
		for (int i = event.countValues(Event.ALARM);  --i >= 0;) {
			event.removeValue(Event.ALARM, i);
			clearedFlag = true;
		}
		return clearedFlag;
	}


	/**
	 * Keeps one value, adds the measured offset back and rounds to the nearest minute: a value
	 * 29999 ms past a minute rounds down, and one 30000 ms past rounds up.
	 */
	private static void roundDate(final Event event, final int pimField) //..............................................................................
	{
		int count = event.countValues(pimField);
        if (count > 0) {
			for (int i = count;  --i >= 1;) {
	    		event.removeValue(pimField, i);
			}
			final long date = event.getDate(pimField, 0) + reminderOffsetMillis;

		    // round to the nearest minute
		    long diff = date%60000L;
		    long date2 = diff >= 30000L ? date + 60000L - diff : date - diff;
		    event.setDate(pimField, 0, 0, date2);
		}
	}//..............................................................................




    /**
     * Retires the tagged events found through the marker. An event whose start lies more than a
     * day before now is deleted. One whose start lies up to now loses its alarms, and when an
     * offset is set its start and end are also rounded. A later start is deleted only with
     * forceDeleteUnconditionally. An event with no start counts as time 0 and is deleted.
     */
    protected final void onRefresh(final boolean forceDeleteUnconditionally) throws Exception //..............................................................................
    {
        if ( !PimReminders2.enabled || !isAvailable() || isPimDisabled() ) {
            return;
        }
        // delete or disarm the old data
        Log.info("REM Retiring PIM reminders, starting");
        String step = null;
        EventList eventList = null;
        // With forceDeleteUnconditionally, these errors are rethrown so that callers queue a
        // retry: failures before the loop, failures before an event is classified, and forced
        // deletions. Failures deleting or disarming past events are only logged.
        boolean error = forceDeleteUnconditionally;
        try {
            long now, dayOld;
            // Subtracting the offset puts now on the same footing as the shifted starts the PIM
            // stored.
            now = System.currentTimeMillis() - reminderOffsetMillis;
            dayOld = now - 24*60*60*1000;
            step = "open EventList";
            eventList = PimReminders2.openPimList(true);
            step = "get special event enum";
            Enumeration enumeration;
            switch (specialField) {
            case -1: // no field available
                enumeration = null;
                break;
            case 1:
                enumeration = eventList.itemsByCategory(categoryName);
                break;
            default: {
                final Event searchEvent = eventList.createEvent();
                if ( PimReminders2.enabled && !isPimDisabled() ) {
                    setStringValue(searchEvent, specialField, specialFieldValue(specialField, null));
                }
                enumeration = eventList.items(searchEvent);
                break;
            }
            }
            // Without a marker field nothing can be recognized as ours, so nothing is retired.
            if (enumeration == null) {
                return;
            }
            step = "enum special events";
            while (enumeration.hasMoreElements()) {
                error = forceDeleteUnconditionally;
                step = "enum special events";
                final Event event = (Event)enumeration.nextElement();
                try {
                    long start;
                    start = event.countValues(Event.START) > 0 ? event.getDate(Event.START, 0) : 0L;
                    // E.g. with no offset, an event that started 25 hours ago is deleted, and one
                    // that started an hour ago is disarmed.
                    if (start < dayOld) {
                        error = false;
                        step = "delete";
                        Log.info("REM Retiring by deleting: "+ dumpEvent(event));
                        eventList.removeEvent(event);
                    } else if (start <= now) {
                        error = false;
                        step = "disarm";
                        if (clearAlarm(event, Event.ALARM)) {
                        	if (reminderOffsetMillis != 0) {
                        		roundDate(event, Event.START);
                        		roundDate(event, Event.END);
                        	}
                            event.commit();
                            Log.info("REM Retired by removing ALARM: "+ dumpEvent(event));
                        }
                    } else if (forceDeleteUnconditionally) {
                        error = true;
                        step = "delete";
                        Log.info("REM Retiring by deleting unexpired: "+ dumpEvent(event));
                        eventList.removeEvent(event);
                    }
                } catch (final Exception e) {
                    Log.error("REM ERROR while trying to "+ step +' '+ dumpEvent(event), e);
                    if (error) {
                        throw e;
                    }
                }
            }
        } catch (final Exception e) {
            Log.error("REM ERROR while trying to "+ step, e);
            if (error) {
                throw e;
            }
        } finally {
            if (eventList != null) {
                try { eventList.close(); } catch (final Exception e) {}
            }
            Log.info("REM Retiring PIM reminders, ending");
        }
    }


    /**
     * Adds a label to the dump when the event carries the special category.
     */
    private static String dumpEvent(final Event event) //..............................................................................
    {
        String msg = PimReminders2.dumpEvent(event, PimReminders2.indexOf(categoryName, event.getCategories()) >= 0 ? "Has Special Category" : null);
        return msg;
    }


}
