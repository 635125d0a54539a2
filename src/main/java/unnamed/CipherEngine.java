package unnamed;

/**
 * AES block engine (128, 192 or 256 bit keys) on one encryption and one decryption table.
 * The tables are loaded from the resource arrays.dat by BlockCipherMode; the words of a
 * block are little-endian columns.
 */
final class CipherEngine {

    /** The S-box. */
    static byte[] sBox;

    /** The inverse S-box. */
    static byte[] inverseSBox;

    /** The round constants of the key schedule. */
    static int[] roundConstants;

    /** SubBytes and MixColumns of one byte, packed as a column. */
    static int[] encryptionTable;

    /** InvSubBytes and InvMixColumns of one byte, packed as a column. */
    static int[] decryptionTable;

    /** The round keys made by generateWorkingKey. */
    int[][] workingKey;

    /** True to encrypt, false to decrypt. */
    boolean forEncryption;

    private int rounds;

    private static int shift(int r, int shift) {
        return (r >>> shift) | (r << (32 - shift));
    }

    private static int timesX(int x) {
        return ((x & 0x7f7f7f7f) << 1) ^ (((x & 0x80808080) >>> 7) * 0x1b);
    }

    private static int invMixColumn(int x) {
        int f2 = timesX(x);
        int f4 = timesX(f2);
        int f8 = timesX(f4);
        int f9 = x ^ f8;
        return f2 ^ f4 ^ f8 ^ shift(f2 ^ f9, 8) ^ shift(f4 ^ f9, 16) ^ shift(f9, 24);
    }

    private static int subWord(int x) {
        return (sBox[x & 255] & 255) | ((sBox[(x >> 8) & 255] & 255) << 8)
                | ((sBox[(x >> 16) & 255] & 255) << 16) | ((sBox[(x >> 24) & 255] & 255) << 24);
    }

    /**
     * Expand a key into the round keys.
     *
     * @param key           16, 24 or 32 key bytes
     * @param forEncryption true for the encryption schedule, false for the decryption one
     * @return the round keys, four words per round
     */
    final int[][] generateWorkingKey(byte[] key, boolean forEncryption) {
        int keyWords = key.length / 4;
        if ((keyWords != 4 && keyWords != 6 && keyWords != 8) || keyWords * 4 != key.length) {
            throw new IllegalArgumentException("Key length not 128/192/256 bits.");
        }
        rounds = keyWords + 6;
        int[][] w = new int[rounds + 1][4];
        for (int i = 0, t = 0; i < key.length; i += 4, t++) {
            w[t >> 2][t & 3] = (key[i] & 0xff) | ((key[i + 1] & 0xff) << 8)
                    | ((key[i + 2] & 0xff) << 16) | (key[i + 3] << 24);
        }
        int total = (rounds + 1) << 2;
        for (int i = keyWords; i < total; i++) {
            int temp = w[(i - 1) >> 2][(i - 1) & 3];
            if (i % keyWords == 0) {
                temp = subWord(shift(temp, 8)) ^ roundConstants[(i / keyWords) - 1];
            } else if (keyWords > 6 && i % keyWords == 4) {
                temp = subWord(temp);
            }
            w[i >> 2][i & 3] = w[(i - keyWords) >> 2][(i - keyWords) & 3] ^ temp;
        }
        if (!forEncryption) {
            for (int j = 1; j < rounds; j++) {
                for (int i = 0; i < 4; i++) {
                    w[j][i] = invMixColumn(w[j][i]);
                }
            }
        }
        return w;
    }

