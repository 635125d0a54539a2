/*
 * Holds a profile, a record table and three byte arrays, and converts them to and from an
 * IntObjectMap message keyed 10000, 10001, 10002, 10004 and 10005.
 */
package unnamed;

public final class ProfileRecord {
   Profile profile;
   ObjectList2 records;
   public byte[] payload;
   byte[] header;
   byte[] extra;

   public ProfileRecord(Profile profile, ObjectList2 records, byte[] payload, byte[] header, byte[] misc) {
      this.profile = profile;
      this.records = records;
      this.payload = payload;
      this.header = header;
      this.extra = misc;
   }

   public ProfileRecord(Profile profile, ObjectList2 records, byte[] payload, byte[] header) {
      this(profile, records, payload, header, (byte[])null);
   }

   /**
    * Reads the same keys toMessage writes, so the two form a round trip.
    */
   public ProfileRecord(IntObjectMap src) {
      this.records = src.getTable(10000);
      this.payload = src.getBytes(10001);
      this.header = src.getBytes(10002);
      this.profile = new Profile(src.getMap(10004));
      this.extra = src.getBytes(10005);
   }

   public final byte[] getPayload() {
      return this.payload;
   }

   public final String toString() {
      StringBuffer buffer;
      (buffer = new StringBuffer()).append("[profile=");
      buffer.append(this.profile);
      return buffer.toString();
   }

   public final IntObjectMap toMessage() {
      // A null profile is sent as an empty map, so key 10004 always holds a map.
      IntObjectMap profile = this.profile == null?new IntObjectMap():new IntObjectMap(this.profile);
      IntObjectMap message;
      (message = new IntObjectMap()).put(10000, this.records);
      message.put(10001, this.payload);
      message.put(10002, this.header);
      message.put(10004, profile);
      message.put(10005, this.extra);
      return message;
   }
}
