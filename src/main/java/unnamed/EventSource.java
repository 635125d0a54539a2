package unnamed;

public interface EventSource
{
  public abstract MailResult request(Object paramObject, int paramInt1, int paramInt2);

  public abstract MailResult send(Object paramObject);

  public abstract MailResult sendPayload(Object paramObject, int paramInt1, byte[] paramArrayOfByte, int paramInt2, boolean paramBoolean);

  public abstract MailResult cancel(Object paramObject);

  public abstract void addObserver(Observer paramObserver);

  public abstract void removeObserver(Observer paramObserver);

  public abstract void addFilter(Observer paramObserver);

  public abstract void removeFilter(Observer paramObserver);

  public abstract void publish(Event2 paramEvent);
}
