/*
 * Holds a compact snapshot of a calendar event: start and end times as longs, summary text and a
 * native id. These are either given directly or read from a CalendarEvent, and the snapshot can
 * describe itself as text or write itself to a data stream.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

public class EventDigest
{
  final long start;
  final long end;
  final String summary;
  final int nativeId;

  EventDigest(long paramLong1, long paramLong2, String paramString, int paramInt)
  {
    this.start = paramLong1;
    this.end = paramLong2;
    this.summary = paramString;
    this.nativeId = paramInt;
  }

  EventDigest(CalendarEvent paramAttributeReader, int paramInt)
  {
    long l1 = paramAttributeReader.getDate(1055749).getTime();

    long l2 = paramAttributeReader.getDate(1055773).getTime();

    String str = paramAttributeReader.getString(1055745, null);

    Integer localInteger = null;

    // A caller-supplied id other than -1 wins; with -1 the event's own native id is used, and if
    // it has none nativeId stays -1.
    if (paramInt == -1)
    {
      localInteger = paramAttributeReader.getNativeId();
      if (localInteger != null)
        paramInt = localInteger.intValue();
    }

    this.start = l1;
    this.end = l2;
    this.summary = str;
    this.nativeId = paramInt;
  }

  public boolean equals(Object paramObject)
  {
    boolean i = false;
    // Equality rests on nativeId alone, and never holds for a RecurringEventDigest argument.
    if ((paramObject != null) && (!(paramObject instanceof RecurringEventDigest)))
    {
        if (this.nativeId == ((EventDigest)paramObject).nativeId)
        i = true;
    }
    return i;
  }

  public String toString()
  {
    StringBuffer localStringBuffer = new StringBuffer("EventDigest[");
    appendTo(localStringBuffer).append(']');
    return localStringBuffer.toString();
  }

  /**
   * Subclasses can append fields after these; toString wraps whatever this returns in the
   * brackets.
   */
  protected StringBuffer appendTo(StringBuffer paramStringBuffer)
  {
    paramStringBuffer.append("summary: ").append(this.summary);
    paramStringBuffer.append(", start: ").append(this.start);
    paramStringBuffer.append(", end: ").append(this.end);
    paramStringBuffer.append(", nativeID: ").append(this.nativeId);
    return paramStringBuffer;
  }

  static void write(DataOutputStream paramDataOutputStream, EventDigest paramEventDigest)
    throws IOException
  {
    // Field order here is the stream format: two longs, the summary via DataSerializer, then an
    // int, and a reader must consume them in the same order.
    paramDataOutputStream.writeLong(paramEventDigest.start);
    paramDataOutputStream.writeLong(paramEventDigest.end);
    DataSerializer.writeString(paramDataOutputStream, paramEventDigest.summary);
    paramDataOutputStream.writeInt(paramEventDigest.nativeId);
  }
}
