/* Stand-in for the JSR-75 PIM API (javax.microedition.pim), which no registry serves:
 * an item of the in-memory database: fields holding lists of values, each with its
 * attributes, and categories. Changes reach the list on commit(). */
package javax.microedition.pim;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class PIMItem {
	public static final int ATTR_NONE = 0;

	/** One value of a field: a String, String[], Long (date) or Integer. */
	private static final class Value {
		final Object data;
		final int attributes;

		Value(Object data, int attributes) {
			this.data = data;
			this.attributes = attributes;
		}
	}

	private final Map<Integer, List<Value>> fields = new LinkedHashMap<Integer, List<Value>>();
	final List<String> categories = new ArrayList<String>();
	/** The list the item came from; null for the stored records themselves. */
	private PIMList list;
	/** The stored record this item was committed to or read from. */
	PIMItem record;

	PIMItem(PIMList list) {
		this.list = list;
	}

	PIMItem() {
	}

	/** A new empty item of the same kind. */
	abstract PIMItem newItem();

	public int countValues(int field) {
		List<Value> values = fields.get(field);
		return values == null ? 0 : values.size();
	}

	public int getAttributes(int field, int index) {
		return value(field, index).attributes;
	}

	public String getString(int field, int index) {
		return (String) value(field, index).data;
	}

	public String[] getStringArray(int field, int index) {
		return ((String[]) value(field, index).data).clone();
	}

	public long getDate(int field, int index) {
		return ((Long) value(field, index).data).longValue();
	}

	public int getInt(int field, int index) {
		return ((Integer) value(field, index).data).intValue();
	}

	public void addString(int field, int attributes, String value) {
		add(field, new Value(value, attributes));
	}

	public void addStringArray(int field, int attributes, String[] value) {
		add(field, new Value(value.clone(), attributes));
	}

	public void addDate(int field, int attributes, long value) {
		add(field, new Value(Long.valueOf(value), attributes));
	}

	public void addInt(int field, int attributes, int value) {
		add(field, new Value(Integer.valueOf(value), attributes));
	}

	public void setString(int field, int index, int attributes, String value) {
		set(field, index, new Value(value, attributes));
	}

	public void setStringArray(int field, int index, int attributes, String[] value) {
		set(field, index, new Value(value.clone(), attributes));
	}

	public void setDate(int field, int index, int attributes, long value) {
		set(field, index, new Value(Long.valueOf(value), attributes));
	}

	public void setInt(int field, int index, int attributes, int value) {
		set(field, index, new Value(Integer.valueOf(value), attributes));
	}

	public void removeValue(int field, int index) {
		List<Value> values = fields.get(field);
		if (values == null) {
			throw new IndexOutOfBoundsException("no value " + index + " in field " + field);
		}
		values.remove(index);
		if (values.isEmpty()) {
			fields.remove(field);
		}
	}

	public String[] getCategories() {
		return categories.toArray(new String[categories.size()]);
	}

	public void addToCategory(String category) {
		if (!categories.contains(category)) {
			categories.add(category);
		}
	}

	public void commit() throws PIMException {
		list.commit(this);
	}

	private Value value(int field, int index) {
		List<Value> values = fields.get(field);
		if (values == null) {
			throw new IndexOutOfBoundsException("no value " + index + " in field " + field);
		}
		return values.get(index);
	}

	private void add(int field, Value value) {
		List<Value> values = fields.get(field);
		if (values == null) {
			values = new ArrayList<Value>();
			fields.put(field, values);
		}
		values.add(value);
	}

	private void set(int field, int index, Value value) {
		List<Value> values = fields.get(field);
		if (values == null) {
			throw new IndexOutOfBoundsException("no value " + index + " in field " + field);
		}
		values.set(index, value);
	}

	/** Replaces this item's values and categories with those of another. */
	void copyValues(PIMItem from) {
		fields.clear();
		for (Map.Entry<Integer, List<Value>> e : from.fields.entrySet()) {
			fields.put(e.getKey(), new ArrayList<Value>(e.getValue()));
		}
		categories.clear();
		categories.addAll(from.categories);
	}

	/** A copy of this stored record, handed out by the given list. */
	PIMItem copyFor(PIMList owner) {
		PIMItem copy = newItem();
		copy.list = owner;
		copy.record = this;
		copy.copyValues(this);
		return copy;
	}

	/** JSR-75 matching: every value of the matching item has a matching value here. */
	boolean matches(PIMItem matching) {
		for (Map.Entry<Integer, List<Value>> e : matching.fields.entrySet()) {
			List<Value> mine = fields.get(e.getKey());
			for (Value wanted : e.getValue()) {
				boolean found = false;
				for (int i = 0; mine != null && i < mine.size() && !found; i++) {
					found = valueMatches(mine.get(i).data, wanted.data);
				}
				if (!found) {
					return false;
				}
			}
		}
		return true;
	}

	/** True if a string value contains the text, ignoring case. */
	boolean containsText(String text) {
		for (List<Value> values : fields.values()) {
			for (Value v : values) {
				if (v.data instanceof String && contains((String) v.data, text)) {
					return true;
				}
				if (v.data instanceof String[]) {
					for (String s : (String[]) v.data) {
						if (s != null && contains(s, text)) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	private static boolean valueMatches(Object have, Object wanted) {
		if (wanted instanceof String) {
			return have instanceof String && contains((String) have, (String) wanted);
		}
		if (wanted instanceof String[]) {
			if (!(have instanceof String[])) {
				return false;
			}
			String[] h = (String[]) have;
			String[] w = (String[]) wanted;
			for (int i = 0; i < w.length; i++) {
				if (w[i] != null && (i >= h.length || h[i] == null || !contains(h[i], w[i]))) {
					return false;
				}
			}
			return true;
		}
		return wanted.equals(have);
	}

	private static boolean contains(String s, String part) {
		return s.toLowerCase().contains(part.toLowerCase());
	}
}
