package unnamed;

/**
 * Day index of the calendar store (DataSerializer type 39, kept as record 1 of store 12): every digest
 * (single events and occurrences of recurring events) sorted by start time, and the digests of each
 * appointment by native id, the single events in eventsByDay and the occurrences of recurring ones in
 * placeholdersByDay.
 */
public final class CalendarData {
	/** All digests, sorted by start time */
	public ObjectList entries;
	/** Native id -> list holding the digest of a single event */
	public IntObjectMap eventsByDay;
	/** Native id -> list of the occurrence digests of a recurring event */
	public IntObjectMap placeholdersByDay;

	public CalendarData() {
		this(0, 0, 0);
	}

	/**
	 * @param total number of digests
	 * @param numEvents number of single events
	 * @param numDays number of recurring events
	 */
	public CalendarData(int total, int numEvents, int numDays) {
		reset(total, numEvents, numDays, false);
	}

	/** Empties the index */
	public final void reset(int total, int numEvents, int numDays, boolean keep) {
		entries = new ObjectList(total);
		eventsByDay = new IntObjectMap(numEvents);
		placeholdersByDay = new IntObjectMap(numDays);
	}

	/** Puts a digest into the sorted list */
	public final void addEvent(EventDigest digest) {
		int i = indexOf(digest.start);
		while (i < entries.size() && ((EventDigest) entries.get(i)).start <= digest.start) {
			i++;
		}
		entries.insert(i, digest);
	}

	public final void addPlaceholder(RecurringEventDigest digest) {
		addEvent(digest);
	}

	public final void addDigests(ObjectList digests) {
		for (int i = 0; i < digests.size(); i++) {
			addEvent((EventDigest) digests.get(i));
		}
	}

	/** Sets the digests of an appointment */
	public final void putDigests(boolean recurring, int nativeId, ObjectList digests) {
		(recurring ? placeholdersByDay : eventsByDay).put(nativeId, digests);
	}

	/** @return the index of the first digest that starts at or after the time */
	public final int indexOf(long time) {
		int low = 0;
		int high = entries.size();
		while (low < high) {
			int mid = (low + high) >>> 1;
			if (((EventDigest) entries.get(mid)).start < time) {
				low = mid + 1;
			} else {
				high = mid;
			}
		}
		return low;
	}

	/**
	 * @param recurring true for the recurring appointments, false for the single events
	 * @return the native ids of the indexed appointments
	 */
	public final int[] getNativeIds(boolean recurring) {
		return (recurring ? placeholdersByDay : eventsByDay).getKeys();
	}

	/** Indexes the digests of an appointment */
	public static void add(CalendarData index, boolean recurring, int nativeId, ObjectList digests) {
		index.putDigests(recurring, nativeId, digests);
		index.addDigests(digests);
	}

	/** @return the digests of an appointment, or null */
	public static ObjectList getDigests(CalendarData index, int nativeId) {
		Object digests = index.eventsByDay.get(nativeId);
		if (digests == null) {
			digests = index.placeholdersByDay.get(nativeId);
		}
		return (ObjectList) digests;
	}

	/**
	 * Drops all digests of an appointment
	 * @return the digests dropped, or null
	 */
	public static ObjectList remove(CalendarData index, int nativeId) {
		ObjectList digests = getDigests(index, nativeId);
		index.eventsByDay.remove(nativeId);
		index.placeholdersByDay.remove(nativeId);
		for (int i = index.entries.size() - 1; i >= 0; i--) {
			if (((EventDigest) index.entries.get(i)).nativeId == nativeId) {
				index.entries.removeAt(i);
			}
		}
		return digests;
	}

	/** Drops one occurrence of a recurring appointment */
	public static void removeOccurrence(CalendarData index, RecurringEventDigest occurrence, int nativeId) {
		ObjectList digests = (ObjectList) index.placeholdersByDay.get(nativeId);
		if (digests != null) {
			for (int i = digests.size() - 1; i >= 0; i--) {
				if (((RecurringEventDigest) digests.get(i)).recurId == occurrence.recurId) {
					digests.removeAt(i);
				}
			}
		}
		for (int i = index.entries.size() - 1; i >= 0; i--) {
			Object d = index.entries.get(i);
			if (d instanceof RecurringEventDigest && ((RecurringEventDigest) d).nativeId == nativeId
					&& ((RecurringEventDigest) d).recurId == occurrence.recurId) {
				index.entries.removeAt(i);
			}
		}
	}
}
