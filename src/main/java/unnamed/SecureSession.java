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
    /**
     * Starts at construction time; all reads and writes go through lock.
     */
    private long lastActivityTime = System.currentTimeMillis();
    private Object lock = new Object();

    /**
     * The given streams are not used; the real ones arrive later through setStreams, which also
     * counts as activity.
     */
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

    /**
     * Resetting lastSendTime to 0 marks the keep-alive as answered; getState checks exactly this.
     */
    public final void clearSendTime()
    {
        touch();
        lastSendTime = 0;
    }

    /**
     * @see unnamed.MessageConnection2#onPacket(unnamed.Source, DataInputStream)
     */
    public final void onPacket(final Source header,
        final DataInputStream in) {
        touch();

        // The result starts as SUCCESS before dispatch.
        Result[] resultArray = new Result[1];
        resultArray[0] = Result.SUCCESS;

        // closeInput runs only if dispatchPacket returns normally.
        dispatchPacket(resultArray, header, in);

        // close the input stream.
        closeInput();
    }

    /**
     * Register the default handler of a content id.
     * @see MessageConnection2#defaultHandlerFor(byte, short, StreamHandler)
     */
    public final StreamHandler register(final byte instanceId, final short contentId,
        final StreamHandler handler) {
        // Behaves the same as registerHandler.
        return defaultHandlerFor(instanceId, contentId, handler);
    }

    /**
     * Register the default handler of a content id.
     * @see MessageConnection2#defaultHandlerFor(byte, short, StreamHandler)
     */
    public final StreamHandler registerHandler(final byte instanceId, final short contentId,
        final StreamHandler handler) {
        return defaultHandlerFor(instanceId, contentId, handler);
    }

    /**
     * Register the ACK/NACK/status observer.
     * @see MessageConnection2#setObserver(AccountStatusHandler)
     */
    public final AccountStatusHandler registerStatusHandler(final AccountStatusHandler handler) {
        return setObserver(handler);
    }

    /**
     * Send the partial acknowledgements that are due.
     */
    public final void flush() {
        sendPartialAcks();
    }

    /**
     * Check the link: fails if the last keep-alive has not been answered, otherwise
     * sends the next keep-alive.
     *
     * @return Result.OK while the link answers
     */
    public final Result getState() {
        // A nonzero lastSendTime means the previous keep-alive got no answer; otherwise this call
        // sends the next one, so it is not read-only.
        if (lastSendTime != 0) {
            Log.warn("link keep-alive sent at " + lastSendTime + " was not answered");
            return Result.NO_CONNECTION;
        }
        return sendKeepAlive();
    }

    /**
     * Drop the packet being read.
     */
    public final void closeSession() {
        closeInput();
    }

    /**
     * Fail the packets waiting for an answer.
     * @param reason the NACK reason given to their observers
     */
    public final void sendClose(final byte reason) {
        failPendingPackets(reason);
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
