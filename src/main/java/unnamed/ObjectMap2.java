package unnamed;

/**
 * Map from object keys (compared with equals) to objects, kept in two parallel arrays in
 * insertion order so that entries can also be read by index. Serial type 8 in DataSerializer.
 */
public final class ObjectMap2 {
	private Object[] keys;
	private Object[] values;
	private int count;

	public ObjectMap2() {
		this(10);
	}

	public ObjectMap2(int capacity) {
		if (capacity < 10) {
			capacity = 10;
		}
		keys = new Object[capacity];
		values = new Object[capacity];
		count = 0;
	}

	public final int size() {
		return count;
	}

	public final boolean isEmpty() {
		return count == 0;
	}

	public final Object keyAt(int index) {
		return keys[index];
	}

	public final Object valueAt(int index) {
		return values[index];
	}

	public final Object getAt(int index) {
		return values[index];
	}

	public final Object get(Object key) {
		int index = indexOf(key);
		return index == -1 ? null : values[index];
	}

	public final boolean contains(Object key) {
		return indexOf(key) != -1;
	}

	/** Puts the value under the key; returns the value the key had before, or null. */
	public final Object put(Object key, Object value) {
		int index = indexOf(key);
		if (index != -1) {
			Object previous = values[index];
			values[index] = value;
			return previous;
		}
		if (count == keys.length) {
			int capacity = (count * 3 >> 1) + 1;
			System.arraycopy(keys, 0, keys = new Object[capacity], 0, count);
			System.arraycopy(values, 0, values = new Object[capacity], 0, count);
		}
		keys[count] = key;
		values[count++] = value;
		return null;
	}

	/** Removes the entry of the key; returns its value, or null when there was none. */
	public final Object remove(Object key) {
		int index = indexOf(key);
		return index == -1 ? null : removeAt(index);
	}

	public final Object removeAt(int index) {
		Object removed = values[index];
		int moved = count - index - 1;
		if (moved > 0) {
			System.arraycopy(keys, index + 1, keys, index, moved);
			System.arraycopy(values, index + 1, values, index, moved);
		}
		--count;
		keys[count] = null;
		values[count] = null;
		return removed;
	}

	private int indexOf(Object key) {
		for (int i = count - 1; i >= 0; --i) {
			if (key == null ? keys[i] == null : key.equals(keys[i])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * A copy of a value held in a map: maps and lists are copied with their contents, byte
	 * arrays are copied; other values (Strings, numbers, Booleans) are shared.
	 */
	public static Object copyValue(Object value) {
		if (value instanceof IntObjectMap) {
			return ((IntObjectMap) value).deepCopy();
		} else if (value instanceof ObjectMap2) {
			ObjectMap2 map = (ObjectMap2) value;
			ObjectMap2 copy = new ObjectMap2(map.count);
			for (int i = 0; i < map.count; i++) {
				copy.put(map.keys[i], copyValue(map.values[i]));
			}
			return copy;
		} else if (value instanceof ObjectList) {
			ObjectList list = (ObjectList) value;
			ObjectList copy = new ObjectList(list.size());
			for (int i = 0; i < list.size(); i++) {
				copy.add(copyValue(list.elementAt(i)));
			}
			return copy;
		} else if (value instanceof byte[]) {
			byte[] bytes = (byte[]) value;
			byte[] copy = new byte[bytes.length];
			System.arraycopy(bytes, 0, copy, 0, bytes.length);
			return copy;
		}
		return value;
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer("{");
		for (int i = 0; i < count; i++) {
			if (i != 0) {
				buffer.append(", ");
			}
			buffer.append(keys[i]).append('=').append(values[i]);
		}
		buffer.append('}');
		return buffer.toString();
	}
}
