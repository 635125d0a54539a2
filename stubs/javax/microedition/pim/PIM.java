/* Stand-in for the JSR-75 PIM API (javax.microedition.pim), which no registry serves:
 * one shared in-memory contact and event database. */
package javax.microedition.pim;

import java.util.ArrayList;
import java.util.List;

public class PIM {
	public static final int CONTACT_LIST = 1;
	public static final int EVENT_LIST = 2;
	public static final int READ_ONLY = 1;
	public static final int READ_WRITE = 3;

	private static final PIM instance = new PIM();

	/** Committed items of each list, shared by every list opened on them. */
	private final List<PIMItem> contacts = new ArrayList<PIMItem>();
	private final List<PIMItem> events = new ArrayList<PIMItem>();
	private int nextUid = 1;

	public static PIM getInstance() {
		return instance;
	}

	public PIMList openPIMList(int pimListType, int mode) throws PIMException {
		switch (pimListType) {
		case CONTACT_LIST:
			return new ContactList(this, contacts);
		case EVENT_LIST:
			return new EventList(this, events);
		default:
			throw new PIMException("list type not supported: " + pimListType);
		}
	}

	synchronized String newUid() {
		return String.valueOf(nextUid++);
	}
}
