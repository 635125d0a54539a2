package unnamed;

public abstract interface TrackedSet
{
  public abstract int size();

  public abstract boolean isEmpty();

  public abstract boolean contains(Object paramObject);

  public abstract CacheIterator iterator();

  public abstract boolean add(Object paramObject);

  public abstract boolean remove(Object paramObject);

  public abstract void clear();
}
