package unnamed;

public abstract interface MessageList
{
  public abstract int size();

  public abstract boolean isEmpty();

  public abstract boolean contains(Object paramObject);

  public abstract ItemCursor iterator();

  public abstract boolean add(Object paramObject);

  public abstract boolean remove(Object paramObject);

  public abstract void clear();
}
