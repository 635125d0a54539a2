package unnamed;

/**
 * The buffers and counters of one zlib stream (RFC 1950), shared by the compressing side
 * (DeflateState) and the decompressing side (InflateState).
 */
final class ZlibStream {

    static final int Z_NO_FLUSH = 0;
    static final int Z_FINISH = 4;

    static final int Z_OK = 0;
    static final int Z_STREAM_END = 1;
    static final int Z_STREAM_ERROR = -2;
    static final int Z_DATA_ERROR = -3;
    static final int Z_BUF_ERROR = -5;

    private static final int ADLER_BASE = 65521;
    private static final int ADLER_NMAX = 5552;

    byte[] nextIn;
    int nextInIndex;
    int availIn;
    long totalIn;

    byte[] nextOut;
    int nextOutIndex;
    int availOut;
    long totalOut;

    /** Adler-32 checksum of the uncompressed data seen so far. */
    long adler;

    DeflateState deflateState;
    InflateState inflateState;

    /**
     * Compress as much input as possible and write as much output as fits.
     *
     * @param flush Z_NO_FLUSH or Z_FINISH (or the partial/full flush modes)
     * @return Z_OK, Z_STREAM_END when finished, or an error code
     */
    final int deflate(int flush) {
        if (deflateState == null) {
            return Z_STREAM_ERROR;
        }
        return deflateState.deflate(this, flush);
    }

    /**
     * Decompress as much input as possible and write as much output as fits.
     *
     * @param flush ignored; decompression always goes as far as the input allows
     * @return Z_OK, Z_STREAM_END at the end of the stream, Z_BUF_ERROR when nothing
     *         could be done, or Z_DATA_ERROR for corrupt data
     */
    final int inflate(int flush) {
        if (inflateState == null) {
            return Z_STREAM_ERROR;
        }
        return inflateState.inflate(this, flush);
    }

    /** Copy as much pending compressed output as fits into nextOut. */
    final void flushPending() {
        DeflateState s = deflateState;
        int len = s.pending;
        if (len > availOut) {
            len = availOut;
        }
        if (len == 0) {
            return;
        }
        System.arraycopy(s.pendingBuf, s.pendingOut, nextOut, nextOutIndex, len);
        nextOutIndex += len;
        s.pendingOut += len;
        totalOut += len;
        availOut -= len;
        s.pending -= len;
        if (s.pending == 0) {
            s.pendingOut = 0;
        }
    }

    /**
     * Take up to size bytes of input into buf, updating the checksum.
     *
     * @return the number of bytes taken
     */
    final int readBuf(byte[] buf, int start, int size) {
        int len = availIn;
        if (len > size) {
            len = size;
        }
        if (len == 0) {
            return 0;
        }
        availIn -= len;
        if (deflateState.noheader == 0) {
            adler = adler32(adler, nextIn, nextInIndex, len);
        }
        System.arraycopy(nextIn, nextInIndex, buf, start, len);
        nextInIndex += len;
        totalIn += len;
        return len;
    }

    /**
     * Update an Adler-32 checksum.
     *
     * @param adler the checksum so far (1 for none)
     * @return the updated checksum
     */
    static long adler32(long adler, byte[] buf, int index, int len) {
        if (buf == null) {
            return 1L;
        }
        long s1 = adler & 0xffff;
        long s2 = (adler >> 16) & 0xffff;
        while (len > 0) {
            int k = len < ADLER_NMAX ? len : ADLER_NMAX;
            len -= k;
            while (k-- > 0) {
                s1 += buf[index++] & 0xff;
                s2 += s1;
            }
            s1 %= ADLER_BASE;
            s2 %= ADLER_BASE;
        }
        return (s2 << 16) | s1;
    }
}