    /**
     * Encrypt or decrypt one 16-byte block with the working key.
     *
     * @return the number of bytes processed (16)
     */
    final int process(byte[] in, int inOff, byte[] out, int outOff) {
        if (workingKey == null) {
            throw new IllegalStateException("AES engine not initialised");
        }
        int c0 = readWord(in, inOff);
        int c1 = readWord(in, inOff + 4);
        int c2 = readWord(in, inOff + 8);
        int c3 = readWord(in, inOff + 12);
        int[][] kw = workingKey;
        int r0, r1, r2, r3;
        if (forEncryption) {
            int[] t = encryptionTable;
            byte[] s = sBox;
            c0 ^= kw[0][0];
            c1 ^= kw[0][1];
            c2 ^= kw[0][2];
            c3 ^= kw[0][3];
            for (int r = 1; r < rounds; r++) {
                r0 = t[c0 & 255] ^ shift(t[(c1 >> 8) & 255], 24) ^ shift(t[(c2 >> 16) & 255], 16) ^ shift(t[(c3 >> 24) & 255], 8) ^ kw[r][0];
                r1 = t[c1 & 255] ^ shift(t[(c2 >> 8) & 255], 24) ^ shift(t[(c3 >> 16) & 255], 16) ^ shift(t[(c0 >> 24) & 255], 8) ^ kw[r][1];
                r2 = t[c2 & 255] ^ shift(t[(c3 >> 8) & 255], 24) ^ shift(t[(c0 >> 16) & 255], 16) ^ shift(t[(c1 >> 24) & 255], 8) ^ kw[r][2];
                r3 = t[c3 & 255] ^ shift(t[(c0 >> 8) & 255], 24) ^ shift(t[(c1 >> 16) & 255], 16) ^ shift(t[(c2 >> 24) & 255], 8) ^ kw[r][3];
                c0 = r0;
                c1 = r1;
                c2 = r2;
                c3 = r3;
            }
            int[] k = kw[rounds];
            r0 = (s[c0 & 255] & 255) ^ ((s[(c1 >> 8) & 255] & 255) << 8) ^ ((s[(c2 >> 16) & 255] & 255) << 16) ^ (s[(c3 >> 24) & 255] << 24) ^ k[0];
            r1 = (s[c1 & 255] & 255) ^ ((s[(c2 >> 8) & 255] & 255) << 8) ^ ((s[(c3 >> 16) & 255] & 255) << 16) ^ (s[(c0 >> 24) & 255] << 24) ^ k[1];
            r2 = (s[c2 & 255] & 255) ^ ((s[(c3 >> 8) & 255] & 255) << 8) ^ ((s[(c0 >> 16) & 255] & 255) << 16) ^ (s[(c1 >> 24) & 255] << 24) ^ k[2];
            r3 = (s[c3 & 255] & 255) ^ ((s[(c0 >> 8) & 255] & 255) << 8) ^ ((s[(c1 >> 16) & 255] & 255) << 16) ^ (s[(c2 >> 24) & 255] << 24) ^ k[3];
        } else {
            int[] t = decryptionTable;
            byte[] s = inverseSBox;
            c0 ^= kw[rounds][0];
            c1 ^= kw[rounds][1];
            c2 ^= kw[rounds][2];
            c3 ^= kw[rounds][3];
            for (int r = rounds - 1; r > 0; r--) {
                r0 = t[c0 & 255] ^ shift(t[(c3 >> 8) & 255], 24) ^ shift(t[(c2 >> 16) & 255], 16) ^ shift(t[(c1 >> 24) & 255], 8) ^ kw[r][0];
                r1 = t[c1 & 255] ^ shift(t[(c0 >> 8) & 255], 24) ^ shift(t[(c3 >> 16) & 255], 16) ^ shift(t[(c2 >> 24) & 255], 8) ^ kw[r][1];
                r2 = t[c2 & 255] ^ shift(t[(c1 >> 8) & 255], 24) ^ shift(t[(c0 >> 16) & 255], 16) ^ shift(t[(c3 >> 24) & 255], 8) ^ kw[r][2];
                r3 = t[c3 & 255] ^ shift(t[(c2 >> 8) & 255], 24) ^ shift(t[(c1 >> 16) & 255], 16) ^ shift(t[(c0 >> 24) & 255], 8) ^ kw[r][3];
                c0 = r0;
                c1 = r1;
                c2 = r2;
                c3 = r3;
            }
            int[] k = kw[0];
            r0 = (s[c0 & 255] & 255) ^ ((s[(c3 >> 8) & 255] & 255) << 8) ^ ((s[(c2 >> 16) & 255] & 255) << 16) ^ (s[(c1 >> 24) & 255] << 24) ^ k[0];
            r1 = (s[c1 & 255] & 255) ^ ((s[(c0 >> 8) & 255] & 255) << 8) ^ ((s[(c3 >> 16) & 255] & 255) << 16) ^ (s[(c2 >> 24) & 255] << 24) ^ k[1];
            r2 = (s[c2 & 255] & 255) ^ ((s[(c1 >> 8) & 255] & 255) << 8) ^ ((s[(c0 >> 16) & 255] & 255) << 16) ^ (s[(c3 >> 24) & 255] << 24) ^ k[2];
            r3 = (s[c3 & 255] & 255) ^ ((s[(c2 >> 8) & 255] & 255) << 8) ^ ((s[(c1 >> 16) & 255] & 255) << 16) ^ (s[(c0 >> 24) & 255] << 24) ^ k[3];
        }
        writeWord(r0, out, outOff);
        writeWord(r1, out, outOff + 4);
        writeWord(r2, out, outOff + 8);
        writeWord(r3, out, outOff + 12);
        return 16;
    }

    private static int readWord(byte[] b, int off) {
        return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8) | ((b[off + 2] & 0xff) << 16) | (b[off + 3] << 24);
    }

    private static void writeWord(int v, byte[] b, int off) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
        b[off + 2] = (byte) (v >> 16);
        b[off + 3] = (byte) (v >> 24);
    }
}
