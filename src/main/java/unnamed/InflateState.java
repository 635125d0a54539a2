package unnamed;

/**
 * The decompressor of a zlib stream (inflate, RFC 1950/1951). Compressed input is kept
 * until it has been decoded, so a stream may be fed in pieces of any size: a header, a
 * block header or a symbol that is not complete yet is decoded again when more input
 * has come.
 */
final class InflateState {

    private static final int HEAD = 0;
    private static final int BLOCK = 1;
    private static final int STORED = 2;
    private static final int CODES = 3;
    private static final int CHECK = 4;
    private static final int DONE = 5;
    private static final int BAD = 6;

    private static final int MAX_BITS = 15;
    private static final int WINDOW_SIZE = 32768;

    /** Thrown inside the decoder when the kept input ends before a unit is complete. */
    private static final RuntimeException UNDERFLOW = new RuntimeException("more input needed");

    private int mode;
    private boolean nowrap;

    private byte[] input = new byte[1024];
    private int inPos;
    private int inLen;
    private int bitBuf;
    private int bitCnt;

    private boolean lastBlock;
    private int storedLeft;
    private int copyLen;
    private int copyDist;

    private byte[] window = new byte[WINDOW_SIZE];
    private int windowPos;
    private int windowFill;

    private long adlerS1 = 1;
    private long adlerS2 = 0;
    private int adlerCount = 0;

    private short[] lenCount = new short[MAX_BITS + 1];
    private short[] lenSymbol = new short[288];
    private short[] distCount = new short[MAX_BITS + 1];
    private short[] distSymbol = new short[30];
    private short[] lengths = new short[288 + 30];

    /**
     * Start decompressing a stream.
     *
     * @param z          the stream
     * @param windowBits 8..15 for a zlib stream; negative for a raw deflate stream
     * @return ZlibStream.Z_OK
     */
    final int inflateInit(ZlibStream z, int windowBits) {
        z.inflateState = this;
        nowrap = windowBits < 0;
        mode = nowrap ? BLOCK : HEAD;
        z.adler = 1L;
        z.totalIn = 0;
        z.totalOut = 0;
        return ZlibStream.Z_OK;
    }

    /**
     * Release the buffers.
     *
     * @return ZlibStream.Z_OK
     */
    final int inflateEnd(ZlibStream z) {
        window = null;
        input = null;
        return ZlibStream.Z_OK;
    }

    /**
     * Take the available input and decode as much of it as fits into the output.
     *
     * @param z     the stream
     * @param flush ignored
     * @return ZlibStream.Z_OK after progress, Z_STREAM_END at the end of the stream,
     *         Z_BUF_ERROR when no progress was possible, Z_DATA_ERROR for corrupt data
     */
    final int inflate(ZlibStream z, int flush) {
        if (z.nextOut == null || (z.nextIn == null && z.availIn != 0)) {
            return ZlibStream.Z_STREAM_ERROR;
        }
        boolean progress = takeInput(z);
        int outStart = z.nextOutIndex;
        try {
            while (true) {
                if (mode == DONE) {
                    return ZlibStream.Z_STREAM_END;
                }
                if (mode == BAD) {
                    return ZlibStream.Z_DATA_ERROR;
                }
                int savePos = inPos;
                int saveBuf = bitBuf;
                int saveCnt = bitCnt;
                try {
                    if (!step(z)) {
                        break;
                    }
                } catch (RuntimeException e) {
                    if (e != UNDERFLOW) {
                        throw e;
                    }
                    inPos = savePos;
                    bitBuf = saveBuf;
                    bitCnt = saveCnt;
                    break;
                }
            }
        } finally {
            z.totalOut += z.nextOutIndex - outStart;
            z.adler = checksum();
        }
        if (z.nextOutIndex != outStart || progress) {
            return ZlibStream.Z_OK;
        }
        return ZlibStream.Z_BUF_ERROR;
    }

    private boolean takeInput(ZlibStream z) {
        int n = z.availIn;
        if (n <= 0) {
            return false;
        }
        int kept = inLen - inPos;
        if (kept + n > input.length) {
            byte[] bigger = new byte[Math.max(input.length * 2, kept + n)];
            System.arraycopy(input, inPos, bigger, 0, kept);
            input = bigger;
        } else if (inPos > 0) {
            System.arraycopy(input, inPos, input, 0, kept);
        }
        inPos = 0;
        inLen = kept;
        System.arraycopy(z.nextIn, z.nextInIndex, input, inLen, n);
        inLen += n;
        z.nextInIndex += n;
        z.availIn = 0;
        z.totalIn += n;
        return true;
    }

