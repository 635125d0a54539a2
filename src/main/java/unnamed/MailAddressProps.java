/*
 * Holds one mail address as int-keyed fields on top of IntObjectMap: an Integer id, the address
 * String, the display name String and an Integer type. The four-argument constructor fills all
 * four, the accessors read the two String fields with null as default, and isValid checks the
 * stored types.
 */
package unnamed;

public final class MailAddressProps extends IntObjectMap {
   private static final Log log = Log.getInstance();

   /**
    * Requests 3 slots, which the base constructor raises to its minimum of 10.
    */
   public MailAddressProps() {
      this(3);
   }

   public MailAddressProps(int capacity) {
      super(capacity);
   }

   public MailAddressProps(int id, String address, String displayName, int type) {
      this();
      this.put(1054743, new Integer(id));
      this.setAddress(address);
      this.put(1054741, displayName);
      this.put(1054742, new Integer(type));
   }

   public MailAddressProps(IntObjectMap source) {
      super(source);
   }

   /**
    * Always reports OK; the put replaces any earlier address.
    */
   public final Result setAddress(String address) {
      this.put(1054740, address);
      return Result.OK;
   }

   public final String getAddress() {
      int key = 1054740;
      return this.getString(key, null);
   }

   public final String getDisplayName() {
      int key = 1054741;
      return this.getString(key, null);
   }

   // Checks that each present field holds a value of the expected type.
   public final boolean isValid() {
      Object value;
      if((value = this.get(1054743)) != null && !(value instanceof Integer)) {
         Log.error("get(Z7Constants.Z7_KEY_MAIL_ADDRESS_ID) is invalid type");
         return false;
      } else if((value = this.get(1054740)) != null && !(value instanceof String)) {
         Log.error("get(Z7Constants.Z7_KEY_MAIL_ADDRESS) is invalid type");
         return false;
      } else if((value = this.get(1054741)) != null && !(value instanceof String)) {
         Log.error("get(Z7Constants.Z7_KEY_MAIL_ADDRESS_DISPLAY_NAME) is invalid type");
         return false;
      } else if((value = this.get(1054742)) != null && !(value instanceof Integer)) {
         Log.error("get(Z7Constants.Z7_KEY_MAIL_ADDRESS_TYPE) is invalid type");
         return false;
      } else {
         return true;
      }
   }
}
