/* Stand-in for the JSR-75 PIM API (javax.microedition.pim), which no registry serves:
 * a calendar event of the in-memory database; field values are JSR-75's. */
package javax.microedition.pim;

public class Event extends PIMItem {
	public static final int ALARM = 100;
	public static final int END = 102;
	public static final int LOCATION = 103;
	public static final int NOTE = 104;
	public static final int START = 106;
	public static final int SUMMARY = 107;
	public static final int UID = 108;

	Event(PIMList list) {
		super(list);
	}

	Event() {
	}

	PIMItem newItem() {
		return new Event();
	}
}
