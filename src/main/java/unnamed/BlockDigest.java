/*
 * Collects bytes into a four-byte buffer and passes each full block to the subclass through
 * processBlock, counting every byte. finish pads the buffer, reports the bit length through
 * processLength, then calls finalizeBlock; reset clears the count and the buffer.
 */
package unnamed;

public abstract class BlockDigest {
  private byte[] buffer = new byte[4];
  private int bufferPos = 0;
  private long byteCount;

  protected BlockDigest() { }

  private void writeByte(byte b) {
    buffer[bufferPos++] = b;
    if (bufferPos == buffer.length) {
      processBlock(buffer,0);
      bufferPos = 0;
    }
    ++byteCount;
  }

  public final void update(byte[] b, int off, int len) {
    while (bufferPos != 0 && len > 0) {
      writeByte(b[off]);
      ++off;
      --len;
    }
    // Whole blocks go straight from the caller's array; the strict comparison leaves at most four
    // bytes for the loop below.
    while (len > buffer.length) {
      processBlock(b, off); // Assume buffer.length == 4
      off += buffer.length;
      len -= buffer.length;
      byteCount += buffer.length;
    }
    while (len > 0) {
      writeByte(b[off]);
      ++off;
      --len;
    }
  }

  public final void finish() {
    // Measured before padding, so five message bytes report 40 bits.
    long lengthDone = byteCount << 3;
    writeByte((byte)128);
    while (bufferPos != 0) writeByte((byte)0);
    processLength(lengthDone);
    finalizeBlock();
  }

  public void reset() {
    byteCount = 0;
    bufferPos = 0;
    for (int i = 0; i < buffer.length; ++i) buffer[i] = 0;
  }

  protected abstract void processBlock(byte[] msg, int startoffset);

  protected abstract void processLength(long bitlength);

  protected abstract void finalizeBlock();

  public abstract int getDigestLength();

  public abstract int doFinal(byte[] out, int outOffset);
}
