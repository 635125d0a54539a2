/*
 * Extends a setting record with an arbitrary value object and a short of flags, serialized after
 * the fields written by Z7Setting. writeTo and readFrom use the same order, base fields, then
 * value, then flags, so any change must be made to both.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class SettingValue extends Z7Setting {
   public Object value = null;
   public short flags = 0;

   public SettingValue() {
   }

   public SettingValue(short type, int field_id, int f) {
      super(type, field_id, f);
   }

   public SettingValue(short type, int field_id, int f, Object value) {
      super(type, field_id, f);
      this.value = value;
   }

   public SettingValue(short type, int field_id, int f, Object value, short flags) {
      super(type, field_id, f);
      this.value = value;
      this.flags = flags;
   }

   public final Object getValue() {
      return this.value;
   }

   public final short getFlags() {
      return this.flags;
   }

   /**
    * The base class's result is returned unless an IOException is thrown, in which case
    * WRITE_ERROR replaces it.
    */
   public final Result writeTo(OutputStream stream) {
      DataOutputStream dos = new DataOutputStream(stream);
      ObjectWriter objectWriter = new ObjectWriter(stream);
      Result result = null;
      try {
         result = super.writeTo(stream);
         objectWriter.writeObject(this.value);
         dos.writeShort(this.flags);
      } catch (IOException e) {
         Log.error("error serializing Z7SettingValue", e);
         result = Result.WRITE_ERROR;
      }

      return result;
   }

   /**
    * A stream that ends before the flags gives READ_ERROR, though the base fields and value may
    * already be set.
    */
   public final Result readFrom(InputStream stream) {
      DataInputStream dis = new DataInputStream(stream);
      ObjectWriter objectWriter = new ObjectWriter(stream);
      Result result = null;

      try {
         result = super.readFrom(stream);
         this.value = objectWriter.readObject();
         this.flags = dis.readShort();
      } catch (IOException e) {
         Log.error("error deserializing Z7SettingValue", e);
         result = Result.READ_ERROR;
      }

      return result;
   }

   /**
    * Flag bit 128 hides the value; for example, flags 0x80 shows "<confidential>" whatever the
    * value is.
    */
   public final String toDisplayString() {
      return (this.flags & 128) != 0?"<confidential>":(this.value != null?this.value.toString():"<null>");
   }
}