    /**
     * Decode one unit: a header, a block header, a piece of a stored block, a symbol
     * or the checksum.
     *
     * @return false when the output is full
     */
    private boolean step(ZlibStream z) {
        switch (mode) {
            case HEAD: {
                int cmf = bits(8);
                int flg = bits(8);
                if ((cmf & 0x0f) != 8 || (cmf >> 4) > 7 || ((cmf << 8) + flg) % 31 != 0 || (flg & 0x20) != 0) {
                    mode = BAD;
                } else {
                    mode = BLOCK;
                }
                return true;
            }
            case BLOCK: {
                lastBlock = bits(1) == 1;
                int type = bits(2);
                if (type == 0) {
                    bitBuf = 0;
                    bitCnt = 0;
                    int len = bits(8) | (bits(8) << 8);
                    int nlen = bits(8) | (bits(8) << 8);
                    if (len != (~nlen & 0xffff)) {
                        mode = BAD;
                        return true;
                    }
                    storedLeft = len;
                    mode = STORED;
                } else if (type == 1) {
                    fixedTables();
                    mode = CODES;
                } else if (type == 2) {
                    mode = dynamicTables() ? CODES : BAD;
                } else {
                    mode = BAD;
                }
                return true;
            }
            case STORED: {
                if (storedLeft == 0) {
                    endBlock();
                    return true;
                }
                if (z.availOut == 0) {
                    return false;
                }
                int n = storedLeft;
                if (n > z.availOut) {
                    n = z.availOut;
                }
                if (n > inLen - inPos) {
                    n = inLen - inPos;
                }
                if (n == 0) {
                    throw UNDERFLOW;
                }
                for (int i = 0; i < n; i++) {
                    output(z, input[inPos++]);
                }
                storedLeft -= n;
                return true;
            }
            case CODES: {
                if (copyLen > 0) {
                    if (z.availOut == 0) {
                        return false;
                    }
                    while (copyLen > 0 && z.availOut > 0) {
                        output(z, window[(windowPos - copyDist) & (WINDOW_SIZE - 1)]);
                        copyLen--;
                    }
                    return true;
                }
                if (z.availOut == 0) {
                    return false;
                }
                int symbol = decode(lenCount, lenSymbol);
                if (symbol < 0) {
                    mode = BAD;
                } else if (symbol < 256) {
                    output(z, (byte) symbol);
                } else if (symbol == 256) {
                    endBlock();
                } else {
                    symbol -= 257;
                    if (symbol >= 29) {
                        mode = BAD;
                        return true;
                    }
                    int len = symbol == 28 ? 258 : HuffmanTree.baseLength[symbol] + 3;
                    len += bits(HuffmanTree.lengthExtraBits[symbol]);
                    int distCode = decode(distCount, distSymbol);
                    if (distCode < 0 || distCode >= 30) {
                        mode = BAD;
                        return true;
                    }
                    int dist = HuffmanTree.baseDist[distCode] + 1 + bits(HuffmanTree.distExtraBits[distCode]);
                    if (dist > windowFill) {
                        mode = BAD;
                        return true;
                    }
                    copyLen = len;
                    copyDist = dist;
                }
                return true;
            }
            case CHECK: {
                bitBuf = 0;
                bitCnt = 0;
                long expected = ((long) bits(8) << 24) | (bits(8) << 16) | (bits(8) << 8) | bits(8);
                mode = expected == checksum() ? DONE : BAD;
                return true;
            }
            default:
                return true;
        }
    }

    private void endBlock() {
        if (!lastBlock) {
            mode = BLOCK;
        } else if (nowrap) {
            mode = DONE;
        } else {
            mode = CHECK;
        }
    }

    /** @return the Adler-32 checksum of the output so far */
    private long checksum() {
        return ((adlerS2 % 65521) << 16) | (adlerS1 % 65521);
    }

