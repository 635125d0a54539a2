package unnamed;

/**
 * Contact record (DataSerializer type 23). Key 0 holds the formatted name and key 1 the name parts, each
 * as a list whose first element is the table of labels; key 4098 is the phone book UID.
 */
public final class Contact2 extends Record {

	public Contact2() {
		super();
	}

	public Contact2(int size) {
		super(size);
	}

	public Contact2(IntObjectMap fields) {
		super(fields);
	}

	public final Object getField(int key) {
		return get(key);
	}

	/** @return the formatted name of a contact held in a change, for the log */
	public static String formatItem(ChangeItem change) {
		ObjectList2 names = change.getTable(0);
		if (names != null && names.size() > 1 && names.get(1) instanceof String) {
			return (String) names.get(1);
		}
		return "<contact " + change.getItemId() + ">";
	}
}
