package unnamed;

/**
 * A single occurrence from a CalendarEvent, given enough info to display the event as part of a larger view.
 *
 */
public final class RecurringEventDigest extends EventDigest {

    /**
     * Identifies the occurrence. Together with nativeId it forms the equality key.
     */
    final long recurId;

    /**
     * Constructor
     *
     * @param start Start time of the occurrence.
     * @param end End time of the occurrence.
     * @param subject Subject of the event.
     * @param nativeId Native id on the device. May not be valid on other devices.
     * @param recurId Id of the occurrence.
     *
     */
    RecurringEventDigest(long start, long end, String subject, int nativeId, long recurId){
        super(start, end, subject, nativeId);
        this.recurId = recurId;
    }

    /**
     * Constructor
     *
     * @param event To take the occurrence from.
     * @param nativeId Native id on the device. May not be valid on other devices.
     * @param occurrence In the form recurId
     *
     */
    RecurringEventDigest(CalendarEvent event, int nativeId, long occurrence){
        super(event, nativeId);
        this.recurId = occurrence;
    }

    /**
	 * equals method
	 *
	 * @param other is object to be tested for equality
	 *
	 * @return true if object is logically equivalent,  false otherwise
	 */
	public final boolean equals( Object other ) {
		// Precondition #1:  Reference to other object is not null.
		if ((other == null) || (!(other instanceof RecurringEventDigest)))
			return false;

		// Postcondition #1:  The two objects are equal if their ids are identical.
		if (this.nativeId != ((RecurringEventDigest)other).nativeId || this.recurId != ((RecurringEventDigest)other).recurId)
			return false;
		
		// Start, end and subject are ignored, so two occurrences with the same nativeId and
		// recurId are equal even if their times differ.
		return true;
	}

	public final String toString() {
		StringBuffer buf = new StringBuffer("RecurringEventDigest[");
		// Produces "RecurringEventDigest[" followed by the superclass fields, then ", recurId:
		// N]".
		buf = appendTo(buf).append(']');
		return buf.toString();
	}
	
	/**
	 * Superclass fields come first so that recurId always ends the list.
	 */
	protected final StringBuffer appendTo(StringBuffer buf) {
		super.appendTo(buf);
		buf.append(", recurId: ").append(recurId);
		return buf;
	}

}
