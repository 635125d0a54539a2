/*
 * Text helpers: a localized message from a service error, {n} placeholder filling, reading a
 * stream into a string, percent-encoding for URLs, hex dumps and splitting on a character.
 * describeError goes through format, which uses formatPattern; readToString logs what it reads
 * through hexDump.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Vector;

public final class StringUtils {
   /**
    * Picks the single placeholder argument by numeric code: 300 to 303 and 311 get the user-name
    * label, 4002 gets the text between the first '{' and '}' of the description, so "bad {field}"
    * gives "field". The result is title, formatted text and the code in brackets, on separate
    * lines.
    */
   public static String describeError(ServiceException e, String localeTag) {
      ResultCode code = e.code;
      String[] args = new String[1];
      if ((code.hashCode() < 300 || code.hashCode() > 303) && code.hashCode() != 311) {
         if (code.hashCode() == 4002 && e.description != null) {
            String descr = e.description;
            args[0] = descr.substring(descr.indexOf(123) + 1, descr.indexOf(125));
         }
      } else {
         args[0] = ResourceTable.getLocalizedOr("credentials_page.lb.user_name", localeTag, Strings.userNameLabel);
      }

      StringBuffer errorMessage = new StringBuffer();
      String code1 = code.toString();
      errorMessage.append(ResourceTable.getTitle(code1)).append("\n");
      errorMessage.append(format(ResourceTable.getText(code1), args)).append("\n");
      errorMessage.append(" (").append(Strings.errorCodePrefix).append(code1).append(")");
      return errorMessage.toString();
   }

   /**
    * Copies the text between {n} placeholders and puts args[n] in each, nothing for a null
    * argument. With "Hi {0}, {1}" and the one argument "A" the result is "Hi A, " and the missing
    * index 1 is logged. A brace without a closing one, or a non-number inside, throws.
    */
   private static StringBuffer formatPattern(String pat, String[] args, StringBuffer text) {
      if (args != null) {
         int pPos = 0;

         int key;
         while ((key = pat.indexOf(123, pPos)) != -1) {
            text.append(pat.substring(pPos, key));
            pPos = pat.indexOf(125, key);
            int index = Integer.parseInt(pat.substring(key + 1, pPos++));
            if (args.length > index) {
               text.append(args[index] != null ? args[index] : "");
            } else {
               Log.error("Cannot find key " + index + " for " + pat);
            }
         }

         text.append(pat.substring(pPos));
      }

      return text;
   }

   /**
    * Any parse failure gives -1, so an input of "-1" looks the same as bad input.
    */
   public static int parseIntOrMinusOne(String number) {
      try {
         return Integer.parseInt(number);
      } catch (Exception e) {
         return -1;
      }
   }

   /**
    * With null or no arguments the pattern comes back unchanged, braces included.
    */
   public static String format(String pattern, String[] args) {
      return args != null && args.length != 0 ? formatPattern(pattern, args, new StringBuffer()).toString() : pattern;
   }

   /**
    * A null stream gives ""; the byte array grows by copying after each read, and a read error
    * keeps what was read so far. A missing, empty or unsupported encoding falls back to the
    * platform default.
    */
   public static String readToString(InputStream strm, String encodingName) throws IOException {
      if (strm == null) {
         return "";
      } else {
         byte[] data = new byte[0];
         byte[] buf = new byte[1024];
         Log.debug("Reading InputStream into a String, available?" + strm.available());

         int b;
         try {
            while((b = strm.read(buf)) != -1) {
               Log.debug("Read " + b + " bytes:\n" + hexDump(buf, 0, b));
               byte[] newData = new byte[data.length + b];
               System.arraycopy(data, 0, newData, 0, data.length);
               System.arraycopy(buf, 0, newData, data.length, b);
               data = newData;
               Log.debug("Now read " + data.length + " bytes total, more?" + strm.available());
            }
         } catch (IOException e) {
            Log.warn("IOException while reading InputStream to a String, ignoring & returning what read this far", e);
         }

         String result = null;
         if (encodingName != null && encodingName.length() > 0) {
            try {
               result = new String(data, encodingName);
            } catch (UnsupportedEncodingException e) {
            }
         }

         if (result == null) {
            result = new String(data);
         }

         Log.debug("Data read now:\n" + hexDump(data, 0, data.length) + "\nAs string: '" + result + "'");
         return result;
      }
   }

   /**
    * Letters, digits and - _ . ! ~ * ' ( ) pass through; anything else becomes its UTF-8 bytes as
    * lowercase %xx, so a space gives "%20" and 'é' gives "%c3%a9". A surrogate pair is encoded as
    * one character and the index skips its second half.
    */
   public static String urlEncode(String text) {
      char[] chars = text.toCharArray();
      StringBuffer out = new StringBuffer();

      for(int i = 0; i < chars.length; ++i) {
         char c = chars[i];
         String part;
         if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '-' || c == '_' || c == '.' || c == '!' || c == '~' || c == '*' || c == '\'' || c == '(' || c == ')') {
            part = new StringBuffer().append(c).toString();
         } else {
            int n = c >= 0xD800 && c <= 0xDBFF && i + 1 < chars.length && chars[i + 1] >= 0xDC00 && chars[i + 1] <= 0xDFFF ? 2 : 1;
            byte[] bytes;
            try {
               bytes = new String(chars, i, n).getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
               bytes = new byte[] {(byte)c};
            }
            i += n - 1;

            StringBuffer sb = new StringBuffer();
            for(int j = 0; j < bytes.length; ++j) {
               String s = Integer.toHexString(bytes[j] & 0xFF);
               if (s.length() == 1) {
                  s = new StringBuffer().append("0").append(s).toString();
               }

               sb.append("%").append(s);
            }

            part = sb.toString();
         }

         out.append(part);
      }

      return out.toString();
   }

   // the dump always starts at index 0 of src; offset only shifts the limit
   private static String hexDump(byte[] src, int offset, int length) {
      StringBuffer buf = new StringBuffer();
      int limit = offset + length;

      for(int i = 0; i + offset < limit && i < src.length; ++i) {
         String hex = Integer.toHexString(src[i]);
         if (hex.length() == 1) {
            buf.append('0');
         }

         // A line break follows each 16th byte.
         buf.append(hex).append((i + 1) % 16 == 0?'\n':' ');
      }

      return buf.toString();
   }

   /**
    * Empty pieces between delimiters are kept but a trailing one is dropped: "a,,b," gives "a",
    * "", "b", and ",a" gives "", "a".
    */
   public static String[] split(String source, char delimeter) {
      Vector elements = new Vector();

      String s;
      for(s = source; s.indexOf(delimeter) > -1; s = s.substring(s.indexOf(delimeter) + 1)) {
         elements.addElement(s.substring(0, s.indexOf(delimeter)));
      }

      if (s.length() > 0) {
         elements.addElement(s);
      }

      String[] output = new String[elements.size()];
      Enumeration enum1 = elements.elements();

      for(int i = 0; i < output.length; ++i) {
         output[i] = (String)enum1.nextElement();
      }

      return output;
   }
}
