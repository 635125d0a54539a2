/*
 * Stores int-keyed values in two parallel arrays that share one count, and keeps entries in the
 * order they were added. Lookups scan from the newest entry back, so put replaces the value of the
 * latest matching key, while append adds an entry even when the key already exists. Typed getters
 * sit on top of get and return a default or null when the value is missing or of another type. The
 * arrays grow through ensureCapacity, and removal shifts later entries down so no gaps form.
 */
package unnamed;

import java.util.Date;

/**
 * Map from int keys to objects, kept in two parallel arrays in insertion order.
 */
public class IntObjectMap {
   /**
    * Only the first count slots of keys and values hold entries; the rest is spare room for
    * growth.
    */
   protected int[] keys;
   protected Object[] values;
   /**
    * Number of entries in use, which is also the index where the next entry is written.
    */
   private int count;

   public IntObjectMap() {
      this(10);
   }

   /**
    * Capacities below 10 are raised to 10, so new IntObjectMap(3) still allocates ten slots.
    */
   public IntObjectMap(int capacity) {
      if(capacity < 10) {
         capacity = 10;
      }

      this.keys = new int[capacity];
      this.values = new Object[capacity];
      this.count = 0;
   }

   /**
    * A null source gives an empty map of capacity 10; otherwise the arrays are sized to the
    * source's entry count (at least 10), and its entries are copied in order, duplicate keys
    * included, with value references shared rather than copied.
    */
   public IntObjectMap(IntObjectMap source) {
      this(source == null?10:source.count);
      if(source != null) {
         this.appendAll(source);
      }

   }

   /**
    * Nulls the value slots from the end down, then resets count; key slots keep their old ints,
    * which does no harm because only the first count slots are read.
    */
   public final void clear() {
      int index = this.count;

      while(true) {
         --index;
         if(index < 0) {
            this.count = 0;
            return;
         }

         this.values[index] = null;
      }
   }

   public final int size() {
      return this.count;
   }

   /**
    * getCount, get2, getIds, getError and append2 each pass straight through to another method of
    * this class.
    */
   public final int getCount() {
      return size();
   }

   public final boolean isEmpty() {
      return this.count == 0;
   }

   /**
    * Renders like {1="a", 2=5}: String values are quoted, other values use their own toString, and
    * a null value prints as null.
    */
   public String toString() {
      StringBuffer buffer = new StringBuffer("{");
      int size = this.count;

      for(int i = 0; i < size; ++i) {
         if(i != 0) {
            buffer.append(", ");
         }

         buffer.append(this.keys[i]);
         buffer.append('=');
         Object value;
         if((value = this.values[i]) instanceof String) {
            buffer.append('\"').append(value).append('\"');
         } else {
            buffer.append(value);
         }
      }

      buffer.append('}');
      return buffer.toString();
   }

   /**
    * Shallow copy with the same entries in the same order; deepCopy is the variant that also
    * copies nested values.
    */
   public final Object copy() {
      IntObjectMap result;
      (result = new IntObjectMap(this.count)).appendAll(this);
      return result;
   }

   public final int keyAt(int index) {
      return this.keys[index];
   }

   /**
    * Writes the key without checking whether it is already present, so it can leave two entries
    * with the same key; lookups then find the later one.
    */
   public final int replaceKey(int index, int key) {
      int previous = this.keys[index];
      this.keys[index] = key;
      return previous;
   }

   public final Object valueAt(int index) {
      return this.values[index];
   }

   public final Object setValue(int index, Object value) {
      Object previous = this.values[index];
      this.values[index] = value;
      return previous;
   }

   /**
    * Shifts the entries after index one place left (with count 5 and index 1, three entries move),
    * then clears the freed last slot so it keeps no stale reference.
    */
   public final Object removeAt(int index) {
      Object removed = this.values[index];
      int moved;
      if((moved = this.count - index - 1) > 0) {
         System.arraycopy(this.keys, index + 1, this.keys, index, moved);
         System.arraycopy(this.values, index + 1, this.values, index, moved);
      }

      --this.count;
      this.keys[this.count] = 0;
      this.values[this.count] = null;
      return removed;
   }

   public final Object get(int key) {
      int index;
      return (index = this.indexOf(key)) == -1?null:this.values[index];
   }

   public final Object get2(int key) { return get(key); }

   public final int[] getIds() { return getKeys(); }

   public final ServiceException getError(int key) { return getHandle(key); }

   /**
    * Only a Boolean counts; any other type or a missing key gives defaultValue.
    */
   public final boolean getBoolean(int key, boolean defaultValue) {
      Object value;
      return !((value = this.get(key)) instanceof Boolean)?defaultValue:((Boolean)value).booleanValue();
   }

   /**
    * Widens Short and Byte to int; a Long or any other type falls back to defaultValue.
    */
   public final int getInt(int key, int defaultValue) {
      Object value;
      return (value = this.get(key)) instanceof Integer?((Integer)value).intValue():(value instanceof Short?((Short)value).shortValue():(value instanceof Byte?((Byte)value).byteValue():defaultValue));
   }

   public final short getShort(int key, short defaultValue) {
      Object value;
      return (value = this.get(key)) instanceof Short?((Short)value).shortValue():(value instanceof Byte?(short)((Byte)value).byteValue():defaultValue);
   }

