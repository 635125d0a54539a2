/*
 * Computes the 16-byte MD5 digest. Each processBlock call packs four bytes into one little-endian
 * word of a 16-word buffer. Each full buffer goes through finalizeBlock, which mixes it into four
 * chaining words over 64 steps. processLength writes the 64-bit length into the last two words.
 * doFinal calls the inherited finish() and then writes the chaining words out little-endian.
 * Because the buffer, its fill index and the state are shared by these methods, one instance works
 * on one message at a time until doFinal or reset.
 */
package unnamed;

public final class MD5Digest extends BlockDigest {
    /**
     * Fixed starting values of the four chaining words, loaded by every reset so each message
     * begins from the same state.
     */
    private static final int[] INIT_STATE = new int[] {0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476};
    private int stateA;
    private int stateB;
    private int stateC;
    private int stateD;
    /**
     * Holds the block being collected; finalizeBlock and reset zero it, so words a block never
     * fills stay zero.
     */
    private int[] words = new int[16];
    /**
     * Count of filled words, 0 to 16; reaching 16 runs finalizeBlock, which sets it back to 0.
     */
    private int wordIndex;
    
    public MD5Digest() {
        reset();
    }
    
    public final int getDigestLength() {
        return 16;
    }
    
    /**
     * Packs bytes inOff to inOff+3 least significant first, so bytes 0x01, 0x02, 0x03, 0x04 become
     * 0x04030201; the & 0xff masks stop a negative byte's sign extension from overwriting higher
     * bits.
     */
    protected final void processBlock(byte[] input, int inOff) {
        words[wordIndex++] = ((input[inOff] & 0xff)) | 
                             ((input[inOff + 1] & 0xff) << 8) | 
                             ((input[inOff + 2] & 0xff) << 16) |
                             ((input[inOff + 3] & 0xff) << 24);
        // A full 512-bit buffer is mixed into the state at once, which also empties it for the
        // next block.
        if (wordIndex == 16) {
            finalizeBlock();
        }
    }
    
    protected final void processLength(long length) {
        // With 15 words used, words[14] holds data that the length would overwrite, so that block
        // is mixed first and the length goes into a fresh zeroed block.
        if (wordIndex > 14) {
            finalizeBlock();
        }
        // The int casts keep 32 bits each, low half first: length 0x100000040 stores 0x40 in
        // words[14] and 1 in words[15].
        words[14] = (int) ((length));
        words[15] = (int) ((length >>> 32));
    }
    
    private static void writeIntLE(int word, byte[] output, int outOff) {
        output[outOff] = (byte) word;
        output[outOff + 1] = (byte) (word >>> 8);
        output[outOff + 2] = (byte) (word >>> 16);
        // The byte cast keeps only the low eight bits, so this signed shift yields the same byte
        // as >>> would.
        output[outOff + 3] = (byte) (word >> 24);
    }
    
    /**
     * finish() must run first so the last block is mixed before the state is copied; output needs
     * 16 free bytes from outOff, and the return value is 16.
     */
    public final int doFinal(byte[] output, int outOff) {
        finish();
        
        writeIntLE(stateA, output, outOff);
        writeIntLE(stateB, output, outOff + 4);
        writeIntLE(stateC, output, outOff + 8);
        writeIntLE(stateD, output, outOff + 12);
        
        // Resetting after output lets the next message start from the initial state rather than
        // continuing this one.
        reset();
        
        return 16;
    }
    
    public final void reset() {
        super.reset();
        
        stateA = INIT_STATE[0];
        stateB = INIT_STATE[1];
        stateC = INIT_STATE[2];
        stateD = INIT_STATE[3];
        
        wordIndex = 0;
        for (int i = 0; i != words.length; ++i) {
            words[i] = 0;
        }
    }
    
    /**
     * Rotates x left by n bits; rotateLeft(0x80000001, 4) gives 0x00000018. The steps below use n
     * from 4 to 23.
     */
    private static int rotateLeft(int x, int n) {
        return (x << n) | (x >>> (32 - n));
    }
    
    /**
     * Bitwise select: each bit comes from y where x has a 1 and from z where x has a 0, so
     * choose(0xF0, 0xAA, 0x55) ends in byte 0xA5.
     */
    private static int choose(int x, int y, int z) {
        return (x & y) | (~x & z);
    }
    
