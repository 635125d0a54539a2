/* Stand-in for the JSR-75 PIM API (javax.microedition.pim), which no registry serves:
 * the event (calendar) list of the in-memory database. */
package javax.microedition.pim;

import java.util.List;

public class EventList extends PIMList {

	EventList(PIM pim, List<PIMItem> store) {
		super(pim, store,
				new int[] { Event.ALARM, Event.END, Event.LOCATION, Event.NOTE, Event.START, Event.SUMMARY, Event.UID },
				new String[] { "Alarm", "End", "Location", "Note", "Start", "Summary", "UID" });
	}

	int uidField() {
		return Event.UID;
	}

	public Event createEvent() {
		return new Event(this);
	}

	public void removeEvent(Event event) throws PIMException {
		remove(event);
	}
}
