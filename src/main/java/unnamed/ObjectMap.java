/*
 * Wraps a Hashtable and forwards lookups, inserts, removals, size and clear to it; values copies
 * the stored values into a new ObjectList.
 */
package unnamed;

public final class ObjectMap {
   	
    /**
     * Public, so callers can reach the table directly.
     */
    public java.util.Hashtable map;	
    
	public ObjectMap() {
		map = new java.util.Hashtable();
	}
	public ObjectMap(int capacity) {
		map = new java.util.Hashtable(capacity);
	}

	public final Object get (Object key) {
		return map.get(key);
	}

	/**
	 * Hashtable throws NullPointerException for a null key or value.
	 */
	public final Object put (Object key, Object value) {
		return map.put(key, value);
	}

    public final Object remove(Object key)
    {
       return map.remove(key);
    }

	public final int size() { return map.size(); }

	public final void clear() { map.clear(); }
    
	/**
	 * Returns a new list, so later map changes do not alter it.
	 */
	public final TrackedSet values() {
		TrackedSet result = new ObjectList();
		java.util.Enumeration iter = map.elements();
		while (iter.hasMoreElements()) result.add(iter.nextElement());
		return result;
	}
}
