/*
 * Serves one in-memory client log to a requester. getLogInfo describes the log and getLogData
 * returns a character range of it as UTF-8 bytes. Each method returns only a Result, so other
 * outputs go back through one-element arrays: size, result, data, received and complete. Both
 * methods read the same setting first and count a null value as enabled. Only getLogInfo refuses
 * while roaming. getLogData prepends one address/email line per account to Log's text, but
 * getLogSize counts Log's text alone.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Date;

public final class LogDownloadHandler {
  public final Result getLogInfo(Object filters, int[] size, Object[] result) {
    if (Config.isRoaming()) {
      Log.debug("Log downloading is not allowed from this device because the device is roaming.");
      // This early return leaves result[0] and size[0] untouched, so callers must check the Result
      // first.
      return Result.roamingBlocked;
    }
    IntObjectMap requestInfo = (IntObjectMap) filters;
    IntObjectMap responseInfo = new IntObjectMap();
    Result retVal = Result.success;
    Boolean loggingEnabled = (Boolean) SettingsMediator.getSettingValue(
        new Z7Setting((short) 0, 0, 8));
    // When logging is disabled, the else branch returns an empty list with success rather than an
    // error.
    if (loggingEnabled == null || loggingEnabled.booleanValue()) {
      // The request type is read from key 0 and defaults to -1. Unknown types reach default and
      // return invalidOp without writing result[0].
      int infoType = requestInfo.getInt(0, -1);
      switch (infoType) {
        // Type 0 lists exactly one object id, 1, and reports size 0.
        case 0: {
            ObjectList objectids = new ObjectList();
            objectids.add(new Integer(1));
            responseInfo.put(0, objectids);
            size[0] = 0;
            break;
          }
        case 1: {
            Log.debug("Get log list");
            // Type 1 returns a one-entry listing: name, size in characters, the current time as
            // its date, and a plain-text MIME type.
            TrackedSet fileList = new ObjectList();
            IntObjectMap map = new IntObjectMap();
            map.put(0, "J2ME_CLIENT_LOG");
            map.put(1, new Integer(getLogSize()));
            map.put(2, new Date());
            map.put(3, "text/plain");
            fileList.add(map);
            retVal = Result.success;
            if (retVal == Result.success) {
              responseInfo.put(0, fileList);
            } else {
              Log.error(new StringBuffer().append("Failed to get the list of log files with error:").append(retVal).toString());
            }
            size[0] = 0;
            break;
          }
        case 2: {
            // Type 2 writes the summary straight into the response map, which has the same keys as
            // the type 1 entry but no MIME type.
            IntObjectMap map = responseInfo;
            map.put(0, "J2ME_CLIENT_LOG");
            map.put(1, new Integer(getLogSize()));
            map.put(2, new Date());
            retVal = Result.success;
            Log.debug("Get log summary");
            if (retVal == Result.success) {
              Integer temp = (Integer) responseInfo.get2(1);
              // The reported size is a character count of Log's text. For ASCII text of 500
              // characters, size[0] is 500.
              size[0] = temp.intValue();
              Log.debug(new StringBuffer().append("Relay requested object info for object ")
                  .append((String) responseInfo.get2(0))
                  .append(" with size").append(temp).toString());
            } else {
              Log.error(new StringBuffer().append("Failed to get the file info with error:").append(retVal).toString());
            }
            break;
          }
        default:
          return Result.invalidOp;
      }
    } else {
      responseInfo.put(0, new ObjectList());
      Log.debug("Log downloading is disabled");
    }
    result[0] = responseInfo;
    return retVal;
  }

  public final Result getLogData(Object filters, int start, int length, byte[][] data, int[] received, boolean[] complete) {
    Boolean loggingEnabled = (Boolean) SettingsMediator.getSettingValue(new Z7Setting((short) 0, 0, 8));
    // Only an explicit false blocks the download; a missing setting (null) lets it through.
    if (loggingEnabled != null && !loggingEnabled) {
      return Result.failed;
    }
    IntObjectMap requestInfo = (IntObjectMap) filters;
    Result retVal = Result.success;
    int infoType = requestInfo.getInt(0, -1);
    // Types 0 and 1 are listing requests and are rejected here. Types 2 through 6 all return the
    // same text. Any other type returns success without touching data, received or complete.
    switch (infoType) {
      case 0:
      case 1:
        return Result.invalidOp;
      case 2:
      case 3:
      case 4:
      case 5:
      case 6: {
          Log.debug("Get log data");
          StringBuffer logText = new StringBuffer();
          AccountList list = CoreClient.getStore();
          CacheIterator it = list.accounts.getAccounts().iterator();
          while (it.hasNext()) {
            Account account = (Account) it.next();
            logText.append(new StringBuffer().append("7TP:").append(account.address).append(" email:").append(account.emailAddress).append("\n").toString());
          }
          logText.append(Log.getInstance().getText());
          // start and length index characters of the combined account-plus-log text, not bytes of
          // the UTF-8 output.
          retVal = encodeLogChunk(logText.toString(), start, length, data, received, complete);
          break;
        }
    }
    return retVal;
  }

  public final Result getLogStatus() {
    return Result.success;
  }

  private static int getLogSize() {
    return Log.getInstance().getText().length();
  }

  /**
   * Cuts logText to [start, start+length) and clips the end at the text length. For 10 characters
   * with start 4 and length 10, 14 ≥ 10, so characters 4–9 are sent and complete is true. With
   * length 3, characters 4–6 are sent and complete is false.
   */
  private static Result encodeLogChunk(String logText, int start, int length, byte[][] data, int[] received, boolean[] complete) {
    Result retVal = Result.success;
    // complete starts as true so that the failure branch also tells the caller to stop asking.
    complete[0] = true;
    // start must point inside the text. With start equal to the text length, the call fails with
    // empty data and received 0.
    if (logText != null && logText.length() > start && start >= 0 && length >= 0) {
      byte[] utf8Bytes = null;
      try {
        if (logText.length() <= start + length) {
          complete[0] = true;
          utf8Bytes = logText.substring(start, logText.length()).getBytes("UTF-8");
        } else {
          complete[0] = false;
          utf8Bytes = logText.substring(start, start + length).getBytes("UTF-8");
        }
      } catch (UnsupportedEncodingException e) {
        return Result.failed;
      }
      // Prefix the chunk with the UTF-8 byte order mark
      data[0] = new byte[utf8Bytes.length + 3];
      data[0][0] = (byte) 0xEF;
      data[0][1] = (byte) 0xBB;
      data[0][2] = (byte) 0xBF;
      System.arraycopy(utf8Bytes, 0, data[0], 3, utf8Bytes.length);
      // received includes the three prefix bytes, so it is the UTF-8 length plus 3.
      received[0] = data[0].length;
    } else {
      received[0] = 0;
      data[0] = new byte[0];
      retVal = Result.failed;
    }
    return retVal;
  }
}
