package unnamed;

import java.util.Date;

/**
 * Calendar appointment or meeting (DataSerializer type 31), also read from the calendar attribute of a
 * meeting mail (key 1054745). Keys: 1051663 native id, 1055745 title, 1055746 description, 1055748 location,
 * 1055749 start, 1055773 end, 1055753 repeat type, 1055754 recurrence type, 1055755 reminder on,
 * 1055756 reminder minutes, 1055757 all day, 1055761 attendees, 1055763 uid, 1055766 recurrence id of an
 * exception, 1055768 excluded dates, 1055769 recurrence rule, 1055770 exceptions, 1055771 time zone,
 * 1055772 recurring.
 */
public final class CalendarEvent extends Record {
	public static final int KEY_NATIVE_ID = 1051663;
	public static final int KEY_START = 1055749;
	public static final int KEY_END = 1055773;
	public static final int KEY_REPEAT_TYPE = 1055753;
	public static final int KEY_RECURRENCE_TYPE = 1055754;
	public static final int KEY_REMINDER_MINUTES = 1055756;
	public static final int KEY_RECURRENCE_ID = 1055766;
	public static final int KEY_EXCLUDED = 1055768;
	public static final int KEY_RULE = 1055769;
	public static final int KEY_EXCEPTIONS = 1055770;
	public static final int KEY_TIME_ZONE = 1055771;
	/** Meeting request and response status; their numbers are the client's own choice */
	public static final int KEY_REQUEST_STATUS = 1055758;
	public static final int KEY_RESPONSE_STATUS = 1055759;
	/** Organizer of a meeting (a map with the address); the number is the client's own choice */
	public static final int KEY_ORGANIZER = 1055760;

	public CalendarEvent() {
		super();
	}

	public CalendarEvent(int size) {
		super(size);
	}

	public CalendarEvent(IntObjectMap fields) {
		super(fields);
	}

	/**
	 * @param requestStatus status of a meeting request (3 accepted, 5 tentative, 6 declined)
	 * @return the response status to keep with it
	 */
	public static Integer responseStatusFor(int requestStatus) {
		return new Integer(requestStatus);
	}

	public final boolean has(int key) {
		return containsKey(key);
	}

	public final Integer getNativeId() {
		Object id = get(KEY_NATIVE_ID);
		return id instanceof Integer ? (Integer) id : null;
	}

	public final Integer getCurrentNativeId() {
		return getNativeId();
	}

	public final void setNativeId(int id) {
		put(KEY_NATIVE_ID, new Integer(id));
	}

	public final void setStart(Date start) {
		put(KEY_START, start);
	}

	public final void setStartDate(Date start) {
		setStart(start);
	}

	public final void setEnd(Date end) {
		put(KEY_END, end);
	}

	public final void setEndDate(Date end) {
		setEnd(end);
	}

	public final void setRepeatType(Integer type) {
		put(KEY_REPEAT_TYPE, type);
	}

	public final Integer getRecurrenceType() {
		Object type = get(KEY_RECURRENCE_TYPE);
		return type instanceof Integer ? (Integer) type : null;
	}

	public final RecurrenceRule getRecurrence() {
		Object rule = get(KEY_RULE);
		if (rule == null) {
			return null;
		}
		return rule instanceof RecurrenceRule ? (RecurrenceRule) rule : new RecurrenceRule((IntObjectMap) rule);
	}

	public final TimeZoneInfo getTimeZoneInfo() {
		Object zone = get(KEY_TIME_ZONE);
		return zone instanceof TimeZoneInfo ? (TimeZoneInfo) zone : null;
	}

	public final int getReminderMinutes(int defaultMinutes) {
		return getInt(KEY_REMINDER_MINUTES, defaultMinutes);
	}

	public final int getAlarmMinutes(int defaultMinutes) {
		return getReminderMinutes(defaultMinutes);
	}

	public final void setRequestStatus(Integer status) {
		put(KEY_REQUEST_STATUS, status);
	}

	public final void setResponseStatus(Integer status) {
		put(KEY_RESPONSE_STATUS, status);
	}

	/** @return the response status of a meeting (3, 5 or 6), or null */
	public final Integer getResponseStatus() {
		Object status = get(KEY_RESPONSE_STATUS);
		return status instanceof Integer ? (Integer) status : null;
	}

	public final MailAddressProps getSender() {
		return new MailAddressProps(getMap(KEY_ORGANIZER));
	}

	/** @return the organizer of a meeting request, or null */
	public final AttachmentData getAttachmentData() {
		IntObjectMap organizer = getMap(KEY_ORGANIZER);
		return organizer == null ? null : new AttachmentData(organizer);
	}

	public final GenericSettings getOrganizer() {
		IntObjectMap organizer = getMap(KEY_ORGANIZER);
		return organizer == null ? null : new GenericSettings(organizer);
	}

	public final TrackedSet getCollection(int key) {
		Object value = get(key);
		return value instanceof TrackedSet ? (TrackedSet) value : null;
	}

	public final ObjectList getExceptions() {
		return (ObjectList) getTable(KEY_EXCEPTIONS);
	}

	public final int getExceptionCount() {
		ObjectList2 list = getExceptions();
		return list == null ? 0 : list.size();
	}

	public final CalendarEvent getExceptionAt(int index) {
		ObjectList2 list = getExceptions();
		if (list == null || index < 0 || index >= list.size()) {
			return null;
		}
		Object ex = list.get(index);
		return ex instanceof CalendarEvent ? (CalendarEvent) ex : new CalendarEvent((IntObjectMap) ex);
	}

	/** @return the index of the exception of the occurrence at that date, or -1 */
	public final int indexOfException(Date recurrenceId) {
		if (recurrenceId == null) {
			return -1;
		}
		int n = getExceptionCount();
		for (int i = 0; i < n; i++) {
			Date d = getExceptionAt(i).getDate(KEY_RECURRENCE_ID);
			if (d != null && d.getTime() == recurrenceId.getTime()) {
				return i;
			}
		}
		return -1;
	}

	/** @return the exception of the occurrence that starts at recurrenceId, or null */
	public final CalendarEvent getException(long recurrenceId) {
		int i = indexOfException(new Date(recurrenceId));
		return i == -1 ? null : getExceptionAt(i);
	}

	/** Drops the exception of an occurrence that is deleted */
	public final void excludeOccurrence(Date recurrenceId) {
		int i = indexOfException(recurrenceId);
		if (i != -1) {
			getExceptions().remove(i);
		}
	}

	/** @return true if the occurrence at that date is in the excluded dates */
	public final boolean isExcluded(Date occurrence) {
		ObjectList2 excluded = getTable(KEY_EXCLUDED);
		if (excluded == null) {
			return false;
		}
		for (int i = excluded.size() - 1; i >= 0; i--) {
			Object d = excluded.get(i);
			if (d instanceof Date && ((Date) d).getTime() == occurrence.getTime()) {
				return true;
			}
		}
		return false;
	}
}
