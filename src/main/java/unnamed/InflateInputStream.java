package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a zlib stream (codec 32) from another stream and gives the decompressed bytes.
 */
public final class InflateInputStream extends InputStream implements IoAction {

    private InputStream in;
    private ZlibStream zStream;
    private byte[] inBuffer;
    private byte[] singleByte;
    private boolean endReached;

    public InflateInputStream(InputStream in) {
        this.in = in;
        this.inBuffer = new byte[512];
        this.singleByte = new byte[1];
        this.zStream = new ZlibStream();
        new InflateState().inflateInit(this.zStream, 15);
    }

    public final int read() throws IOException {
        return read(singleByte, 0, 1) == -1 ? -1 : singleByte[0] & 0xff;
    }

    public final int read(byte[] buf, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (endReached) {
            return -1;
        }
        if (zStream == null) {
            throw new IOException("stream closed");
        }
        zStream.nextOut = buf;
        zStream.nextOutIndex = off;
        zStream.availOut = len;
        while (true) {
            int ret = zStream.inflate(ZlibStream.Z_NO_FLUSH);
            int produced = len - zStream.availOut;
            if (ret == ZlibStream.Z_STREAM_END) {
                endReached = true;
                return produced > 0 ? produced : -1;
            }
            if (ret != ZlibStream.Z_OK && ret != ZlibStream.Z_BUF_ERROR) {
                throw new IOException("inflating: corrupt data");
            }
            if (produced > 0) {
                return produced;
            }
            int n = in.read(inBuffer, 0, inBuffer.length);
            if (n < 0) {
                throw new EOFException("compressed data ends early");
            }
            zStream.nextIn = inBuffer;
            zStream.nextInIndex = 0;
            zStream.availIn = n;
        }
    }

    public final int available() {
        return endReached ? 0 : 1;
    }

    /** Release the decompressor and finish the stream below. */
    public final void execute() throws IOException {
        if (zStream != null) {
            zStream.inflateState.inflateEnd(zStream);
            zStream = null;
        }
        if (in instanceof IoAction) {
            ((IoAction) in).execute();
        }
    }

    public final void close() throws IOException {
        execute();
        in.close();
    }
}
