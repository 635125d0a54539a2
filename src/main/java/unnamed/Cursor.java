package unnamed;

import java.util.Vector;

/**
 * Position within an object list
 */
public final class Cursor {
    public ObjectList items;
    public int position;

    public Cursor(ObjectList items, int position) {
        this.items = items;
        this.position = position >= 0 ? position : 0;
    }

    public final CalendarEvent currentItem() {
        return ((items != null) && (((Vector) items).size() > position)) ? (CalendarEvent) ((Vector) items)
                .elementAt(position) : null;
    }

    public final int size() {
        return items != null ? items.size() : 0;
    }
}
