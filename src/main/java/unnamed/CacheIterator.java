package unnamed;

import java.util.Enumeration;

/**
 * Iterator over the elements of a list (UniqueVector.iterator()).
 * It implements java.util.Iterator only because UniqueVector extends the host's Vector,
 * whose iterator() it overrides; the code calls hasNext/next alone.
 */
public final class CacheIterator implements java.util.Iterator {
	private final Enumeration elements;

	public CacheIterator(Enumeration elements) {
		this.elements = elements;
	}

	public final boolean hasNext() {
		return elements.hasMoreElements();
	}

	public final Object next() {
		return elements.nextElement();
	}

	/** True while a batch read through this iterator still has items to hand out. */
	public final boolean hasItems() {
		return hasNext();
	}
}
