package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * UniqueVector. A Vector that will not allow duplicates.
 * 
 */
public class UniqueVector extends Vector implements TrackedSet
{

    public UniqueVector()
    {
        super();
    }
    public UniqueVector(int initialCapacity)
    {
        super(initialCapacity);
    }
    
    /**
     * Add an element iff it is not a duplicate of an existing element.
     * @param obj The element to add.
     */
    public boolean add(Object obj)
    {
        // contains compares with equals, so each add scans the whole vector.
        boolean contained = contains(obj);
        if (contained)
        {
            // can't add an object more than once
            return false;
        }
        // Only add checks for duplicates; addElement and insertElementAt inherited from Vector do
        // not.
        addElement(obj);
        return true;
    }    

    /**
     * Remove an element.
     * @param obj The element to remove.
     */
    public boolean remove(Object obj)
    {
        return removeElement(obj);
    }
    
    /**
     * Clear this vector.
     */
    public final void clear()
    {
        // Slots below the old count keep their references until overwritten.
        elementCount = 0;
    }

    /**
     * Return an iterator to this vector.
     * @return CacheIterator The cache iterator.
     */
    public final CacheIterator iterator()
    {
        Enumeration enu = elements();
        return new CacheIterator(enu);
    }
}
