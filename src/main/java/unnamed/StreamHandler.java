/*
 * Three callbacks, for read, write and sync, each given source, header, request id, result code
 * and stream.
 */
package unnamed;

import java.io.InputStream;

public interface StreamHandler {
    Result handleRead(Object source, Source header, short requestId, short result, InputStream stream);
    
    Result handleWrite(Object source, Source header, short requestId, short result, InputStream stream);
    
    Result handleSync(Object source, Source header, short requestId, short result, InputStream stream);
}
