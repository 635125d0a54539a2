/*
 * Contract for a source that answers requests, sends payloads and cancels work keyed by an opaque
 * object, keeps two separate sets of ChunkTransfer listeners, observers and filters, and takes
 * Event2 values through publish and register.
 */
package unnamed;

public interface EventSource
{
  public abstract Result request(Object paramObject, int paramInt1, int paramInt2);

  public abstract Result send(Object paramObject);

  public abstract Result sendPayload(Object paramObject, int paramInt1, byte[] paramArrayOfByte, int paramInt2, boolean paramBoolean);

  public abstract Result cancel(Object paramObject);

  public abstract void addObserver(ChunkTransfer paramObserver);

  public abstract void removeObserver(ChunkTransfer paramObserver);

  public abstract void addFilter(ChunkTransfer paramObserver);

  public abstract void removeFilter(ChunkTransfer paramObserver);

  public abstract void publish(Event2 paramEvent);

  public abstract void register(Event2 paramEvent);
}
