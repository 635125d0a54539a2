package unnamed;

import java.io.InputStream;

public interface StreamHandler {
    Result handleRead(Object source, TransportPacketHeader header, short requestId, short result, InputStream stream);
    
    Result handleWrite(Object source, TransportPacketHeader header, short requestId, short result, InputStream stream);
    
    Result handleSync(Object source, TransportPacketHeader header, short requestId, short result, InputStream stream);
}
