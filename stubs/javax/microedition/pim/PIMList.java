/* Stand-in for the JSR-75 PIM API (javax.microedition.pim), which no registry serves:
 * a view on one list of the in-memory database. Items are found by field values, by
 * text or by category; committed items are handed out as copies. */
package javax.microedition.pim;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.function.Predicate;

public abstract class PIMList {
	final PIM pim;
	final List<PIMItem> store;
	private final int[] fields;
	private final String[] labels;
	private final List<String> categories = new ArrayList<String>();

	PIMList(PIM pim, List<PIMItem> store, int[] fields, String[] labels) {
		this.pim = pim;
		this.store = store;
		this.fields = fields;
		this.labels = labels;
	}

	/** Returns the field that holds the item's UID, assigned on its first commit. */
	abstract int uidField();

	public void close() throws PIMException {
		// nothing to release: the items live in the shared database
	}

	public boolean isSupportedField(int field) {
		return indexOfField(field) >= 0;
	}

	public int[] getSupportedFields() {
		return fields.clone();
	}

	public String getFieldLabel(int field) {
		int i = indexOfField(field);
		if (i < 0) {
			throw new IllegalArgumentException("field not supported: " + field);
		}
		return labels[i];
	}

	public int stringArraySize(int field) {
		throw new IllegalArgumentException("not a string array field: " + field);
	}

	public void addCategory(String category) throws PIMException {
		synchronized (categories) {
			if (!categories.contains(category)) {
				categories.add(category);
			}
		}
	}

	public Enumeration items() throws PIMException {
		return select(record -> true);
	}

	/** Items having, for every value in matchingItem, a value that matches it. */
	public Enumeration items(PIMItem matchingItem) throws PIMException {
		return select(record -> record.matches(matchingItem));
	}

	/** Items with a string value containing matchingValue, ignoring case. */
	public Enumeration items(String matchingValue) {
		return select(record -> record.containsText(matchingValue));
	}

	public Enumeration itemsByCategory(String category) throws PIMException {
		return select(record -> category == null ? record.categories.isEmpty() : record.categories.contains(category));
	}

	/** Copies of the stored items that pass the test */
	private Enumeration select(Predicate<PIMItem> test) {
		List<PIMItem> found = new ArrayList<PIMItem>();
		synchronized (store) {
			for (PIMItem record : store) {
				if (test.test(record)) {
					found.add(record.copyFor(this));
				}
			}
		}
		return Collections.enumeration(found);
	}

	/** Stores the item's values, as a new record on its first commit. */
	void commit(PIMItem item) {
		int uid = uidField();
		if (item.countValues(uid) == 0) {
			item.addString(uid, PIMItem.ATTR_NONE, pim.newUid());
		}
		synchronized (store) {
			if (item.record == null || !store.contains(item.record)) {
				item.record = item.newItem();
				store.add(item.record);
			}
			item.record.copyValues(item);
		}
	}

	void remove(PIMItem item) throws PIMException {
		synchronized (store) {
			if (item == null || item.record == null || !store.remove(item.record)) {
				throw new PIMException("item is not in the list");
			}
		}
		item.record = null;
	}

	private int indexOfField(int field) {
		for (int i = 0; i < fields.length; i++) {
			if (fields[i] == field) {
				return i;
			}
		}
		return -1;
	}
}
