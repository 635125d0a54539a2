/*
 * Persistable wrapper around one long value that is stored as an eight-byte DataOutput long and
 * identified by a string key built from that number. Two instances match when their keys are
 * equal, so any Persistable producing the same key string counts as a match.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class CalendarId implements Persistable {

   private long value;

   public CalendarId(long value) {
      this.value = value;
   }

   public final Result readFrom(InputStream stream) {
      try {
         // readLong needs exactly eight bytes; a short stream throws before the assignment, so the
         // old value is kept and READ_FAILED is returned.
         this.value = (new DataInputStream(stream)).readLong();
         return Result.OK;
      } catch (IOException e) {
         return Result.READ_FAILED;
      }
   }

   public final boolean matches(Persistable other) {
      if (other == null) {
         return false;
      } else {
         // A null argument is rejected first; otherwise only the key strings are compared, not the
         // concrete types.
         return this.getKey().equals(other.getKey());
      }
   }

   public final String getKey() {
      // The key is the decimal value followed by a fixed suffix, e.g. 42 gives "42J2MECalendar"
      // and -7 gives "-7J2MECalendar".
      return (new StringBuffer()).append(this.value).append("J2MECalendar").toString();
   }

   public final Result writeTo(OutputStream stream) {
      try {
         DataOutputStream stream2;
         (stream2 = new DataOutputStream(stream)).writeLong(this.value);
         return Result.OK;
      } catch (IOException e) {
         return Result.WRITE_FAILED;
      }
   }
}
