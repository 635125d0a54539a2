package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * Byte helpers of the transport: big-endian ints in byte arrays, key comparison and UTF-8 encoding.
 */
public final class KeyUtil {

    private KeyUtil() {
    }

    /**
     * Read a big-endian int from four bytes.
     *
     * @param b      the array
     * @param offset position of the first byte
     * @return the int
     */
    public static int readInt(byte[] b, int offset) {
        return ((b[offset] & 0xff) << 24) | ((b[offset + 1] & 0xff) << 16)
                | ((b[offset + 2] & 0xff) << 8) | (b[offset + 3] & 0xff);
    }

    /**
     * Write an int as four big-endian bytes.
     *
     * @param value  the int
     * @param b      the array
     * @param offset position of the first byte
     */
    public static void writeInt(int value, byte[] b, int offset) {
        b[offset] = (byte) (value >>> 24);
        b[offset + 1] = (byte) (value >>> 16);
        b[offset + 2] = (byte) (value >>> 8);
        b[offset + 3] = (byte) value;
    }

    /**
     * @return true if both keys are present and hold the same bytes
     */
    public static boolean sameKey(byte[] a, byte[] b) {
        return DateUtil.equalBytes(a, b);
    }

    /**
     * @return true if both arrays are present and hold the same bytes
     */
    public static boolean equalBytes(byte[] a, byte[] b) {
        return DateUtil.equalBytes(a, b);
    }

    /**
     * Encode a string as UTF-8.
     *
     * @param s the string
     * @return its UTF-8 bytes
     */
    public static byte[] encode(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s.getBytes();
        }
    }
}
