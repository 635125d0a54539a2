/*
 * Adds access, lookup, insertion and removal by position to the TrackedSet contract.
 */
package unnamed;

public interface ObjectList2 extends TrackedSet
{
	public abstract Object get (int aPosition);
	public abstract Object replace (int aPosition, Object aValue);
	public abstract void insert (int aPosition, Object aValue);
	public abstract Object remove (int aPosition);
	public abstract int indexOf(Object aObject);
}
