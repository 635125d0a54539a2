package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Eight bytes: high holds a 24-bit part above an 8-bit low byte, followed by low. equals compares
 * all bits. hashCode ignores the low byte, which stays consistent with equals.
 */
public final class NodeId {

    /**
     * The high part in the upper three bytes, the low byte in the lowest byte.
     */
    private int high;

    /**
     * The low-order bytes.
     */
    private int low;

    /**
     * String representation of this NodeId, for faster access
     */
    private String text = null;

    /**
     * Create a new NodeId with zeroed 7TP address
     */
    public NodeId() {
        high = 0;
        low = 0;
    }

    /**
     * Create a new NodeId from the specified parts
     *
     * @param b the low byte
     */
    public NodeId(int high, int low, byte b) {
        // The top 8 bits of high are shifted out. Masking b stops a negative byte from
        // sign-extending. For example, 0x123456 with b = 0x7F gives 0x1234567F.
        this.high = (high << 8) | (0xff & b);
        this.low = low;
        this.text = buildString();
    }

    /**
     * Create a new NodeId from bytes in a array starting from a position
     *
     * @param b     the 8 bytes of the NodeId in an array
     * @param index the position in the array where the 8 bytes begin
     */
    public NodeId(byte[] b, int index) {
        // The text is rebuilt only here, after reading.
        readFrom(b, index);
        this.text = buildString();
    }

    /**
     * Copy constructor
     *
     * @param source the NodeId to copy
     */
    public NodeId(NodeId source) {
        this.high = source.high;
        this.low = source.low;
        this.text = buildString();
    }

    /**
     * Copy constructor that replaces the low byte
     *
     * @param source the NodeId to copy
     * @param b      the new low byte
     */
    public NodeId(NodeId source, byte b) {
        // Only the lowest 8 bits change.
        this.high = (source.high & ~0xff) | (0xff & b);
        this.low = source.low;
        this.text = buildString();
    }

    /**
     * An IOException is printed, not propagated.
     */
    public final void writeTo(DataOutputStream out) {
        try {
            out.writeInt(high);
            out.writeInt(low);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Write this NodeId to the specified byte array.  Writes at offset and offset+4
     *
     * @param b
     * @param offset
     */
    public final void writeTo(byte[] b, int offset) {
        // Needs 8 bytes of room from offset.
        KeyUtil.writeInt(high, b, offset);
        KeyUtil.writeInt(low, b, offset + 4);
    }

    /**
     * Write this NodeId to a byte array
     *
     * @return a newly created byte array
     */
    public final byte[] toBytes() {
        byte[] b = new byte[8];
        KeyUtil.writeInt(high, b, 0);
        KeyUtil.writeInt(low, b, 4);
        return b;
    }

    public final void readFrom(byte[] b) {
        readFrom(b, 0);
    }

    /**
     * Read a NodeId from the specified byte array at offset
     *
     * @param b      a byte array to read the NodeId from
     * @param offset the position in the array
     */
    public final void readFrom(byte[] b, int offset) {
        high = KeyUtil.readInt(b, offset);
        low = KeyUtil.readInt(b, offset + 4);
    }

    public final boolean equals(Object o) {
        if (o instanceof NodeId) {
            NodeId nid = (NodeId) o;
            return high == nid.high && low == nid.low;
        }
        return false;
    }

    /**
     * Copy the values of the other NodeId into this.
     *
     * @param other NodeId to copy from
     */
    public final void copyFrom(NodeId other) {
        this.high = other.high;
        this.low = other.low;
        this.text = buildString();
    }

    public final int getHigh() {
        // Arithmetic shift, so the sign is kept: 0xFF000001 gives -65536.
        return high >> 8;
    }

    public final int getLow() {
        return low;
    }

    public final void clearLowByte(byte b) {
        high &= ~0xff;
    }

    public final byte getLowByte() {
        return (byte) high;
    }

    public final int hashCode() {
        int sum;
        // NodeIds that differ only in the low byte get the same hash.
        int hash = sum = (high >> 8) + low;
        hash += ~(sum << 9);
        hash ^= hash >> 14;
        hash += hash << 4;
        hash ^= hash >> 10;
        return hash;
    }

    /**
     * Compares this NodeId against another, ignoring the low-byte.
     *
     * @param other another NodeId
     * @return true if the NodeId's are equal, ignoring the low bytes. otherwise false
     */
    public final boolean equalsIgnoreLowByte(NodeId other) {
        return (high & ~0xff) == (other.high & ~0xff) && low == other.low;
    }

    public final String toString() {
        if (text == null) {
            text = buildString();
        }
        return text;
    }

    private String buildString() {
        StringBuffer buf = new StringBuffer();
        // With high part 0x1234, low 5 and low byte 0x7F, this gives "1234-5-7f". A negative low
        // byte prints sign-extended, for example ffffff80.
        buf.append(Integer.toHexString(high >> 8));
        buf.append("-");
        buf.append(Integer.toHexString(low));
        buf.append("-");
        buf.append(Integer.toHexString(getLowByte()));
        return buf.toString();
    }

}
