package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The secure session object tracks the connection state and activity of a
 * connection.
 * 
 */
public final class SecureSession
    extends MessageConnection2 implements BoolValues {

    private StreamCodec streamCodec;
    private long lastActivityTime = System.currentTimeMillis();
    private Object lock = new Object();

    public SecureSession(final DataOutputStream out, final DataInputStream in,
        final TransportSettings sessSettings, final StreamCodec streamCodec) {
        // pass null streams to base class
        super(null, null, sessSettings);

        this.streamCodec = streamCodec;
    }

    /**
     * @see MessageConnection2#createEncoder(short, byte[], OutputStream)
     */
    public final OutputStream createEncoder(final short codec, final byte[] key,
        final OutputStream stream) {
        return streamCodec.createEncoder(codec, key, stream);
    }

    /**
     * @see MessageConnection2#createDecoder(short, byte[], InputStream)
     */
    public final InputStream createDecoder(final short codec, final byte[] key,
        final InputStream stream) {
        return streamCodec.createDecoder(codec, key, stream);
    }

    /**
     * @see MessageConnection2#setStreams(DataOutputStream, DataInputStream)
     */
    public final void setStreams(final DataOutputStream out, final DataInputStream in)
    {
        touch();
        super.setStreams(out, in);
    }

    private void touch() {
        synchronized (lock) {
            lastActivityTime = System.currentTimeMillis();
        }
    }

    public final void clearSendTime()
    {
        touch();
        lastSendTime = 0;
    }

    /**
     * @see unnamed.MessageConnection2#onPacket(unnamed.TransportPacketHeader, DataInputStream)
     */
    public final void onPacket(final TransportPacketHeader header,
        final DataInputStream in) {
        touch();

        Result[] resultArray = new Result[1];
        resultArray[0] = Result.SUCCESS;

        dispatchPacket(resultArray, header, in);

        // close the input stream.
        closeInput();
    }

    /**
     * Get time of last activity
     * 
     * @return last access time
     */
    public final long getLastActivityTime() {
        synchronized (lock) {
            return lastActivityTime;
        }
    }
}