   /**
    * Accepts Long, Integer, Short or Byte and widens each to long.
    */
   public final long getLong(int key, long defaultValue) {
      Object value;
      return (value = this.get(key)) instanceof Long?((Long)value).longValue():(value instanceof Integer?(long)((Integer)value).intValue():(value instanceof Short?(long)((Short)value).shortValue():(value instanceof Byte?(long)((Byte)value).byteValue():defaultValue)));
   }

   public final byte getByte(int key, byte defaultValue) {
      Object value;
      return (value = this.get(key)) instanceof Byte?((Byte)value).byteValue():defaultValue;
   }

   public final String getString(int key, String defaultValue) {
      Object value;
      return !((value = this.get(key)) instanceof String)?defaultValue:(String)value;
   }

   public final String getText(int key) {
      return this.getString(key, null);
   }

   /**
    * getDate through getHandle return null both when the key is absent and when the value has
    * another type.
    */
   public final Date getDate(int key) {
      Object value;
      return !((value = this.get(key)) instanceof Date)?null:(Date)value;
   }

   public final byte[] getBytes(int key) {
      Object value;
      return !((value = this.get(key)) instanceof byte[])?null:(byte[])value;
   }

   public final ObjectList2 getTable(int key) {
      Object value;
      return !((value = this.get(key)) instanceof ObjectList2)?null:(ObjectList2)value;
   }

   public final ObjectMap2 getRecord(int key) {
      Object value;
      return !((value = this.get(key)) instanceof ObjectMap2)?null:(ObjectMap2)value;
   }

   public final IntObjectMap getMap(int key) {
      Object value;
      return !((value = this.get(key)) instanceof IntObjectMap)?null:(IntObjectMap)value;
   }

   public final ServiceException getHandle(int key) {
      Object value;
      return !((value = this.get(key)) instanceof ServiceException)?null:(ServiceException)value;
   }

   /**
    * Returns the replaced value, or null for a new key; a null result also comes back when the old
    * value itself was null.
    */
   public final Object put(int key, Object value) {
      int index = this.indexOf(key);
      if(index != -1) {
         Object previous = this.values[index];
         this.values[index] = value;
         value = previous;
      } else {
         this.ensureCapacity(1);
         this.keys[this.count] = key;
         this.values[this.count++] = value;
         value = null;
      }

      return value;
   }

   // Grows both arrays by half (at least to the needed size) when they are too small.
   private void ensureCapacity(int extra) {
      // Example: count 10 and extra 1 on a 10-slot array gives (10*3>>1)+1 = 16 slots, while
      // adding 20 entries at once to a full 10-slot array uses the needed 30 instead.
      int newCapacity;
      int needed;
      if((needed = this.count + extra) > this.keys.length) {
         if((newCapacity = (this.count * 3 >> 1) + 1) < needed) {
            newCapacity = needed;
         }

         System.arraycopy(this.keys, 0, this.keys = new int[newCapacity], 0, this.count);
         System.arraycopy(this.values, 0, this.values = new Object[newCapacity], 0, this.count);
      }

   }

   /**
    * Goes through put, so keys already present here are overwritten rather than duplicated.
    */
   public final void putAll(IntObjectMap other) {
      int size = other.count;

      for(int i = 0; i < size; ++i) {
         this.put(other.keys[i], other.values[i]);
      }

   }

   public final Object remove(int key) {
      int index;
      return (index = this.indexOf(key)) == -1?null:this.removeAt(index);
   }

   public final boolean containsKey(int key) {
      return this.indexOf(key) != -1;
   }

   /**
    * Returns null, not an empty array, when the map has no entries; otherwise it returns a fresh
    * copy of the keys in entry order.
    */
   public final int[] getKeys() {
      if(this.count == 0) {
         return null;
      } else {
         int[] result = new int[this.count];
         System.arraycopy(this.keys, 0, result, 0, this.count);
         return result;
      }
   }

   /**
    * Collects the values only, in entry order; the keys are dropped.
    */
   public final ObjectList2 toList() {
      int size;
      ObjectList list = new ObjectList(size = this.count);

      for(int i = 0; i < size; ++i) {
         list.add(this.values[i]);
      }

      return list;
   }

   // Strings, Integers, Booleans and nulls are shared; every other value is copied.
   public final IntObjectMap deepCopy() {
      int size;
      IntObjectMap result = new IntObjectMap(size = this.count);

      for(int i = 0; i < size; ++i) {
         Object value;
         if((value = this.values[i]) != null && !(value instanceof String) && !(value instanceof Integer) && !(value instanceof Boolean)) {
            value = ObjectMap2.copyValue(value);
         }

         result.append(this.keys[i], value);
      }

      return result;
   }

   /**
    * Scans from the last entry back, so the newest entry for a key is found first; -1 means the
    * key is absent.
    */
   private int indexOf(int key) {
      int index = this.count;

      while(true) {
         --index;
         if(index < 0) {
            return -1;
         }

         if(key == this.keys[index]) {
            return index;
         }
      }
   }

   // Adds the entry without looking for an existing key.
   public final void append(int key, Object value) {
      this.ensureCapacity(1);
      this.keys[this.count] = key;
      this.values[this.count++] = value;
   }

   public final void append2(int key, Object value) { append(key, value); }

   /**
    * Copies after the current entries; the callers here only use it on a freshly built map, so
    * count is 0 at that point.
    */
   private void appendAll(IntObjectMap other) {
      int size = other.count;
      this.ensureCapacity(size);
      System.arraycopy(other.keys, 0, this.keys, this.count, size);
      System.arraycopy(other.values, 0, this.values, this.count, size);
      this.count += size;
   }
}
