/*
 * Keyed objects that compare with candidates and serialize through streams.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

public interface Persistable {
    String getKey();
    
    boolean matches(Persistable candidate);
    
    Result writeTo(OutputStream outputStream);
    
    Result readFrom(InputStream inputStream);
}
