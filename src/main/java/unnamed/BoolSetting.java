/*
 * Stores one boolean as a single byte. writeTo emits 1 or 0, and readFrom sets the flag only when
 * it reads the byte 1, so any other value or end of stream reads as false.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class BoolSetting implements Persistable {
  private boolean enabled = true;

  public BoolSetting(int code) {
    // New instances start false, overriding the field initializer.
    enabled = false;
  }

  public final Result readFrom(InputStream inputStream) {
    try {
      enabled = 1 == inputStream.read();
    }
    catch (IOException ex) {
      return Result.FAILURE;
    }
    return Result.SUCCESS;
  }

  public final boolean matches(Persistable object) {
    // Uses Object identity, so only the same instance matches.
    return super.equals(object);
  }

  public final String getKey() {
    return enabled ? "1" : "0";
  }

  public final Result writeTo(OutputStream outputStream) {
    try {
      outputStream.write(enabled ? 1 : 0);
      return Result.SUCCESS;
    }
    catch (IOException ex) {
      return Result.FAILURE;
    }
  }
}