    /** Write one byte to the output, the window and the checksum. */
    private void output(ZlibStream z, byte b) {
        z.nextOut[z.nextOutIndex++] = b;
        z.availOut--;
        adlerS1 += b & 0xff;
        adlerS2 += adlerS1;
        if (++adlerCount == 5552) {
            adlerS1 %= 65521;
            adlerS2 %= 65521;
            adlerCount = 0;
        }
        window[windowPos] = b;
        windowPos = (windowPos + 1) & (WINDOW_SIZE - 1);
        if (windowFill < WINDOW_SIZE) {
            windowFill++;
        }
    }

    private int bits(int need) {
        int val = bitBuf;
        while (bitCnt < need) {
            if (inPos >= inLen) {
                throw UNDERFLOW;
            }
            val |= (input[inPos++] & 0xff) << bitCnt;
            bitCnt += 8;
        }
        bitBuf = val >>> need;
        bitCnt -= need;
        return val & ((1 << need) - 1);
    }

    private int decode(short[] count, short[] symbol) {
        int code = 0;
        int first = 0;
        int index = 0;
        for (int len = 1; len <= MAX_BITS; len++) {
            code |= bits(1);
            int n = count[len];
            if (code - n < first) {
                return symbol[index + (code - first)];
            }
            index += n;
            first += n;
            first <<= 1;
            code <<= 1;
        }
        return -1;
    }

    /**
     * Make the canonical code for the given code lengths.
     *
     * @return 0 for a complete code, a positive number for an incomplete one, a negative
     *         number for an over-subscribed one
     */
    private static int construct(short[] count, short[] symbol, short[] length, int off, int n) {
        for (int len = 0; len <= MAX_BITS; len++) {
            count[len] = 0;
        }
        for (int s = 0; s < n; s++) {
            count[length[off + s]]++;
        }
        if (count[0] == n) {
            return 0;
        }
        int left = 1;
        for (int len = 1; len <= MAX_BITS; len++) {
            left <<= 1;
            left -= count[len];
            if (left < 0) {
                return left;
            }
        }
        int[] offs = new int[MAX_BITS + 1];
        for (int len = 1; len < MAX_BITS; len++) {
            offs[len + 1] = offs[len] + count[len];
        }
        for (int s = 0; s < n; s++) {
            if (length[off + s] != 0) {
                symbol[offs[length[off + s]]++] = (short) s;
            }
        }
        return left;
    }

    private void fixedTables() {
        int s = 0;
        for (; s < 144; s++) {
            lengths[s] = 8;
        }
        for (; s < 256; s++) {
            lengths[s] = 9;
        }
        for (; s < 280; s++) {
            lengths[s] = 7;
        }
        for (; s < 288; s++) {
            lengths[s] = 8;
        }
        construct(lenCount, lenSymbol, lengths, 0, 288);
        for (s = 0; s < 30; s++) {
            lengths[s] = 5;
        }
        construct(distCount, distSymbol, lengths, 0, 30);
    }

    private boolean dynamicTables() {
        int nlen = bits(5) + 257;
        int ndist = bits(5) + 1;
        int ncode = bits(4) + 4;
        if (nlen > 286 || ndist > 30) {
            return false;
        }
        for (int i = 0; i < 19; i++) {
            lengths[HuffmanTree.bitLengthOrder[i]] = (short) (i < ncode ? bits(3) : 0);
        }
        if (construct(lenCount, lenSymbol, lengths, 0, 19) != 0) {
            return false;
        }
        int index = 0;
        while (index < nlen + ndist) {
            int symbol = decode(lenCount, lenSymbol);
            if (symbol < 0) {
                return false;
            }
            if (symbol < 16) {
                lengths[index++] = (short) symbol;
            } else {
                int len = 0;
                int repeat;
                if (symbol == 16) {
                    if (index == 0) {
                        return false;
                    }
                    len = lengths[index - 1];
                    repeat = 3 + bits(2);
                } else if (symbol == 17) {
                    repeat = 3 + bits(3);
                } else {
                    repeat = 11 + bits(7);
                }
                if (index + repeat > nlen + ndist) {
                    return false;
                }
                while (repeat-- > 0) {
                    lengths[index++] = (short) len;
                }
            }
        }
        if (lengths[256] == 0) {
            return false;
        }
        int err = construct(lenCount, lenSymbol, lengths, 0, nlen);
        if (err < 0 || (err > 0 && nlen - lenCount[0] != 1)) {
            return false;
        }
        err = construct(distCount, distSymbol, lengths, nlen, ndist);
        return !(err < 0 || (err > 0 && ndist - distCount[0] != 1));
    }
}
