/*
 * Keeps calendar appointments as records of type 13 and an index of event digests as record 1 of
 * type 12, and serves them to a sync engine through the item callbacks of SyncMapStore. Adds and
 * updates write the appointment, build its digests with toDigests, commit the index and then
 * schedule reminders from those digests; deletes remove the digests and the record, then cancel
 * reminders. A stored event with key 1055769 is expanded into one digest per occurrence inside the
 * account's sync date range, and expandIndices widens that expansion later. Queries such as
 * getAppts, getDayIndex and hasConflict scan the index and load raw records by native id. All
 * index and storage work is serialised on one static lock, and stop() must run first, because it
 * is the only place that assigns indexStore.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final
class CalendarStore extends SyncMapStore {
    /**
     * Hands 0x101 to the base store; every ItemIdentifier built in this class uses the same value
     * as its type.
     */
    CalendarStore(SyncDataStore syncDataStore) {
        super(syncDataStore, 0x101);
    }

    /**
     * Loads the index store, using empty indices where the stored ones can't be used.
     */
    public final void stop() {
        // Works only while initialized is false, so later calls do nothing until flushState clears
        // the flag and resetData calls this again. Each branch below assigns indexStore a
        // CalendarData, either read from storage or newly created and empty.
        synchronized (lock) {
            // account is refreshed on every call, even when already initialized. It later supplies
            // the account id for reminder calls and the entry used by purgeOldAppts.
            this.account = storeContext.getAccount();
            if (!initialized) {

                // Verify migration
                boolean migrated = Persistence.getInfo(12, idBase).isMigrated();
                if (migrated) {

                    // Start the calendar indexing system from scratch
                    try {
                        // A migrated store ignores any saved indices: a new empty CalendarData is
                        // written straight back to the index record.
                        indexStore = new CalendarData();
                        commitIndexStore();
                    } catch (Exception e) {
                        // commitIndexStore catches and logs its own exceptions, so this catch only
                        // sees a failure while constructing CalendarData.
                        Log.error("Cal: Index Store creation failed.", e);
                    }
                } else {

                    // NOT migrated

                    // While an upgrade is pending, do not read in any indices
                    if (!CoreClient.getUpgradeStatus().isUpgradePending()) {
                        // With no upgrade pending, the index is read from record 1 of type 12, the
                        // same slot that commitIndexStore writes.
                        try {
                            indexStore = (CalendarData) Persistence.read(12, idBase, 1);
                        } catch (ValidationException e1) {
                            // The stored indices can't be used, so the calendar store is reset
                            indexStore = new CalendarData();
                            // A ValidationException means the saved index was rejected. The store
                            // carries on with an empty index, and when a calendar account exists
                            // it submits task code 257 for that account. The empty-index message
                            // is logged whether or not such an account exists.
                            final Account calendarAccount =
                                    CoreClient.getAccountRegistry().getCalendarAccount();
                            if (calendarAccount != null) {
                                Log.warn(new StringBuffer().append("Cal: ").append(e1.getMessage()).toString());

                                // Reset just the calendar store
                                TaskScheduler.submitServiceLink(calendarAccount, calendarAccount, (short) 257);
                            }

                            Log.error("Cal is temporarily using empty indices while waiting for " +
                                    "calendar account to be refreshed due to upgrade");
                        } catch (Exception e1) {
                            // Any other read failure also falls back to an empty index, but
                            // submits no task.
                            indexStore = new CalendarData();
                            Log.error("Cal: Could not retrieve indexing data.", e1);
                        }
                    } else {

                        // Use empty indices until the accounts are refreshed
                        indexStore = new CalendarData();
                        Log.error("Cal is temporarily using empty indices while waiting for all accounts " +
                                "to be refreshed due to upgrade");
                    }
                }
                // Set even after a fallback to empty indices, so the saved index is not read again
                // until flushState clears the flag.
                initialized = true;
            }
        }
    }

    /**
     * Writes the whole index object to record 1 of type 12. Exceptions are caught and logged here,
     * so callers are not told of them and keep using the in-memory index whether or not the write
     * succeeded.
     */
    private
    void commitIndexStore() {
        // Java monitors are re-entrant, so the many callers that already hold lock can call this
        // without blocking.
        synchronized (lock) {
            try {
                Persistence.write(12, idBase, 1, indexStore);
            } catch (Exception e) {
                Log.error("IndexStore commit failed.", e);
            }
        }
    }

    /**
     * Sync engine callback for a new record. The record is wrapped in a CalendarEvent, stored and
     * indexed, and on success the out arrays receive an ItemIdentifier (the new native id, a
     * reserved map id and type 0x101) and a CalendarId stamped with the current time. Both arrays
     * need at least one slot, and nothing is written to them on FAILED.
     */
    public final Result addItem(FixedTypeMessage message,
                                Record record,
                                Value[] values,
                                Persistable[] persistables) {
        final CalendarEvent appt = new CalendarEvent(record);

        // Check for low storage
        if (isLowStorage()) {

            // There is no available room in storage
            return Result.FAILED;
        }

        // storeNewAppt returns -1 when the write or the indexing throws, after removing whatever
        // it had already stored.
        final int nativeId = storeNewAppt(appt);
        if (nativeId < 0) {

            // Storing the appointment failed
            return Result.FAILED;
        }

        values[0] = new ItemIdentifier(
                new Integer(nativeId),
                reserveMapId(),
                (short) 0x101);

        // The CalendarId holds the current time in milliseconds; updateItem, removeAppt and
        // updateAppt stamp their changes the same way.
        persistables[0] = new CalendarId(System.currentTimeMillis());

        return Result.OK;
    }

    /**
     * The value is cast to ItemIdentifier and its int id is taken as the native id; any other
     * Value type throws ClassCastException out of this method.
     */
    public final Result deleteItem(FixedTypeMessage message,
                                   Value value) {
        return deleteFromIndexAndStorage(
                ((ItemIdentifier) value).getIntId());
    }

    /**
     * Checks whether the given event overlaps an indexed event with another UID.
     */
    public final boolean hasConflict(CalendarEvent appt) {
        // Overlap uses the half-open test start < other.end and other.start < end, so back-to-back
        // events do not conflict. For example, 10:00–11:00 against 11:00–12:00 gives 11:00 <
        // 11:00, which is false.
        synchronized (lock) {
            final CalendarData index = indexStore;
            // digestCount is read once, and the inner loop visits every indexed digest, including
            // each indexed occurrence of recurring events.
            final int digestCount = index.entries.size();
            if (digestCount == 0) {

                // No conflicts can occur with an empty index
                return false;
            }

            // Generate separate digests for each occurrence of the given event
            final ObjectList newDigests = toDigests(appt, -1);
            final int newDigestCount = newDigests.size();
            for (int i = 0; i < newDigestCount; i++) {
                final EventDigest newDigest = (EventDigest) newDigests.get(i);
                for (int j = 0; j < digestCount; j++) {

                    // Verify time overlap
                    final CalendarData currentIndex = indexStore;
                    final EventDigest indexDigest =
                            (EventDigest) currentIndex.entries.get(j);
                    if (newDigest.start < indexDigest.end &&
                            indexDigest.start < newDigest.end) {

                        // Treat same UIDs as one event, allowing overlap to be acceptable
                        final byte[] uid = appt.getBytes(1055763);
                        final CalendarEvent existingAppt =
                                getRawAppt(indexDigest.nativeId);
                        if (!DateUtil.equalBytes(uid,
                                existingAppt.getBytes(1055763))) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
    }

    /**
     * Sync engine callback for a changed record. The identifier's int id selects the stored
     * appointment to overwrite, and the same value is handed back in values[0]. Any exception
     * inside, including one raised while loading or comparing the old record, is logged and
     * returned as FAILED.
     */
    public final Result updateItem(FixedTypeMessage message,
                                   Value value,
                                   Record record,
                                   Value[] values,
                                   Persistable[] persistables) {
        try {

            // Make sure we are not in a low storage situation yet
            if (isLowStorage()) {
                return Result.FAILED;
            }

            final ItemIdentifier recordIdentifier = (ItemIdentifier) value;
            int nativeId = recordIdentifier.getIntId();
            CalendarEvent appt =
                    new CalendarEvent(record);

            Log.trace("Updating >" +
                    appt.getString(1055745, null));

            synchronized (lock) {
                CalendarEvent oldAppt = getRawAppt(nativeId);
                // Reminders for the current digests are cancelled before the index can change,
                // because the index may be rebuilt below and the old digests would then be gone.
                cancelReminders(nativeId, CalendarData.getDigests(indexStore, nativeId));

                boolean wasRecurring = oldAppt.has(1055769);

                // The index is rebuilt when subject, start or end differ, or whenever the old
                // event has 1055769. A recurring old event is therefore always re-indexed, while a
                // single event whose three compared fields are unchanged keeps its existing
                // digest. The remove, add and commit order leaves no stale digests for this id.
                if (!sameAppointment(oldAppt, appt) ||
                        wasRecurring ||
                        wasRecurring != appt.has(1055769)) {
                    // index entry(ies) need to be updated

                    CalendarData.remove(indexStore, nativeId);
                    CalendarData.add(indexStore, appt.has(1055769),
                            nativeId, toDigests(appt, nativeId));
                    commitIndexStore();
                }

                // The record is written after the index commit. Both happen under lock, so readers
                // that take lock see either the old state or the new one.
                writeAppt(nativeId, appt);

                // Invoke reminder system
                scheduleReminders(nativeId, appt, CalendarData.getDigests(indexStore, nativeId));
            }
            values[0] = value;

            persistables[0] = new CalendarId(
                    System.currentTimeMillis());

            return Result.OK;
        } catch (Exception e) {
            Log.error("Appt Update Failed", e);
            return Result.FAILED;
        }
    }

    /**
     * Compares only three fields: the string under 1055745 and the dates under 1055749 and
     * 1055773. It returns false when the first event lacks any of them, even if the second lacks
     * it too, so two events without a subject match only when they are the identical object.
     */
    private static
    boolean sameAppointment(CalendarEvent first, CalendarEvent second) {
        if (first == second) {
            return true;
        }
        String subject;
        if ((subject =
                first.getString(
                        1055745, null)) != null &&
                subject.equals(second.getString(
                        1055745, null))) {
            final Date start;
            if ((start =
                    first.getDate(1055749)) != null &&
                            start.equals(
                                    second.getDate(1055749))) {
                final Date end;
                if ((end =
                        first.getDate(1055773)) != null &&
                                end.equals(
                                        second.getDate(1055773))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Clears the reminders for this native id under the current account. account must have been
     * set by stop(), or account.accountId throws NullPointerException.
     */
    private
    void cancelReminders(int nativeId, ObjectList digests) {
        ReminderManager.instance.clearNativeReminder(nativeId,
                account.accountId, digests);
    }

    /**
     * Writes with id -1 and uses the returned value as the new native id, then indexes the event
     * and commits. If anything throws after the write, the partial index entry and the record are
     * removed and -1 is returned. Reminders are scheduled outside the lock, and only after
     * success.
     */
    private
    int storeNewAppt(CalendarEvent appt) {
        int nativeId = -1;
        ObjectList digests = null;
        synchronized (lock) {
            try {

                // Write the new appointment
                nativeId = Persistence.write(13, idBase,
                        -1, appt);

                // Index the new appointment
                digests = toDigests(appt, nativeId);
                CalendarData.add(indexStore, appt.has(1055769),
                        nativeId, digests);
                commitIndexStore();
            } catch (Exception e) {
                Log.error("Appt add failed", e);

                // Remove partially written data
                if (nativeId != -1) {
                    CalendarData.remove(indexStore, nativeId);
                    Persistence.delete(13, idBase, nativeId);
                }
                return -1;
            }
        }

        // Invoke reminder system
        scheduleReminders(nativeId, appt, digests);

        return nativeId;
    }

    /**
     * Removes the digests, commits the index and deletes the record, all under lock. The finally
     * block runs after the lock is released and cancels reminders for whatever digests remove
     * returned, even when a later step threw. A null result from remove skips the cancelling.
     */
    private
    Result deleteFromIndexAndStorage(int nativeId) {
        ObjectList digests = null;
        try {
            synchronized (lock) {

                // Delete indices for the given appointment
                digests = CalendarData.remove(indexStore, nativeId);

                // Save the updated indices
                commitIndexStore();

                // Delete the specified appointment
                Persistence.delete(13, idBase, nativeId);

            }
            return Result.OK;
        } catch (Exception e) {
            Log.error(new StringBuffer()
                    .append("Cal deleteFromIndexAndStorage FAILED, ")
                    .append(e)
                    .toString(), e);
            return Result.FAILED;
        } finally {
            if (digests != null) {
                cancelReminders(nativeId, digests);
            }
        }
    }

    /**
     * Overwrites the existing record for nativeId and does not touch the index, so each caller
     * updates the index itself before calling this.
     */
    private
    void writeAppt(int nativeId, CalendarEvent appt) {
        Persistence.write(13, idBase,
                nativeId, appt);
    }

    /**
     * Retrieves the CalendarEvent with the specified nativeId from the store.
     */
    public final Result getItem(FixedTypeMessage message,
                                Value value,
                                Record[] records) {
        // records[0] is filled only when the stored appointment loads. A read failure becomes
        // FAILED, because getRawAppt returns null for it.
        Result result = Result.FAILED;
        final CalendarEvent appt;
        if ((appt =
                getRawAppt(
                        ((ItemIdentifier) value).getIntId())) != null) {
            records[0] = appt;
            result = Result.OK;
        }
        return result;
    }

    /**
     * Returns false only for a non-null result for which Result.shouldResend holds. Every other
     * case, including a null result, returns true.
     */
    public final boolean itemDataDeliveryNotification(FixedTypeMessage message,
                                                      Value value,
                                                      ChangeItem changeItem,
                                                      Result result) {
        Log.debug(new StringBuffer().append("SDCalendarStore.itemDataDeliveryNotification:")
                .append(value).append(" , ")
                .append(changeItem).append(",")
                .append(message).append(",")
                .append(result).toString());
        if (result != null) {
            if (Result.shouldResend(result)) {
                Log.info("Calendar item should be resent");
                return false;
            }
        }
        return true;
    }

    /**
     * Only logs; no state is changed.
     */
    public final void packageDataDeliveryNotification(short type, Object data, Result result) {
        Log.debug(new StringBuffer().append("SDCalendarStore.packageDataDeliveryNotification:")
                .append(type).append(" , ")
                .append(data).append(",").append(result).toString());
    }

    /**
     * Reads the nativeId field of the change's ItemIdentifier content, or returns null when the
     * change has no content. Content of another type makes the cast throw.
     */
    public static
    Integer getNativeId(PendingChange change) {
        final ItemIdentifier recordIdentifier;
        if ((recordIdentifier = (ItemIdentifier) change.getContent()) != null) {
            return (Integer) recordIdentifier.nativeId;
        }
        return null;
    }

    /**
     * Walks the index once and drops every digest that lies entirely outside the current sync date
     * range. For a single event, the appointment is deleted from the index, the account entry,
     * storage and the sync map. For a recurring occurrence, only that occurrence is dropped,
     * unless the series ended before the range. The index is committed after each drop, and a null
     * or emptied entry list ends the walk early with OK.
     */
    public final Result purgeOldAppts() {

        final Date[] dateRange =
                Account.getSyncDateRange(DateUtil.defaultZone(),
                        false);
        final long rangeStart = dateRange[0].getTime();
        final long rangeEnd = dateRange[1].getTime();
        int i = 0;

        synchronized (lock) {
            // A do-while is used, so the empty check at the top guards the first elementAt. After
            // a removal, i is decremented here and incremented at the bottom, so the same position
            // is read again and now holds the next digest. For example, with entries [A, B, C] and
            // A removed at i = 0, i goes to -1 and then back to 0, where B now sits.
            do {
                if (indexStore.entries == null ||
                        indexStore.entries.isEmpty()) {
                    return Result.OK;
                }

                // Get event info from the list
                final EventDigest digest = (EventDigest) indexStore.entries.elementAt(i);

                // If event is outside of current sync range, purge it
                if (digest.end <= rangeStart ||
                        digest.start >= rangeEnd) {

                    // Delete index from member array
                    indexStore.entries.removeAt(i);

                    final int nativeId = digest.nativeId;
                    --i;

                    // Single events are purged; recurring ones only once the recurrence has ended
                    boolean purge = !(digest instanceof RecurringEventDigest);
                    CalendarEvent appt;
                    RecurrenceRule recur;
                    // A recurring digest removes its whole series only when the stored rule has a
                    // date under 1055852 earlier than the range start. A missing appointment, rule
                    // or date all mean that only this occurrence is dropped.
                    if (!purge && (appt = getRawAppt(nativeId)) != null &&
                            (recur = appt.getRecurrence()) != null) {
                        final Date ends;
                        purge = (ends = recur.getDate(1055852)) != null &&
                                ends.getTime() < rangeStart;
                    }

                    if (purge) {

                        // Delete all indices of the appointment
                        CalendarData.remove(indexStore, nativeId);
                    } else {

                        // Drop only this occurrence from the indices
                        CalendarData.removeOccurrence(indexStore, (RecurringEventDigest) digest, nativeId);
                    }

                    try {

                        // Save the drop (or update) in the index store
                        commitIndexStore();
                    } catch (Exception e1) {
                        Log.error("Purging Item Failed", e1);
                        return Result.FAILED;
                    }

                    if (purge) {
                        // The identifier uses the native id both as id and as map id, with type
                        // 0x101; removeAppt and updateAppt build the same form for
                        // getMapItemByIdentifier.
                        final ItemIdentifier recordIdentifier =
                                new ItemIdentifier(new Integer(nativeId),
                                        nativeId, (short) 0x101);
                        final IntWrapper folder = new IntWrapper();
                        // The item leaves the account entry first, then storage, then the sync
                        // map. A failed map lookup only skips the last step.
                        account.getEntry(contentId).removeItem(folder, recordIdentifier);

                        // Delete raw data
                        Persistence.delete(13, idBase, nativeId);

                        final PendingChange[] changes = new PendingChange[1];
                        if (Result.isSuccess(getMapItemByIdentifier(recordIdentifier, changes))) {
                            deleteMapItem(changes[0].getIndex());
                        }
                    }
                }
                i++;
            } while (i < indexStore.entries.size());
        }
        return Result.OK;
    }

    /**
     * Resets the calendar store to its original empty state.
     */
    public final Result resetData() {
        // flushState clears memory, storage and reminders and resets initialized. Only on success
        // is stop() called, which runs its load logic again because the flag is now false. Calling
        // it while holding lock is fine, because the monitor is re-entrant.
        Result result;
        synchronized (lock) {
            if (Result.isSuccess(result =
                    flushState())) {
                stop();
            }
        }
        return result;
    }

    /**
     * Empties the in-memory index with reset(0, 0, 0, false), deletes every record of types 12 and
     * 13, clears all reminders of the account and marks the store uninitialized. An exception at
     * any step is logged and returns FAILED, with the later steps not done and initialized left as
     * it was.
     */
    final
    Result flushState() {
        try {
            synchronized (lock) {

                // Clear all indices from memory
                indexStore.reset(0, 0, 0, false);

                // Clear indices from the Store
                Persistence.deleteAll(12, idBase);

                // Clear all appointments from the Store
                Persistence.deleteAll(13, idBase);

                ReminderManager.instance.clearReminders(
                        account.accountId, false);

                initialized = false;
            }
            return Result.OK;
        } catch (Exception e) {
            Log.error("Deleting SDCalStore Failed", e);
            return Result.FAILED;
        }
    }

    /**
     * Find the specified entry in the store.
     *
     * @param appt appointment to look for
     * @return Object[3] where Object[0] is the appointment matching the given
     * CalendarEvent, if any, Object[1] is the corresponding nativeId and
     * Object[2] the index of the matching exception, or -1.
     */
    private
    Object[] findMatchingAppt(CalendarEvent appt) {
        // Slot 0 holds the first stored appointment whose UID bytes equal those of appt, slot 1
        // its native id and slot 2 the exception index. With no match, all three slots stay null,
        // so callers must test slot 0 before unboxing slots 1 and 2.
        final Object[] referenceData = new Object[3];

        // The boolean under 1055772 chooses which id list getNativeIds returns, and also whether
        // an exception index is looked up.
        final boolean isExRefNeeded = appt.getBoolean(1055772, false);

        final byte[] uid = appt.getBytes(1055763);

        synchronized (lock) {
            final int[] nativeIds;
            final int cnt = (nativeIds =
                    indexStore.getNativeIds(isExRefNeeded)) == null ? 0 : nativeIds.length;

            String msg = new StringBuffer()
                    .append("MR: Look for: ")
                    .append(appt.getString(1055745, null))
                    .toString();

            // Search for a matching UID
            for (int i = 0; i < cnt; i++) {
                final int nativeId = nativeIds[i];
                final CalendarEvent candidate;
                if ((candidate = getRawAppt(nativeId)) != null) {
                    if (DateUtil.equalBytes(uid,
                            candidate.getBytes(1055763))) {

                        referenceData[0] = candidate;
                        referenceData[1] = new Integer(nativeId);
                        msg = new StringBuffer()
                                .append(msg)
                                .append(", Found").toString();
                        // exRef stays -1 unless a lookup is wanted, the stored event has
                        // exceptions and appt carries a first exception. In that case it is the
                        // stored exception index that indexOfException finds for that exception's
                        // 1055766 date.
                        int exRef = -1;
                        final CalendarEvent exception;
                        if (isExRefNeeded && candidate.getExceptionCount() > 0 &&
                                (exception = appt.getExceptionAt(0)) != null) {
                            exRef = candidate.indexOfException(exception.getDate(1055766));
                            msg = new StringBuffer()
                                    .append(msg)
                                    .append(" exception").toString();
                        }
                        referenceData[2] = new Integer(exRef);
                        break;
                    }
                }
            }
            if (referenceData[0] == null) {
                msg = new StringBuffer()
                        .append(msg)
                        .append(", Not found").toString();
            }

            Log.info(msg);

            return referenceData;
        }
    }

    /**
     * An event with 1055769 is expanded over the whole current sync date range, which can give
     * zero, one or many RecurringEventDigest entries. Any other event yields exactly one
     * EventDigest. nativeId goes into every digest so that index entries lead back to the record.
     */
    private
    ObjectList toDigests(CalendarEvent appt, int nativeId) {
        final ObjectList digests;
        if (appt.has(1055769)) {
            final Date[] dateRange =
                    Account.getSyncDateRange(DateUtil.defaultZone(), false);
            digests =
                    expandRecurrences(appt, null, null,
                            nativeId, dateRange);
        } else {

            // Create digests list with only a single entry
            digests = new ObjectList(1);

            // Add digest to list
            digests.add(new EventDigest(appt, nativeId));
        }
        return digests;
    }

    /**
     * Expand the specified recurring appointment (there is no check as caller
     * should only call this for recurring appointments) over the specified
     * time period and return the digests of all occurrences.
     *
     * @param appt      Appointment to expand
     * @param start     Start of the window, or null for the start of the sync date range
     * @param end       End of the window, or null for the end of the sync date range
     * @param nativeId  Native id of appointment
     * @param dateRange The default sync date range.
     * @return List containing EventDigests for all recurrences
     */
    private static
    ObjectList expandRecurrences(CalendarEvent appt,
                                 Date start,
                                 Date end,
                                 int nativeId,
                                 Date[] dateRange) {
        // A missing rule or time zone gives an empty list instead of an exception, so such an
        // event gets no index entries.
        final RecurrenceRule rule;
        if ((rule =
                appt.getRecurrence()) == null) {
            Log.error(new StringBuffer()
                    .append("Recurring event has no recurrence rule: ")
                    .append(appt).toString());
            return new ObjectList(0);
        }

        final TimeZoneInfo defaultTimeZoneInfo;
        if ((defaultTimeZoneInfo =
                appt.getTimeZoneInfo()) == null) {
            Log.error(new StringBuffer()
                    .append("Recurring event has no time zone: ")
                    .append(appt).toString());
            return new ObjectList(0);
        }

        // Null window bounds fall back to the sync date range: toDigests passes null for both,
        // while expandIndices always passes its own window.
        final Date summarizeFrom;
        if (start == null) {
            summarizeFrom = dateRange[0];
        } else {
            summarizeFrom = start;
        }
        final Date summarizeTo;
        if (end == null) {
            summarizeTo = dateRange[1];
        } else {
            summarizeTo = end;
        }

        Log.trace(new StringBuffer()
                .append("Appt> ").append(appt.getString(1055745, null))
                .toString());

        final ObjectList digests = new ObjectList(4);
        final Date dtStart = appt.getDate(1055749);
        Date cursor = dtStart;

        boolean hasUntil = rule.containsKey(1055852);
        final boolean hasCount = rule.containsKey(1055851);
        final boolean[] lastReached = new boolean[1];
        // A rule with a count but no end date is rewritten in place. nextOccurrence is called from
        // dtStart with the count as its step argument, the result is stored under 1055852, the
        // count key is removed, and the rule is put back on appt. The caller's appt is therefore
        // changed, and any later write of it stores the converted rule.
        if (hasCount && !hasUntil) {

            // Convert the occurrence count into an end date
            final Date until = rule.nextOccurrence(dtStart,
                    dtStart,
                    defaultTimeZoneInfo,
                    rule.getInt(1055851, 0),
                    lastReached,
                    new TimeZone[1]);
            rule.put(1055852, until);
            hasUntil = true;
            rule.remove(1055851);
            appt.put(1055769, rule);
        }

        // Expansion starts at the window start when that lies after the event's own start, so
        // occurrences before the window are not generated.
        if (summarizeFrom.getTime() > dtStart.getTime()) {
            cursor = summarizeFrom;
        }

        long time = cursor.getTime();
        // stopTime is -1 when there is no end date, but every later comparison with it is guarded
        // by hasUntil.
        final long stopTime = hasUntil ?
                rule.getDate(1055852).getTime() :
                -1L;

        // When the series ended before the starting cursor, no digests are produced and the empty
        // list is returned at the bottom.
        if (!hasUntil || stopTime >= time) {

            final long windowEnd = summarizeTo.getTime();

            // Add size of event to subsequent recurring occurrences
            final long dtDiff = appt.getDate(1055773).getTime()
                    - dtStart.getTime();

            // Each pass asks nextOccurrence for one step from cursor, then moves cursor with
            // DateUtil.dateAtOffset from that occurrence in the zone it reported. The loop ends on
            // lastReached, on passing the end date, or on the first occurrence that starts at or
            // after windowEnd.
            while (time < windowEnd) {
                final TimeZone[] zones = new TimeZone[1];
                final Date occurrence =
                        rule.nextOccurrence(dtStart, cursor,
                                defaultTimeZoneInfo, 1,
                                lastReached, zones);
                final TimeZone zone = zones[0];
                final long recurrenceStart = occurrence.getTime();
                if (lastReached[0]
                        || hasUntil && stopTime < recurrenceStart
                        || recurrenceStart >= windowEnd) {
                    break;
                }
                // Calendar fields 11, 12, 2, 5 and 1 are HOUR_OF_DAY, MINUTE, MONTH, DAY_OF_MONTH
                // and YEAR. MONTH is zero-based, hence the + 1. This block only produces trace
                // output.
                final Calendar calendar = Calendar.getInstance(zone);
                calendar.setTime(occurrence);
                Log.trace(new StringBuffer()
                        .append("")
                        .append(calendar.get(11))
                        .append(':')
                        .append(calendar.get(12))
                        .append(", ")
                        .append(calendar.get(2) + 1)
                        .append(' ')
                        .append(calendar.get(5))
                        .append(", ")
                        .append(calendar.get(1))
                        .append(", TZ: ")
                        .append(zone.getID())
                        .toString());
                RecurringEventDigest placeholder = null;
                final CalendarEvent exAppt;
                // When an exception is stored for this occurrence's start time, the digest is
                // built from the exception event, with the exception's 1055766 time as its
                // occurrence id, instead of from the series times.
                if ((exAppt =
                        appt.getException(
                                recurrenceStart)) != null) {
                    placeholder =
                            new RecurringEventDigest(exAppt, nativeId,
                                    exAppt.getDate(1055766).getTime());
                }

                // A skipped occurrence moves cursor and time exactly as the end of the loop does,
                // so the next pass asks for the following occurrence.
                if (appt.has(1055768) && appt.isExcluded(occurrence)) {

                    // Skip excluded occurrences
                    time = (cursor =
                            DateUtil.dateAtOffset(recurrenceStart,
                                    zone)).getTime();
                    continue;
                }

                if (placeholder == null) {
                    placeholder = new RecurringEventDigest(
                            recurrenceStart,
                            recurrenceStart + dtDiff,
                            appt.getString(
                                    1055745,
                                    null),
                            nativeId,
                            recurrenceStart);
                }

                digests.add(placeholder);
                Log.debug(new StringBuffer()
                        .append("Cal added recur digest: ").append(placeholder)
                        .toString());

                time = (cursor =
                        DateUtil.dateAtOffset(recurrenceStart,
                                zone)).getTime();
            }
            // Exceptions whose original 1055766 time lies outside [range start, windowEnd) but
            // whose new start lies inside are added as extra digests, because the loop above only
            // visits original times inside the window. For example, an occurrence originally
            // before the range start but moved to a day inside it is indexed at its new times.
            int postponedCount;
            if ((postponedCount =
                    appt.getExceptionCount()) > 0) {
                final long rangeStart = dateRange[0].getTime();
                for (int i = 0; i < postponedCount; i++) {
                    final CalendarEvent exception = appt.getExceptionAt(i);
                    final long recurrenceId;

                    // Exceptions moved into the window from outside of it
                    if ((recurrenceId =
                            exception.getDate(1055766).getTime()) < rangeStart ||
                            recurrenceId >= windowEnd) {
                        final long exStart;
                        if ((exStart =
                                exception.getDate(1055749).getTime()) >= rangeStart &&
                                exStart < windowEnd) {
                            final long exEnd =
                                    exception.getDate(1055773).getTime();
                            final RecurringEventDigest placeholder =
                                    new RecurringEventDigest(
                                            exStart, exEnd,
                                            exception.getString(
                                                    1055745,
                                                    null), nativeId, recurrenceId);
                            digests.add(placeholder);
                            Log.debug(new StringBuffer()
                                    .append("Cal added 'postponed' recur digest: ")
                                    .append(placeholder).toString());
                        }
                    }
                }
            }
            // Both returns hand back the same list; it is empty when the series ended before the
            // starting cursor.
            return digests;
        }
        return digests;
    }

    /**
     * Extends the digests of the recurring appointments in the index, either
     * before the earliest or after the latest digest already indexed.
     */
    public final
    void expandIndices(boolean startingFromNewest) {
        // placeholdersByDay maps each native id to its list of RecurringEventDigest entries. For
        // each such id whose record still loads, the window is the full sync range when the list
        // is empty. Otherwise it ends at the first digest's recurId (startingFromNewest), or
        // begins at dateAtOffset of the last digest's recurId. A null map means no series are
        // indexed, and the method returns without committing.
        synchronized (lock) {
            final IntObjectMap digestsMap;
            if ((digestsMap = indexStore.placeholdersByDay) == null) {
                return;
            }
            final TimeZone timeZone = DateUtil.defaultZone();
            final Date[] dateRange =
                    Account.getSyncDateRange(timeZone, false);
            for (int i = 0; i < digestsMap.size(); i++) {
                final int nativeId = digestsMap.keyAt(i);
                final CalendarEvent appt;
                if ((appt = getRawAppt(nativeId)) != null) {
                    ObjectList digests;
                    if ((digests =
                            (ObjectList) digestsMap.get(nativeId)) == null) {
                        digests = new ObjectList(4);
                    }

                    Date startWindow = dateRange[0];
                    Date endWindow = dateRange[1];

                    int digestCount;
                    if ((digestCount = digests.size()) > 0) {
                        if (startingFromNewest) {
                            endWindow =
                                    DateUtil.fromMillis(((RecurringEventDigest)
                                            digests.elementAt(0)).recurId);
                        } else {
                            startWindow =
                                    DateUtil.dateAtOffset(((RecurringEventDigest)
                                                    digests.elementAt(digestCount - 1)).recurId,
                                            timeZone);
                        }
                    }

                    final RecurrenceRule rule;
                    if ((rule = appt.getRecurrence()) != null) {
                        final Date until;

                        // Skip recurrences that ended before the window
                        if ((until = rule.getDate(1055852)) != null &&
                                until.getTime() < startWindow.getTime()) {
                            continue;
                        }
                    }

                    final ObjectList recurringDigests = expandRecurrences(appt, startWindow,
                            endWindow, nativeId, dateRange);

                    // add all digests
                    final int recurringDigestsCount = recurringDigests.size();
                    // New digests are appended to the series list, which is stored back with
                    // putDigests, and are also added to the main index with addDigests. An empty
                    // expansion changes nothing for that series.
                    if (recurringDigestsCount != 0) {
                        for (int j = 0; j < recurringDigestsCount; j++) {
                            digests.add(recurringDigests.elementAt(j));
                        }
                        indexStore.putDigests(true, nativeId, digests);

                        indexStore.addDigests(recurringDigests);
                    }
                }
            }

            // The index is committed once, after all series have been visited, even when none
            // changed.
            try {
                // Save the indices
                commitIndexStore();
            } catch (Exception e) {
                Log.error("Cal: Index Expansion Failed", e);
            }
        }
    }

    /**
     * Returns a list of CalendarEvents that have events between the
     * given date ranges.  Calculates recurrences. <p>
     * Note: Entries are sorted chronologically by event start time.
     *
     * @param earlyBound The start date for the period to query for appointments.
     * @param nuclear    The end date for the period to query for appointments.
     * @return List containing the CalendarEvents.
     */
    public final
    ObjectList getAppts(Date earlyBound,
                        Date nuclear) {
        Log.debug("Cal getAppts starting");
        final ObjectList appts = new ObjectList();

        try {
            synchronized (lock) {
                // A null or empty index returns the empty list at once; the finally block still
                // logs the exit.
                if (indexStore.entries == null ||
                        indexStore.entries.isEmpty()) {
                    return appts;
                }
                final long learlyBound = earlyBound.getTime();
                final long lnuclear = nuclear.getTime();
                final int storedEntries = indexStore.entries.size();
                // Scanning starts at indexOf(earlyBound) and runs to the end of the entries. The
                // start test below filters entries rather than ending the loop.
                for (int i =
                        indexStore.indexOf(learlyBound); i < storedEntries; i++) {

                    final EventDigest digest =
                            (EventDigest) indexStore.entries.elementAt(i);

                    // Reject events outside of desired range
                    CalendarEvent appt;
                    // An entry is kept when it starts before the end bound, unless it ends exactly
                    // at earlyBound after starting earlier. For a query from 00:00 to 24:00, an
                    // event from 23:00 the day before until 00:00 is rejected, while a zero-length
                    // event at 00:00 is kept.
                    if (digest.start < lnuclear &&
                            (digest.end != learlyBound || digest.start >= learlyBound) &&
                            (appt = getRawAppt(digest.nativeId)) != null) {

                        // getStartTimeOf changes the loaded appointment, or swaps in its
                        // exception, so that its start and end are those of this occurrence before
                        // it is sorted.
                        appt =
                                getStartTimeOf(appt, digest);
                        final long apptStart =
                                appt.getDate(1055749).getTime();

                        // Find the sorted insert position
                        int last;
                        // Keeps appts sorted by start time. With starts [10, 20, 30] and a new
                        // start of 25: low = 1 and high = 3, mid = 2 is not < last, so high = 2.
                        // The loop stops, and since the start at index 1 (20) < 25 the result is
                        // high = 2, giving [10, 20, 25, 30]. A new start of 20 ends at index 1,
                        // before the existing 20.
                        int insertTo;
                        if ((last = appts.size() - 1) < 0) {
                            insertTo = -1;
                        } else if (getStartTime(appts, 0) >= apptStart) {
                            insertTo = 0;
                        } else if (getStartTime(appts, last) < apptStart) {
                            insertTo = last + 1;
                        } else {
                            int low = 1;
                            int high = last + 1;
                            while (low < high - 1) {
                                int mid = (low + high) >> 1;
                                if (mid < last &&
                                        getStartTime(appts, mid) < apptStart) {
                                    low = mid + 1;
                                } else {
                                    high = mid;
                                }
                            }
                            insertTo = (low < last &&
                                    getStartTime(appts, low) < apptStart) ? high : low;
                        }
                        // insertTo is -1 only for an empty list; it becomes 0.
                        if (insertTo < 0) {
                            insertTo = 0;
                        }
                        appts.insertElementAt(appt, insertTo);
                    }
                }
            }
        } finally {
            Log.debug("Cal getAppts exiting");
        }

        return appts;
    }

    /**
     * Fills the occurrence's fields (exception data, native id, start and end)
     * into the appointment.
     */
    private static
    CalendarEvent getStartTimeOf(CalendarEvent appt, EventDigest digest) {
        // For a recurring digest, a stored exception with the digest's recurId replaces appt;
        // otherwise appt gets that occurrence id under 1055766. The object passed in is changed in
        // place and returned, and its start and end are set from the digest only where they differ
        // from it.
        if (digest instanceof RecurringEventDigest) {
            Log.debug(new StringBuffer()
                    .append("Cal fillApptFields recurring raw appt: ")
                    .append(appt.getString(1055745, null)).toString());
            final long recurrenceId = ((RecurringEventDigest) digest).recurId;
            final CalendarEvent exception;
            if ((exception = appt.getException(recurrenceId)) != null) {
                appt = exception;
            } else {
                appt.put(1055766, new Date(recurrenceId));
            }
            Log.debug(new StringBuffer()
                    .append("Cal fillApptFields recur id: ").append(recurrenceId)
                    .append(exception != null ? new StringBuffer().append(" is exception: ").append(exception).toString()
                            : " is not exception").toString());
        }
        // Sets the native id so the returned event can go on to removeAppt or updateAppt, both of
        // which reject an event whose getNativeId is null.
        appt.setNativeId(digest.nativeId);
        final Date oldStart;
        if ((oldStart = appt.getDate(1055749)) == null || oldStart.getTime() != digest.start) {
            final Date newStart = new Date(digest.start);
            appt.setStart(newStart);
            Log.debug(new StringBuffer()
                    .append("Cal fillApptFields changed start time from ").append(oldStart)
                    .append(" to ").append(newStart).toString());
        }
        final Date oldEnd;
        if ((oldEnd = appt.getDate(1055773)) == null || oldEnd.getTime() != digest.end) {
            final Date newEnd = new Date(digest.end);
            appt.setEnd(newEnd);
            Log.debug(new StringBuffer()
                    .append("Cal fillApptFields changed end time from ").append(oldEnd)
                    .append(" to ").append(newEnd).toString());
        }
        Log.debug(new StringBuffer()
                .append("Cal fillApptFields result: ")
                .append(appt.getString(1055745, null)).toString());
        return appt;
    }

    public final
    CalendarEvent getRawAppt(int nativeId) {
        // Any exception from the read or the cast is logged and becomes null.
        try {
            CalendarEvent appt;
            synchronized (lock) {
                appt = (CalendarEvent) Persistence.read(13, idBase, nativeId);
            }
            return appt;
        } catch (Exception e) {
            Log.error("Z7Appt retrieval failed", e);
            return null;
        }
    }

    /**
     * Get all appointments that occur on the date and in the timezone
     * provided
     */
    public final
    ObjectList getApptsForDay(Date date, TimeZone timeZone) {
        // Normalize to beginning of day
        Calendar cal = Calendar.getInstance(timeZone);
        // clearTime moves date to midnight in the given zone. The query then covers the following
        // 86,400,000 ms, which is 24 hours.
        cal.setTime(date);
        DateUtil.clearTime(cal);
        date = cal.getTime();

        final ObjectList appts =
                getAppts(date, new Date(date.getTime() +
                        86400000L));
        return appts;
    }

    /**
     * Returns a map keyed by the numbers of the days within the sync date
     * range on which appointments occur.
     */
    public final
    IntObjectMap getDayIndex(TimeZone timeZone) {
        // Only the keys, DateUtil.dayNumber values counted in the given zone, carry meaning; each
        // value is an empty string. A day is recorded only when its midnight lies inside the sync
        // range for that zone.
        final IntObjectMap index = new IntObjectMap();
        synchronized (lock) {
            // A null entry list gives an empty map; an empty list falls through the loop to the
            // same result.
            if (indexStore.entries == null) {
                return index;
            }
            final Calendar calendar = Calendar.getInstance(timeZone);
            final Date[] dateRange =
                    Account.getSyncDateRange(timeZone,
                            false);
            final long earlyBound =
                    dateRange[0].getTime();
            final long nuclear =
                    dateRange[1].getTime();
            for (int i = 0; i < indexStore.entries.size(); i++) {
                final EventDigest digest =
                        (EventDigest) indexStore.entries.elementAt(i);
                final Date start = new Date(digest.start);
                final Date end = new Date(digest.end);

                calendar.setTime(start);
                DateUtil.clearTime(calendar);
                final long dayStart = calendar.getTime().getTime();
                if (dayStart >= earlyBound &&
                        dayStart < nuclear) {
                    index.put(DateUtil.dayNumber(calendar), "");
                }

                // Add the following days of events spanning several days
                if (DateUtil.isDifferentDay(start, end, timeZone)) {
                    // For an event that crosses a day boundary, the last day counted is the one
                    // holding end - 1 ms. For example, Monday 22:00 to Wednesday 00:00 gives
                    // lastMoment Tuesday 23:59:59.999 and endDay Tuesday, so Wednesday is not
                    // recorded.
                    final long lastMoment = end.getTime() - 1L;
                    calendar.setTime(new Date(lastMoment));
                    final int endDay = DateUtil.dayNumber(calendar);
                    long whenVerify = dayStart;
                    Date nextDay;

                    // Steps from the first day's midnight with DateUtil.dateAtOffset while the
                    // step is at or before lastMoment and before the range end. Steps before the
                    // range start are passed over without recording; the loop breaks once endDay
                    // is recorded.
                    while ((whenVerify =
                            (nextDay = DateUtil.dateAtOffset(whenVerify, timeZone)).getTime()) <= lastMoment &&
                            whenVerify < nuclear) {
                        if (whenVerify >= earlyBound) {
                            calendar.setTime(nextDay);
                            final int day = DateUtil.dayNumber(calendar);
                            index.put(day, "");
                            if (day == endDay) {
                                break;
                            }
                        }
                    }
                }
            }
        }
        return index;
    }

    public final
    Result addAppt(CalendarEvent appt) {
        String reason = null;
        Result result;
        Log.debug(new StringBuffer()
                .append("Cal addAppt: ").append(appt).toString());
        // Gets a folder from newFolderId(0, ...), runs addItem with it, then reports the new item
        // to the sync engine through persistAdd. Each failure is logged through logFailure and
        // returns FAILED.
        try {

            // Check for low storage
            if (isLowStorage()) {

                result = Result.FAILED;
                reason = "low storage";
                return logFailure(result, "addAppt", reason, null);
            }

            // Retrieve calendar folder
            final IntWrapper[] folders = new IntWrapper[1];
            if (!Result.isSuccess(newFolderId(0, folders))) {

                result = Result.FAILED;
                reason =
                        "couldn't get special folder";
                return logFailure(result, "addAppt", reason, null);
            }

            // Add new item
            final ItemIdentifier[] identifiers = new ItemIdentifier[1];
            final Persistable[] persistables =
                    new Persistable[1];
            final Result addResult;
            if (!Result.isSuccess(addResult =
                    addItem(folders[0],
                            appt, identifiers, persistables))) {

                result = Result.FAILED;
                reason = new StringBuffer()
                        .append("addItem() result: ").append(addResult)
                        .toString();
                return logFailure(result, "addAppt", reason, null);
            }

            // persistAdd runs only after addItem has stored and indexed the event. An exception
            // from it is caught below and returned as FAILED, and the event stored by addItem
            // stays in storage.
            storeContext.persistAdd(
                    folders[0],
                    identifiers[0],
                    persistables[0], false);

        } catch (Exception e) {
            return logFailure(Result.FAILED,
                    "addAppt", e.toString(), e);
        }
        Log.debug("Cal addAppt succeeded");

        return Result.OK;
    }

    /**
     * Removes the given entry from the store(s).
     *
     * @param appt               Appointment or meeting to delete.
     * @param deleteMultipleRefs @true means delete the entire series for recurring event;
     *                           otherwise, just delete the single occurrence (if applicable)
     * @return Result.OK if success; otherwise, a failure result
     */
    public final
    Result removeAppt(CalendarEvent appt,
                      boolean deleteMultipleRefs) {
        final String[] errNo = new String[1];
        final String[] errLoc = new String[1];
        errLoc[0] = "removeAppt";
        // With deleteMultipleRefs false and a stored event that has 1055769, only one occurrence
        // goes: its 1055766 date is excluded and added to the list under 1055768, its digest
        // leaves the index, and the series is rewritten and reported as changed. In every other
        // case the whole appointment is removed from the sync map, the index and storage.
        Result result = Result.FAILED;
        Log.debug(new StringBuffer()
                .append("Cal removeAppt: ").append(appt).toString());
        try {
            Integer nativeIdObj;
            if ((nativeIdObj =
                    appt.getNativeId()) == null) {
                // A missing native id returns INVALID rather than FAILED.
                result = Result.INVALID;
                errNo[0] = "appt has no native ID";
                return logFailure(result, errLoc[0], errNo[0], null);
            }
            final int nativeId = nativeIdObj;
            RecurringEventDigest recEvent = null;

            synchronized (lock) {
                final CalendarEvent rawAppt;
                if ((rawAppt =
                        getRawAppt(nativeId)) == null) {
                    result = Result.FAILED;
                    errNo[0] = new StringBuffer()
                            .append("raw appt not found for native ID: ")
                            .append(nativeId).toString();
                    return logFailure(result, errLoc[0], errNo[0], null);
                }

                if (!deleteMultipleRefs) {
                    if (rawAppt.has(1055769)) {

                        // Delete this occurrence from the series

                        // Get the requested recurring date/time instance to delete
                        final Date myDate = appt.getDate(1055766);

                        rawAppt.excludeOccurrence(myDate);

                        // Update exclusion dates
                        final TrackedSet excluded;
                        // The exclusion list under 1055768 is created on first use, so a series
                        // with no exclusions yet gets a new list holding only this date.
                        if ((excluded = rawAppt.getCollection(1055768)) == null) {
                            final TrackedSet newExcluded = new ObjectList();
                            rawAppt.put(1055768, newExcluded);
                            newExcluded.add(myDate);
                        } else {
                            excluded.add(myDate);
                        }

                        // Remove the occurrence from the index
                        recEvent = new RecurringEventDigest(appt, nativeId,
                                myDate.getTime());

                        CalendarData.removeOccurrence(indexStore, recEvent, nativeId);

                        // Save the updated indices
                        commitIndexStore();
                        // Save the updated appointment data to device memory
                        writeAppt(nativeId, rawAppt);
                    }
                }
            }
            final ItemIdentifier recordIdentifier =
                    new ItemIdentifier(new Integer(nativeId),
                            nativeId, (short) 0x101);

            final PendingChange[] changes = new PendingChange[1];

            // A non-null recEvent marks the single-occurrence path. Only that occurrence's
            // reminder is cancelled, and the map item is reported as changed rather than deleted.
            if (recEvent != null) {
                final ObjectList digests = new ObjectList(1);
                digests.add(recEvent);
                cancelReminders(nativeId,
                        digests);

                if (!Result.isSuccess(getMapItemByIdentifier(
                        recordIdentifier, changes))) {
                    result = Result.FAILED;
                    errNo[0] = new StringBuffer()
                            .append("couldn't get sync map item. Identifier: (")
                            .append(recordIdentifier).append(')').toString();
                    return logFailure(result, errLoc[0], errNo[0], null);
                }

                storeContext.itemChanged(
                        changes[0],
                        new CalendarId(System.currentTimeMillis()));
            } else {
                try {

                    // Delete the sync map item corresponding to the raw appointment
                    if (!Result.isSuccess(getMapItemByIdentifier(
                            recordIdentifier, changes)) ||
                            !storeContext.persistDelete(changes[0])) {
                        result = Result.FAILED;
                        errNo[0] = new StringBuffer()
                                .append("either couldn't get sync map item ")
                                .append("or delete it. Identifier: (")
                                .append(recordIdentifier).append(')')
                                .toString();
                        return logFailure(result, errLoc[0], errNo[0], null);
                    }
                    deleteFromIndexAndStorage(nativeId);
                } catch (Exception e) {
                    return logFailure(Result.FAILED, errLoc[0], new StringBuffer()
                            .append("while deleting from sync map, indices, ")
                            .append("and storage: ").append(e).toString(), e);
                }

            }
        } catch (Exception e) {
            return logFailure(Result.FAILED, errLoc[0], e.toString(), e);
        }

        Log.debug("Cal removeAppt succeeded");
        return Result.OK;
    }

    /**
     * Updates or replaces an appointment/meeting.
     *
     * @param appt            New appointment or meeting to store.  May be a modified copy
     *                        of an existing appointment/meeting, whose UID properties should be the same.
     * @param deleteEntireSeq @true to replace the whole series of a recurring event; otherwise add/replace a single occurrence
     * @return Result.OK if save successful; otherwise a failure result
     */
    public final
    Result updateAppt(CalendarEvent appt,
                      boolean deleteEntireSeq) {
        final String[] errNo = new String[1];
        final String[] errLoc = new String[1];
        errLoc[0] = "updateAppt";
        Result result;
        Log.debug(new StringBuffer()
                .append("Cal updateAppt: ").append(appt).toString());
        try {
            if (isLowStorage()) {

                result = Result.FAILED;
                errNo[0] = "low storage";
                return logFailure(result, errLoc[0], errNo[0], null);
            }

            final CalendarEvent newAppt = new CalendarEvent(appt);

            Integer nativeIdObj;
            if ((nativeIdObj =
                    newAppt.getNativeId()) == null) {
                result = Result.INVALID;
                errNo[0] = "appt has no native ID";
                return logFailure(result, errLoc[0], errNo[0], null);
            }

            final int nativeId = nativeIdObj;

            synchronized (lock) {

                // Reminders for the current digests are cancelled before any index change; they
                // are scheduled again from the final digests near the end of the lock block.
                cancelReminders(nativeId,
                        CalendarData.getDigests(indexStore, nativeId));

                CalendarEvent oldAppt =
                        getRawAppt(nativeId);

                if (oldAppt == null) {
                    result = Result.FAILED;
                    errNo[0] = new StringBuffer()
                            .append("raw appt not found for native ID: ")
                            .append(nativeId).toString();
                    return logFailure(result, errLoc[0], errNo[0], null);
                }

                boolean wasRecurring;
                // A stored series updated with deleteEntireSeq false takes the single-occurrence
                // path. newAppt loses keys 1055772, 1055769, 1055770 and 1055768 and is kept as an
                // exception of oldAppt under its 1055766 date.
                if ((wasRecurring =
                        oldAppt.has(1055769)) && !deleteEntireSeq) {
                    // Update single occurrence in existing series
                    newAppt.remove(1055772);
                    newAppt.remove(1055769);
                    newAppt.remove(1055770);
                    newAppt.remove(1055768);

                    RecurringEventDigest replacementInstance = null;
                    ObjectList pendingExceptions;
                    ObjectList oldIndex;

                    int replacementOrder = -1;
                    final Date modStart = newAppt.getDate(1055766);

                    // replacementOrder stays -1 when the series has no exception list yet, or when
                    // no exception matches modStart.
                    if ((pendingExceptions =
                            oldAppt.getExceptions()) == null) {
                        pendingExceptions = new ObjectList(4);
                    } else {
                        // See if original date/time exists
                        replacementOrder = oldAppt.indexOfException(modStart);
                    }

                    if ((oldIndex =
                            CalendarData.getDigests(indexStore, nativeId)) == null) {
                        oldIndex = new ObjectList(4);
                    }

                    final long lookForEventStart = modStart.getTime();

                    // For a new exception, the regular occurrence digest whose recurId equals
                    // modStart is looked up so it can be taken out of the index. When none is
                    // indexed, nothing is removed.
                    if (replacementOrder < 0) {

                        // Search for index entry for this occurrence
                        for (int i = 0; i < oldIndex.size(); i++) {
                            final RecurringEventDigest pe =
                                    (RecurringEventDigest) oldIndex.elementAt(i);
                            if (pe.recurId == lookForEventStart) {
                                replacementInstance = pe;
                                break;
                            }
                        }

                        // Add the updated exception event to the exception chain
                        pendingExceptions.add(newAppt);
                    } else {
                        // Replace the pending exception of the same date/time

                        final CalendarEvent originalException =
                                new CalendarEvent((IntObjectMap) pendingExceptions.elementAt(replacementOrder));

                        // Create a digest for the original exception, as it is
                        // being replaced in the exception chain by the new/updated exception
                        replacementInstance =
                                new RecurringEventDigest(originalException, nativeId, lookForEventStart);

                        // Replace the original exception with the modified exception
                        pendingExceptions.replace(
                                replacementOrder, newAppt);
                    }

                    // Remove the original instance from the index
                    if (replacementInstance != null) {
                        CalendarData.removeOccurrence(indexStore, replacementInstance, nativeId);
                    }

                    // Create a new exception placeholder for the index
                    final RecurringEventDigest digest = new RecurringEventDigest(
                            newAppt, nativeId,
                            modStart.getTime());

                    // Add/update the index
                    oldIndex.add(
                            digest);

                    indexStore.putDigests(true, nativeId, oldIndex);
                    indexStore.addPlaceholder(digest);

                    // Update exception list
                    oldAppt.put(1055770,
                            pendingExceptions);

                } else {
                    // Replace the entire event

                    final RecurrenceRule newRule;
                    // The series is re-indexed when subject, start or end change, when recurrence
                    // is gained or lost, when the rule no longer matches, or when the time zone
                    // differs. Otherwise the existing digests stay, and for a recurring series the
                    // old exception list moves onto the new event.
                    final boolean isRecurring = (newRule = newAppt.getRecurrence()) != null;
                    // break reindex leaves the block straight after re-indexing. It skips the
                    // remaining checks and also the exception carry-over, so a changed rule or
                    // zone drops the old exceptions.
                    reindex:
                    {
                        if (sameAppointment(oldAppt, newAppt) && wasRecurring == isRecurring) {
                            if (isRecurring) {

                                // Check if recurrence rule has changed
                                if (!newRule.matches(oldAppt.getRecurrence())) {
                                    CalendarData.remove(indexStore, nativeId);
                                    CalendarData.add(indexStore, isRecurring,
                                            nativeId, toDigests(newAppt, nativeId));
                                    break reindex;
                                }

                                // Regardless, need to compare timezones
                                final TimeZoneInfo oldZone = oldAppt.getTimeZoneInfo();
                                final TimeZoneInfo newZone = newAppt.getTimeZoneInfo();
                                // Zones count as equal when they are the same object, or both
                                // non-null with sameAs true; exactly one null counts as a change.
                                if (oldZone != newZone &&
                                        (oldZone == null || newZone == null || !oldZone.sameAs(newZone))) {
                                    CalendarData.remove(indexStore, nativeId);
                                    CalendarData.add(indexStore, isRecurring,
                                            nativeId, toDigests(newAppt, nativeId));
                                    break reindex;
                                }

                                // Preserve the old exception list since there is
                                // no real difference in the series
                                newAppt.put(1055770,
                                        oldAppt.getExceptions());
                            }
                        } else {
                            CalendarData.remove(indexStore, nativeId);
                            CalendarData.add(indexStore, isRecurring,
                                    nativeId, toDigests(newAppt, nativeId));
                        }
                    }
                    // From here oldAppt refers to the new event, so the shared code below writes
                    // the replacement.
                    oldAppt = newAppt;
                }

                // Save the updated indices
                commitIndexStore();
                // Save the updated appointment data to device memory
                writeAppt(nativeId, oldAppt);

                scheduleReminders(nativeId,
                        oldAppt, CalendarData.getDigests(indexStore, nativeId));

            }
            // The lookup runs after the lock is released, when the index and record already hold
            // the update; a FAILED from here does not undo them.
            final ItemIdentifier recordIdentifier =
                    new ItemIdentifier(new Integer(nativeId),
                            nativeId, (short) 0x101);

            final PendingChange[] changes = new PendingChange[1];

            // Find the sync map item corresponding to the modified appt
            if (!Result.isSuccess(getMapItemByIdentifier(
                    recordIdentifier, changes))) {
                result = Result.FAILED;
                errNo[0] = new StringBuffer()
                        .append("find sync map item for nativeID: ")
                        .append(nativeId).toString();
                return logFailure(result, errLoc[0], errNo[0], null);
            } else {
                Log.debug(new StringBuffer()
                        .append("Cal updateAppt found sync map item for nativeID: ")
                        .append(nativeId).toString());
            }

            // Let the sync engine know about the item change
            storeContext.itemChanged(
                    changes[0],
                    new CalendarId(System.currentTimeMillis()));

            Log.debug(new StringBuffer()
                    .append("Cal updateAppt call_itemChanged() call succeeded for nativeID: ")
                    .append(nativeId).toString());
        } catch (Exception e) {
            return logFailure(Result.FAILED,
                    errLoc[0], e.toString(), e);
        }

        Log.debug("Cal updateAppt succeeded");
        return Result.OK;
    }

    /**
     * Common failure logging code.
     */
    private static
    Result logFailure(Result result, String routineName,
                      String errNo, Exception e) {

        // e may be null; result is returned unchanged, so every caller can return the call
        // directly.
        Log.error(new StringBuffer()
                .append("Cal ").append(routineName).append(" FAILED, ")
                .append(errNo != null ? errNo : "").toString(), e);

        return result;
    }

    /**
     * Stores a meeting request.
     *
     * @param meetingData   Meeting request data
     * @param requestStatus Meeting request status; 4 cancels the meeting
     * @param oldInSync     set to @true when the request is older than the stored meeting
     * @return Outcome of meeting request processing
     */
    public final
    Result processMeetingRequest(
            IntObjectMap meetingData,
            int requestStatus,
            boolean[] oldInSync) {

        // oldInSync[0] is cleared first and set only when the request is older than the stored
        // meeting and is not a cancel. Such a request changes nothing, yet the method still
        // returns OK.
        oldInSync[0] = false;
        final CalendarEvent request =
                new CalendarEvent(meetingData);

        final boolean cancel =
                (requestStatus == 4);

        // Find original meeting request
        final Object[] match;
        // The stored meeting is matched by UID through findMatchingAppt; match[1] and match[2] are
        // set only when match[0] is non-null.
        final CalendarEvent origMeet = (CalendarEvent) (match =
                findMatchingAppt(request))[0];

        final CalendarEvent ex;
        if ((ex = request.getExceptionAt(0)) != null) {
            // Meeting update is an exception

            boolean mismatch;
            // A request carrying an exception needs a stored original. When it is not a cancel,
            // the original must also have a matching rule, or, when the request has no rule, must
            // lack 1055769. Otherwise the user is alerted and FAILED is returned.
            if (!(mismatch =
                    origMeet == null) && !cancel) {
                final RecurrenceRule newRule;
                if ((newRule =
                        request.getRecurrence()) != null) {
                    mismatch = !newRule.matches(origMeet.getRecurrence());
                } else {
                    mismatch = origMeet.has(1055769);
                }
            }

            if (mismatch) {
                // Original is missing or its recurrence doesn't match
                UiBridge.setOptions((int[]) null);
                UiBridge.showAlert(0x200,
                        Strings.MEETING_MISMATCH);
                return Result.FAILED;
            }
        }

        Integer irvReqStatus =
                new Integer(requestStatus);
        Integer irvRespStatus =
                CalendarEvent.responseStatusFor(requestStatus);

        // Clear the exclusion and exception lists
        meetingData.remove(1055768);
        meetingData.remove(1055770);

        Result result;

        // With no original, a cancel is accepted without storing anything; any other request is
        // added as a new appointment through addAppt.
        if (origMeet == null) {

            // Original MR not present, add new MR
            request.setRequestStatus(irvReqStatus);
            request.setResponseStatus(irvRespStatus);
            if (!cancel) {
                Log.info("MR: OrigMeet absent. Add new entry.");
                if (!Result.isSuccess(result = addAppt(request))) {
                    UiBridge.setOptions((int[]) null);
                    UiBridge.showAlert(0x200, Strings.ADD_FAILED);
                    return result;
                }
            }
        } else {
            // match[1] and match[2] are set whenever match[0] is, so the unboxing cannot meet
            // null.
            final int nativeId = (Integer) match[1];
            final int exIndex = (Integer) match[2];

            // Found original meeting request
            Log.info(new StringBuffer()
                    .append("MR: Got OrigMeet with nID: ")
                    .append(nativeId)
                    .append(" & exIndex: ")
                    .append(exIndex).toString());

            long incomingObjUpdate;
            long targetObjUpdate;

            // The incoming update time comes from the date under 1055774, or from 1055765 when
            // that is absent, and the stored one from the matching place on the original. For an
            // exception with a 1055774 date but no matching stored exception, the stored time is
            // -1, so any non-negative incoming time counts as newer.
            if (ex != null) {
                final Date date;
                if ((date =
                        ex.getDate(1055774)) != null) {
                    incomingObjUpdate = date.getTime();
                } else {
                    incomingObjUpdate = request.getDate(1055765).getTime();
                }
                if (date != null) {
                    final CalendarEvent origException;
                    if ((origException = exIndex != -1 ? origMeet.getExceptionAt(exIndex) : null) != null) {
                        targetObjUpdate = origException.getDate(1055774).getTime();
                    } else {
                        targetObjUpdate = -1L;
                    }
                } else {
                    targetObjUpdate =
                            origMeet.getDate(1055765).getTime();
                }
            } else {
                final Date date;
                if ((date =
                        request.getDate(1055774)) != null) {
                    incomingObjUpdate = date.getTime();
                } else {
                    incomingObjUpdate = request.getDate(1055765).getTime();
                }
                final Date date1;
                if ((date1 =
                        origMeet.getDate(1055774)) != null) {
                    targetObjUpdate = date1.getTime();
                } else {
                    targetObjUpdate =
                            origMeet.getDate(1055765).getTime();
                }
            }

            // Only a strictly older request is marked obsolete. Incoming 1000 against stored 2000
            // is skipped, while equal times are applied again.
            if (incomingObjUpdate < targetObjUpdate && !cancel) {
                Log.info(new StringBuffer()
                        .append("MR: Old/obsolete MR. CurUpd: ")
                        .append(incomingObjUpdate)
                        .append(", LastUpd: ")
                        .append(targetObjUpdate).toString());
                oldInSync[0] = true;
            } else if (ex != null) {
                // Processing request for an exception
                ex.setNativeId(nativeId);
                ex.setRequestStatus(irvReqStatus);
                ex.setResponseStatus(irvRespStatus);

                if (!cancel) {
                    Log.info("MR: Update exception");
                    if (!Result.isSuccess(result = updateAppt(ex, false))) {
                        UiBridge.setOptions((int[]) null);
                        UiBridge.showAlert(0x200, Strings.UPDATE_FAILED);
                        return result;
                    }
                } else {
                    Log.info("MR: Delete exception");
                    if (!Result.isSuccess(result = removeAppt(ex, false))) {
                        UiBridge.setOptions((int[]) null);
                        UiBridge.showAlert(0x200, Strings.REMOVE_FAILED);

                        // A failed removal ends processing only when the stored series had a
                        // matching exception; otherwise processing goes on after the alert.
                        if (exIndex >= 0) {
                            return result;
                        }
                    }
                }

                // meetingData's exception list becomes exactly this one exception.
                Log.info("MR: Add exception to MeetingData Email Obj.");
                final ObjectList exceptions;
                (exceptions = new ObjectList(1)).add(ex);
                meetingData.put(1055770, exceptions);

            } else if (!cancel) {
                // A whole-meeting update writes the request over the original with updateAppt(...,
                // true), replacing the entire series.
                request.setRequestStatus(irvReqStatus);
                request.setResponseStatus(irvRespStatus);
                request.setNativeId(nativeId);
                Log.info("MR: Update entire appt.");

                if (!Result.isSuccess(result = updateAppt(request, true))) {
                    UiBridge.setOptions((int[]) null);
                    UiBridge.showAlert(0x200, Strings.UPDATE_FAILED);
                    return result;
                }
            } else {
                // A whole-meeting cancel removes the stored original, series included, through
                // removeAppt(..., true).
                origMeet.setNativeId(nativeId);
                Log.info("MR: Remove entire appt.");
                if (!Result.isSuccess(result = removeAppt(origMeet, true))) {
                    UiBridge.setOptions((int[]) null);
                    UiBridge.showAlert(0x200, Strings.REMOVE_FAILED);
                    return result;
                }
            }
        }

        return Result.OK;
    }

    private static
    long getStartTime(ObjectList appts, int index) {
        // Entries in appts come from getStartTimeOf, which always leaves a start date set, so
        // getDate(1055749) is non-null here.
        return ((CalendarEvent) appts.elementAt(index)).getDate(1055749).getTime();
    }

    /**
     * Schedule reminders from the given digests.  Recurrence rules are ignored,
     * only digests are used.
     *
     * @param nativeId native id of the appointment
     * @param appt     the appointment
     * @param digests  Alarms digests to act on.  Not modified.
     */
    private
    void scheduleReminders(int nativeId, CalendarEvent appt,
                           ObjectList digests) {
        // Need digests and reminders enabled for the account
        if (digests == null || !ReminderManager.isEnabled(account)) {
            return;
        }

        // Nothing is done when there is no manager instance or no horizon. Only digests that start
        // after now and before the horizon get a reminder.
        ReminderManager reminderMgr;
        if ((reminderMgr =
                ReminderManager.instance) == null) {
            return;
        }

        // Do nothing when no horizon is set
        if (reminderMgr.horizon == null) {
            return;
        }

        // The boolean under 1055755 decides between adding reminders and cancelling the ones for
        // these digests; when it is false, no reminder is added.
        if (appt.getBoolean(1055755, false)) {
            final int accountId = account.accountId;

            final int digestCount = digests.size();

            // Check all digests for a possible alarm
            for (int i = 0; i < digestCount; i++) {
                final EventDigest digest =
                        (EventDigest) digests.elementAt(i);

                // Only need to operate on digests within horizon
                final long alarmTime = digest.start;
                // The reminder time is the occurrence start itself. For example, with the horizon
                // 48 hours ahead, an occurrence starting in 3 days is skipped here.
                if (alarmTime > System.currentTimeMillis() &&
                        alarmTime < reminderMgr.horizon.getTime()) {

                    // Add a reminder for the digest
                    CalendarEvent occurrence = appt;
                    final CalendarEvent exception;
                    if (digest instanceof RecurringEventDigest &&
                            (exception =
                                    appt.getException(((RecurringEventDigest) digest).recurId)) != null) {
                        // refer to the exception for this occurrence
                        occurrence = exception;
                    }
                    // The shared appt, or its exception, has its start and end overwritten for
                    // each digest, so after the loop it holds the last scheduled occurrence's
                    // times. Every caller here writes the record before calling this method.
                    occurrence.setStart(new Date(alarmTime));
                    occurrence.setEnd(new Date(digest.end));

                    // A failure on one reminder is logged and the remaining digests are still
                    // processed.
                    try {
                        reminderMgr.addReminder(
                                accountId, nativeId, occurrence, false);
                    } catch (Exception e) {
                        Log.error(new StringBuffer()
                                .append("Could not addReminder for ")
                                .append(occurrence.getString(
                                        1055745, null)).toString(), e);
                    }
                }
            }

        } else {
            // Remove any reminders associated with native id
            cancelReminders(nativeId, digests);
        }
    }

    /**
     * Checks (and notifies, if needed) whether there is low storage
     * for the application.
     *
     * @return @true if there is low storage for the application which the
     * calling method should account for.
     */
    public final
    boolean isLowStorage() {
        boolean retval;
        synchronized (lock) {
            // Free space for record type 12 below 10 * 1024, in whatever units getFreeSpace
            // reports, counts as low. Each call that finds it low notifies the listener with code
            // 5, outside the lock.
            retval = Persistence.getInfo(12, idBase).getFreeSpace() < 10 * 1024;
        }
        if (retval) {
            notifyListener((PendingChange) null, 5);
        }
        return retval;
    }

    /**
     * @return lock used to synchronize
     */
    static
    Object getLock() {
        // Gives code in the same package the monitor this class synchronises on, so it can hold
        // the lock across several calls to the store.
        return lock;
    }

    /**
     * Static, so every CalendarStore instance shares this single monitor and work on different
     * instances is serialised too.
     */
    private static final Object lock = new Object();
    /**
     * Assigned on every stop() call and null before the first one.
     */
    private Account account;
    /**
     * Set at the end of stop() and cleared by flushState.
     */
    private boolean initialized;
    /**
     * Null until stop() runs and assigned only there. Every read and change of it in this class
     * happens while holding lock.
     */
    private CalendarData indexStore;

}
