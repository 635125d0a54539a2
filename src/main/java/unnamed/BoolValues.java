package unnamed;

/**
 * Shared Boolean objects. Classes implement this interface to use TRUE and FALSE directly;
 * callers compare against them by identity.
 */
public interface BoolValues {
	public static final Boolean TRUE = Boolean.TRUE;
	public static final Boolean FALSE = Boolean.FALSE;

	// the same values under the names the screens read
	public static final Boolean TRUE_VALUE = TRUE;
	public static final Boolean FALSE_VALUE = FALSE;
	/** Setting switched on / off. */
	public static final Boolean ON = TRUE;
	public static final Boolean OFF = FALSE;
	/** Selection state of a file browser entry. */
	public static final Boolean SELECTED = TRUE;
	public static final Boolean UNSELECTED = FALSE;
	/** Event editor: a new event (ACCEPT) or the selected one (REJECT). */
	public static final Boolean ACCEPT = TRUE;
	public static final Boolean REJECT = FALSE;
	/** Markers of the kind of a PIM field (text or number) in PimReminders2. */
	public static final Boolean STRING_TYPE = TRUE;
	public static final Boolean INT_TYPE = FALSE;
}