    /**
     * Bitwise select keyed on z: bits come from x where z has a 1 and from y where z has a 0.
     */
    private static int majority(int x, int y, int z) {
        return (x & z) | (y & ~z);
    }
    
    // Round four mixing function: y ^ (x | ~z)
    private static int mixInverted(int x, int y, int z) {
        return y ^ (x | ~z);
    }
    
    /**
     * Runs 64 mixing steps over the buffered words, then folds the results into the chaining
     * state.
     */
    protected final void finalizeBlock() {
        int a = stateA;
        int b = stateB;
        int c = stateC;
        int d = stateD;
        
        // Steps rotate through a, d, c, b. Each adds a mixing function of the other three, one
        // message word and a fixed constant, rotates, then adds the next register. These first 16
        // use choose and read words 0 to 15 in order.
        a = rotateLeft(a + choose(b, c, d) + words[0] + 0xd76aa478, 7) + b;
        d = rotateLeft(d + choose(a, b, c) + words[1] + 0xe8c7b756, 12) + a;
        c = rotateLeft(c + choose(d, a, b) + words[2] + 0x242070db, 17) + d;
        b = rotateLeft(b + choose(c, d, a) + words[3] + 0xc1bdceee, 22) + c;
        a = rotateLeft(a + choose(b, c, d) + words[4] + 0xf57c0faf, 7) + b;
        d = rotateLeft(d + choose(a, b, c) + words[5] + 0x4787c62a, 12) + a;
        c = rotateLeft(c + choose(d, a, b) + words[6] + 0xa8304613, 17) + d;
        b = rotateLeft(b + choose(c, d, a) + words[7] + 0xfd469501, 22) + c;
        a = rotateLeft(a + choose(b, c, d) + words[8] + 0x698098d8, 7) + b;
        d = rotateLeft(d + choose(a, b, c) + words[9] + 0x8b44f7af, 12) + a;
        c = rotateLeft(c + choose(d, a, b) + words[10] + 0xffff5bb1, 17) + d;
        b = rotateLeft(b + choose(c, d, a) + words[11] + 0x895cd7be, 22) + c;
        a = rotateLeft(a + choose(b, c, d) + words[12] + 0x6b901122, 7) + b;
        d = rotateLeft(d + choose(a, b, c) + words[13] + 0xfd987193, 12) + a;
        c = rotateLeft(c + choose(d, a, b) + words[14] + 0xa679438e, 17) + d;
        b = rotateLeft(b + choose(c, d, a) + words[15] + 0x49b40821, 22) + c;

        // The second 16 steps use majority and read word (1 + 5i) mod 16 at step i: 1, 6, 11, 0
        // and so on.
        a = rotateLeft(a + majority(b, c, d) + words[1] + 0xf61e2562, 5) + b;
        d = rotateLeft(d + majority(a, b, c) + words[6] + 0xc040b340, 9) + a;
        c = rotateLeft(c + majority(d, a, b) + words[11] + 0x265e5a51, 14) + d;
        b = rotateLeft(b + majority(c, d, a) + words[0] + 0xe9b6c7aa, 20) + c;
        a = rotateLeft(a + majority(b, c, d) + words[5] + 0xd62f105d, 5) + b;
        d = rotateLeft(d + majority(a, b, c) + words[10] + 0x02441453, 9) + a;
        c = rotateLeft(c + majority(d, a, b) + words[15] + 0xd8a1e681, 14) + d;
        b = rotateLeft(b + majority(c, d, a) + words[4] + 0xe7d3fbc8, 20) + c;
        a = rotateLeft(a + majority(b, c, d) + words[9] + 0x21e1cde6, 5) + b;
        d = rotateLeft(d + majority(a, b, c) + words[14] + 0xc33707d6, 9) + a;
        c = rotateLeft(c + majority(d, a, b) + words[3] + 0xf4d50d87, 14) + d;
        b = rotateLeft(b + majority(c, d, a) + words[8] + 0x455a14ed, 20) + c;
        a = rotateLeft(a + majority(b, c, d) + words[13] + 0xa9e3e905, 5) + b;
        d = rotateLeft(d + majority(a, b, c) + words[2] + 0xfcefa3f8, 9) + a;
        c = rotateLeft(c + majority(d, a, b) + words[7] + 0x676f02d9, 14) + d;
        b = rotateLeft(b + majority(c, d, a) + words[12] + 0x8d2a4c8a, 20) + c;

        // The third 16 steps use plain XOR of the other three and read word (5 + 3i) mod 16: 5, 8,
        // 11, 14 and so on.
        a = rotateLeft(a + (b ^ c ^ d) + words[5] + 0xfffa3942, 4) + b;
        d = rotateLeft(d + (a ^ b ^ c) + words[8] + 0x8771f681, 11) + a;
        c = rotateLeft(c + (d ^ a ^ b) + words[11] + 0x6d9d6122, 16) + d;
        b = rotateLeft(b + (c ^ d ^ a) + words[14] + 0xfde5380c, 23) + c;
        a = rotateLeft(a + (b ^ c ^ d) + words[1] + 0xa4beea44, 4) + b;
        d = rotateLeft(d + (a ^ b ^ c) + words[4] + 0x4bdecfa9, 11) + a;
        c = rotateLeft(c + (d ^ a ^ b) + words[7] + 0xf6bb4b60, 16) + d;
        b = rotateLeft(b + (c ^ d ^ a) + words[10] + 0xbebfbc70, 23) + c;
        a = rotateLeft(a + (b ^ c ^ d) + words[13] + 0x289b7ec6, 4) + b;
        d = rotateLeft(d + (a ^ b ^ c) + words[0] + 0xeaa127fa, 11) + a;
        c = rotateLeft(c + (d ^ a ^ b) + words[3] + 0xd4ef3085, 16) + d;
        b = rotateLeft(b + (c ^ d ^ a) + words[6] + 0x04881d05, 23) + c;
        a = rotateLeft(a + (b ^ c ^ d) + words[9] + 0xd9d4d039, 4) + b;
        d = rotateLeft(d + (a ^ b ^ c) + words[12] + 0xe6db99e5, 11) + a;
        c = rotateLeft(c + (d ^ a ^ b) + words[15] + 0x1fa27cf8, 16) + d;
        b = rotateLeft(b + (c ^ d ^ a) + words[2] + 0xc4ac5665, 23) + c;

        // The last 16 steps read word 7i mod 16: 0, 7, 14, 5 and so on.
        a = rotateLeft(a + mixInverted(b, c, d) + words[0] + 0xf4292244, 6) + b;
        d = rotateLeft(d + mixInverted(a, b, c) + words[7] + 0x432aff97, 10) + a;
        c = rotateLeft(c + mixInverted(d, a, b) + words[14] + 0xab9423a7, 15) + d;
        b = rotateLeft(b + mixInverted(c, d, a) + words[5] + 0xfc93a039, 21) + c;
        a = rotateLeft(a + mixInverted(b, c, d) + words[12] + 0x655b59c3, 6) + b;
        d = rotateLeft(d + mixInverted(a, b, c) + words[3] + 0x8f0ccc92, 10) + a;
        c = rotateLeft(c + mixInverted(d, a, b) + words[10] + 0xffeff47d, 15) + d;
        b = rotateLeft(b + mixInverted(c, d, a) + words[1] + 0x85845dd1, 21) + c;
        a = rotateLeft(a + mixInverted(b, c, d) + words[8] + 0x6fa87e4f, 6) + b;
        d = rotateLeft(d + mixInverted(a, b, c) + words[15] + 0xfe2ce6e0, 10) + a;
        c = rotateLeft(c + mixInverted(d, a, b) + words[6] + 0xa3014314, 15) + d;
        b = rotateLeft(b + mixInverted(c, d, a) + words[13] + 0x4e0811a1, 21) + c;
        a = rotateLeft(a + mixInverted(b, c, d) + words[4] + 0xf7537e82, 6) + b;
        d = rotateLeft(d + mixInverted(a, b, c) + words[11] + 0xbd3af235, 10) + a;
        c = rotateLeft(c + mixInverted(d, a, b) + words[2] + 0x2ad7d2bb, 15) + d;
        b = rotateLeft(b + mixInverted(c, d, a) + words[9] + 0xeb86d391, 21) + c;
        
        // Adding rather than assigning carries the previous state into the result; int overflow
        // wraps modulo 2^32.
        stateA += a;
        stateB += b;
        stateC += c;
        stateD += d;
        
        // Clearing here means any words that processLength leaves untouched are zero in the final
        // block.
        wordIndex = 0;
        for (int i = 0; i != words.length; ++i) {
            words[i] = 0;
        }
    }
}
