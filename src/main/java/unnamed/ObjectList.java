package unnamed;

public final class ObjectList extends UniqueVector implements ObjectList2 {

    public ObjectList() {
    }

    public ObjectList(int capacity) {
        super(capacity);
    }

    public final String toString() {
        StringBuffer stringbuffer = new StringBuffer("[");

        for (int i = 0; i < super.elementCount; i++) {
            Object obj = super.elementData[i];

            if (obj instanceof String) {
                stringbuffer.append('"').append(obj).append('"');
            } else {
                stringbuffer.append(obj);
            }
            stringbuffer.append(',');
        }

        return stringbuffer.append(']').toString();
    }

    public final boolean add(Object element) {
        boolean result = super.contains(element);
        super.addElement(element);
        return result;
    }

    public final boolean remove(Object element) {
        // Return whether an object is in the collection, and remove it if present.
        return super.removeElement(element);
    }

    public final Object get(int index) {
        // get the indexed object from a collection
        return super.elementAt(index);
    }

    public final Object replace(int index, Object value) {
        Object old_value = super.elementAt(index);

        super.setElementAt(value, index);
        return old_value;
    }

    public final void insert(int index, Object value) {
        // note: index must be valid! When inserting at end of collection use .size as parameter
        super.insertElementAt(value, index);
    }

    public final Object removeAt(int index) {
        Object obj = super.elementAt(index);

        super.removeElementAt(index);
        return obj;
    }
}
