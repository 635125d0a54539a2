package unnamed;

/**
 * The compressor of a zlib stream (deflate, RFC 1951): the sliding window, the string
 * matcher and the block writer. HuffmanTree builds the trees for it.
 */
final class DeflateState {

    private static final int STORED = 0;
    private static final int FAST = 1;
    private static final int SLOW = 2;

    /** good length, max lazy, nice length, max chain, function; by level 0..9 */
    private static final int[][] CONFIG = {
            {0, 0, 0, 0, STORED},
            {4, 4, 8, 4, FAST},
            {4, 5, 16, 8, FAST},
            {4, 6, 32, 32, FAST},
            {4, 4, 16, 16, SLOW},
            {8, 16, 32, 32, SLOW},
            {8, 16, 128, 128, SLOW},
            {8, 32, 128, 256, SLOW},
            {32, 128, 258, 1024, SLOW},
            {32, 258, 258, 4096, SLOW}};

    private static final int NEED_MORE = 0;
    private static final int BLOCK_DONE = 1;
    private static final int FINISH_STARTED = 2;
    private static final int FINISH_DONE = 3;

    private static final int PRESET_DICT = 0x20;
    private static final int Z_FILTERED = 1;
    private static final int Z_HUFFMAN_ONLY = 2;
    private static final int Z_DEFAULT_STRATEGY = 0;
    private static final int Z_PARTIAL_FLUSH = 1;
    private static final int Z_FULL_FLUSH = 3;
    private static final int Z_DEFAULT_COMPRESSION = -1;

    private static final int INIT_STATE = 42;
    private static final int BUSY_STATE = 113;
    private static final int FINISH_STATE = 666;

    private static final int Z_DEFLATED = 8;
    private static final int MAX_MEM_LEVEL = 9;
    private static final int DEF_MEM_LEVEL = 8;

    private static final int STORED_BLOCK = 0;
    private static final int STATIC_TREES = 1;
    private static final int DYN_TREES = 2;

    private static final int Z_BINARY = 0;
    private static final int Z_ASCII = 1;
    private static final int Z_UNKNOWN = 2;

    private static final int BUF_SIZE = 16;
    private static final int REP_3_6 = 16;
    private static final int REPZ_3_10 = 17;
    private static final int REPZ_11_138 = 18;

    private static final int MIN_MATCH = 3;
    private static final int MAX_MATCH = 258;
    private static final int MIN_LOOKAHEAD = MAX_MATCH + MIN_MATCH + 1;

    private static final int MAX_BITS = 15;
    private static final int D_CODES = 30;
    private static final int BL_CODES = 19;
    private static final int LITERALS = 256;
    private static final int L_CODES = LITERALS + 1 + 29;
    private static final int HEAP_SIZE = 2 * L_CODES + 1;
    private static final int END_BLOCK = 256;

    private ZlibStream strm;
    private int status;

    byte[] pendingBuf;
    private int pendingBufSize;
    int pendingOut;
    int pending;

    /** Non-zero for a raw deflate stream without the zlib header and checksum. */
    int noheader;

    private byte dataType;
    private int lastFlush;

    private int wSize;
    private int wBits;
    private int wMask;
    private byte[] window;
    private int windowSize;
    private short[] prev;
    private short[] head;

    private int insH;
    private int hashSize;
    private int hashBits;
    private int hashMask;
    private int hashShift;

    private int blockStart;
    private int matchLength;
    private int prevMatch;
    private int matchAvailable;
    private int strstart;
    private int matchStart;
    private int lookahead;
    private int prevLength;
    private int maxChainLength;
    private int maxLazyMatch;
    private int level;
    private int strategy;
    private int goodMatch;
    private int niceMatch;

    private short[] dynLtree;
    private short[] dynDtree;
    private short[] blTree;

    private HuffmanTree lDesc = new HuffmanTree();
    private HuffmanTree dDesc = new HuffmanTree();
    private HuffmanTree blDesc = new HuffmanTree();

    /** Number of codes at each bit length, for HuffmanTree. */
    short[] blCount = new short[MAX_BITS + 1];

    /** The heap used by HuffmanTree to build the trees. */
    int[] heap = new int[HEAP_SIZE];
    int heapLen;
    int heapMax;

    /** Depth of each subtree, used as tie breaker. */
    byte[] depth = new byte[HEAP_SIZE];

    private int lBuf;
    private int litBufsize;
    private int lastLit;
    private int dBuf;

    /** Bit length of the current block with optimal trees. */
    int optLen;

    /** Bit length of the current block with static trees. */
    int staticLen;

    private int matches;
    private int lastEobLen;
    private int biBuf;
    private int biValid;

    DeflateState() {
        dynLtree = new short[HEAP_SIZE * 2];
        dynDtree = new short[(2 * D_CODES + 1) * 2];
        blTree = new short[(2 * BL_CODES + 1) * 2];
    }

    /**
     * Start a stream.
     *
     * @param strm  the stream
     * @param level 0 (store) to 9 (best), or -1 for the default
     * @param bits  window bits 9..15; negative for a raw stream without zlib header
     * @return ZlibStream.Z_OK or Z_STREAM_ERROR
     */
    final int deflateInit(ZlibStream strm, int level, int bits) {
        return deflateInit2(strm, level, Z_DEFLATED, bits, DEF_MEM_LEVEL, Z_DEFAULT_STRATEGY);
    }

    private int deflateInit2(ZlibStream strm, int level, int method, int windowBits, int memLevel, int strategy) {
        int noheader = 0;
        if (level == Z_DEFAULT_COMPRESSION) {
            level = 6;
        }
        if (windowBits < 0) {
            noheader = 1;
            windowBits = -windowBits;
        }
        if (memLevel < 1 || memLevel > MAX_MEM_LEVEL || method != Z_DEFLATED || windowBits < 9 || windowBits > 15
                || level < 0 || level > 9 || strategy < 0 || strategy > Z_HUFFMAN_ONLY) {
            return ZlibStream.Z_STREAM_ERROR;
        }
        strm.deflateState = this;
        this.noheader = noheader;
        wBits = windowBits;
        wSize = 1 << wBits;
        wMask = wSize - 1;
        hashBits = memLevel + 7;
        hashSize = 1 << hashBits;
        hashMask = hashSize - 1;
        hashShift = (hashBits + MIN_MATCH - 1) / MIN_MATCH;
        window = new byte[wSize * 2];
        prev = new short[wSize];
        head = new short[hashSize];
        litBufsize = 1 << (memLevel + 6);
        pendingBuf = new byte[litBufsize * 4];
        pendingBufSize = litBufsize * 4;
        dBuf = litBufsize;
        lBuf = 3 * litBufsize;
        this.level = level;
        this.strategy = strategy;
        return deflateReset(strm);
    }

    private int deflateReset(ZlibStream strm) {
        strm.totalIn = 0;
        strm.totalOut = 0;
        dataType = Z_UNKNOWN;
        pending = 0;
        pendingOut = 0;
        if (noheader < 0) {
            noheader = 0;
        }
        status = (noheader != 0) ? BUSY_STATE : INIT_STATE;
        strm.adler = ZlibStream.adler32(0, null, 0, 0);
        lastFlush = ZlibStream.Z_NO_FLUSH;
        trInit();
        lmInit();
        return ZlibStream.Z_OK;
    }

    /**
     * Release the buffers of the stream.
     *
     * @return ZlibStream.Z_OK, or an error code if the stream was not finished
     */
    final int deflateEnd() {
        if (status != INIT_STATE && status != BUSY_STATE && status != FINISH_STATE) {
            return ZlibStream.Z_STREAM_ERROR;
        }
        pendingBuf = null;
        head = null;
        prev = null;
        window = null;
        return status == BUSY_STATE ? ZlibStream.Z_DATA_ERROR : ZlibStream.Z_OK;
    }

    private void lmInit() {
        windowSize = 2 * wSize;
        for (int i = 0; i < hashSize; i++) {
            head[i] = 0;
        }
        maxLazyMatch = CONFIG[level][1];
        goodMatch = CONFIG[level][0];
        niceMatch = CONFIG[level][2];
        maxChainLength = CONFIG[level][3];
        strstart = 0;
        blockStart = 0;
        lookahead = 0;
        matchLength = prevLength = MIN_MATCH - 1;
        matchAvailable = 0;
        insH = 0;
    }

    private void trInit() {
        lDesc.treeCodes = dynLtree;
        lDesc.staticTree = HuffmanTree.literalTreeDesc;
        dDesc.treeCodes = dynDtree;
        dDesc.staticTree = HuffmanTree.distTreeDesc;
        blDesc.treeCodes = blTree;
        blDesc.staticTree = HuffmanTree.bitLengthTreeDesc;
        biBuf = 0;
        biValid = 0;
        lastEobLen = 8;
        initBlock();
    }

    private void initBlock() {
        for (int i = 0; i < L_CODES; i++) {
            dynLtree[i * 2] = 0;
        }
        for (int i = 0; i < D_CODES; i++) {
            dynDtree[i * 2] = 0;
        }
        for (int i = 0; i < BL_CODES; i++) {
            blTree[i * 2] = 0;
        }
        dynLtree[END_BLOCK * 2] = 1;
        optLen = staticLen = 0;
        lastLit = matches = 0;
    }

    /**
     * Restore the heap property by moving down the tree, starting at node k.
     */
    final void pqDownHeap(short[] tree, int k) {
        int v = heap[k];
        int j = k << 1;
        while (j <= heapLen) {
            if (j < heapLen && smaller(tree, heap[j + 1], heap[j])) {
                j++;
            }
            if (smaller(tree, v, heap[j])) {
                break;
            }
            heap[k] = heap[j];
            k = j;
            j <<= 1;
        }
        heap[k] = v;
    }

    private boolean smaller(short[] tree, int n, int m) {
        short tn2 = tree[n * 2];
        short tm2 = tree[m * 2];
        return tn2 < tm2 || (tn2 == tm2 && depth[n] <= depth[m]);
    }

    private void scanTree(short[] tree, int maxCode) {
        int prevlen = -1;
        int curlen;
        int nextlen = tree[1];
        int count = 0;
        int maxCount = 7;
        int minCount = 4;
        if (nextlen == 0) {
            maxCount = 138;
            minCount = 3;
        }
        tree[(maxCode + 1) * 2 + 1] = (short) 0xffff;
        for (int n = 0; n <= maxCode; n++) {
            curlen = nextlen;
            nextlen = tree[(n + 1) * 2 + 1];
            if (++count < maxCount && curlen == nextlen) {
                continue;
            } else if (count < minCount) {
                blTree[curlen * 2] += count;
            } else if (curlen != 0) {
                if (curlen != prevlen) {
                    blTree[curlen * 2]++;
                }
                blTree[REP_3_6 * 2]++;
            } else if (count <= 10) {
                blTree[REPZ_3_10 * 2]++;
            } else {
                blTree[REPZ_11_138 * 2]++;
            }
            count = 0;
            prevlen = curlen;
            if (nextlen == 0) {
                maxCount = 138;
                minCount = 3;
            } else if (curlen == nextlen) {
                maxCount = 6;
                minCount = 3;
            } else {
                maxCount = 7;
                minCount = 4;
            }
        }
    }

    private int buildBlTree() {
        scanTree(dynLtree, lDesc.maxCode);
        scanTree(dynDtree, dDesc.maxCode);
        blDesc.buildTree(this);
        int maxBlindex;
        for (maxBlindex = BL_CODES - 1; maxBlindex >= 3; maxBlindex--) {
            if (blTree[HuffmanTree.bitLengthOrder[maxBlindex] * 2 + 1] != 0) {
                break;
            }
        }
        optLen += 3 * (maxBlindex + 1) + 5 + 5 + 4;
        return maxBlindex;
    }

    private void sendAllTrees(int lcodes, int dcodes, int blcodes) {
        sendBits(lcodes - 257, 5);
        sendBits(dcodes - 1, 5);
        sendBits(blcodes - 4, 4);
        for (int rank = 0; rank < blcodes; rank++) {
            sendBits(blTree[HuffmanTree.bitLengthOrder[rank] * 2 + 1], 3);
        }
        sendTree(dynLtree, lcodes - 1);
        sendTree(dynDtree, dcodes - 1);
    }

    private void sendTree(short[] tree, int maxCode) {
        int prevlen = -1;
        int curlen;
        int nextlen = tree[1];
        int count = 0;
        int maxCount = 7;
        int minCount = 4;
        if (nextlen == 0) {
            maxCount = 138;
            minCount = 3;
        }
        for (int n = 0; n <= maxCode; n++) {
            curlen = nextlen;
            nextlen = tree[(n + 1) * 2 + 1];
            if (++count < maxCount && curlen == nextlen) {
                continue;
            } else if (count < minCount) {
                do {
                    sendCode(curlen, blTree);
                } while (--count != 0);
            } else if (curlen != 0) {
                if (curlen != prevlen) {
                    sendCode(curlen, blTree);
                    count--;
                }
                sendCode(REP_3_6, blTree);
                sendBits(count - 3, 2);
            } else if (count <= 10) {
                sendCode(REPZ_3_10, blTree);
                sendBits(count - 3, 3);
            } else {
                sendCode(REPZ_11_138, blTree);
                sendBits(count - 11, 7);
            }
            count = 0;
            prevlen = curlen;
            if (nextlen == 0) {
                maxCount = 138;
                minCount = 3;
            } else if (curlen == nextlen) {
                maxCount = 6;
                minCount = 3;
            } else {
                maxCount = 7;
                minCount = 4;
            }
        }
    }

    private void putBytes(byte[] p, int start, int len) {
        System.arraycopy(p, start, pendingBuf, pending, len);
        pending += len;
    }

    private void putByte(int c) {
        pendingBuf[pending++] = (byte) c;
    }

    private void putShort(int w) {
        putByte(w);
        putByte(w >>> 8);
    }

    private void putShortMSB(int b) {
        putByte(b >> 8);
        putByte(b);
    }

    private void sendCode(int c, short[] tree) {
        sendBits(tree[c * 2] & 0xffff, tree[c * 2 + 1] & 0xffff);
    }

    private void sendBits(int value, int length) {
        if (biValid > BUF_SIZE - length) {
            biBuf |= (value << biValid) & 0xffff;
            putShort(biBuf);
            biBuf = (value >>> (BUF_SIZE - biValid)) & 0xffff;
            biValid += length - BUF_SIZE;
        } else {
            biBuf |= (value << biValid) & 0xffff;
            biValid += length;
        }
    }

    private void trAlign() {
        sendBits(STATIC_TREES << 1, 3);
        sendCode(END_BLOCK, HuffmanTree.staticLiteralCodes);
        biFlush();
        if (1 + lastEobLen + 10 - biValid < 9) {
            sendBits(STATIC_TREES << 1, 3);
            sendCode(END_BLOCK, HuffmanTree.staticLiteralCodes);
            biFlush();
        }
        lastEobLen = 7;
    }

    /**
     * Record a literal (dist 0) or a match.
     *
     * @return true if the current block must be flushed
     */
    private boolean trTally(int dist, int lc) {
        pendingBuf[dBuf + lastLit * 2] = (byte) (dist >>> 8);
        pendingBuf[dBuf + lastLit * 2 + 1] = (byte) dist;
        pendingBuf[lBuf + lastLit] = (byte) lc;
        lastLit++;
        if (dist == 0) {
            dynLtree[lc * 2]++;
        } else {
            matches++;
            dist--;
            dynLtree[(HuffmanTree.lengthCodes[lc] + LITERALS + 1) * 2]++;
            dynDtree[HuffmanTree.distanceCode(dist) * 2]++;
        }
        if ((lastLit & 0x1fff) == 0 && level > 2) {
            int outLength = lastLit * 8;
            int inLength = strstart - blockStart;
            for (int dcode = 0; dcode < D_CODES; dcode++) {
                outLength += dynDtree[dcode * 2] * (5 + HuffmanTree.distExtraBits[dcode]);
            }
            outLength >>>= 3;
            if (matches < lastLit / 2 && outLength < inLength / 2) {
                return true;
            }
        }
        return lastLit == litBufsize - 1;
    }

    private void compressBlock(short[] ltree, short[] dtree) {
        int lx = 0;
        if (lastLit != 0) {
            do {
                int dist = ((pendingBuf[dBuf + lx * 2] << 8) & 0xff00) | (pendingBuf[dBuf + lx * 2 + 1] & 0xff);
                int lc = pendingBuf[lBuf + lx] & 0xff;
                lx++;
                if (dist == 0) {
                    sendCode(lc, ltree);
                } else {
                    int code = HuffmanTree.lengthCodes[lc];
                    sendCode(code + LITERALS + 1, ltree);
                    int extra = HuffmanTree.lengthExtraBits[code];
                    if (extra != 0) {
                        lc -= HuffmanTree.baseLength[code];
                        sendBits(lc, extra);
                    }
                    dist--;
                    code = HuffmanTree.distanceCode(dist);
                    sendCode(code, dtree);
                    extra = HuffmanTree.distExtraBits[code];
                    if (extra != 0) {
                        dist -= HuffmanTree.baseDist[code];
                        sendBits(dist, extra);
                    }
                }
            } while (lx < lastLit);
        }
        sendCode(END_BLOCK, ltree);
        lastEobLen = ltree[END_BLOCK * 2 + 1];
    }

    private void setDataType() {
        int n = 0;
        int asciiFreq = 0;
        int binFreq = 0;
        while (n < 7) {
            binFreq += dynLtree[n * 2];
            n++;
        }
        while (n < 128) {
            asciiFreq += dynLtree[n * 2];
            n++;
        }
        while (n < LITERALS) {
            binFreq += dynLtree[n * 2];
            n++;
        }
        dataType = (byte) (binFreq > (asciiFreq >>> 2) ? Z_BINARY : Z_ASCII);
    }

    private void biFlush() {
        if (biValid == 16) {
            putShort(biBuf);
            biBuf = 0;
            biValid = 0;
        } else if (biValid >= 8) {
            putByte(biBuf);
            biBuf >>>= 8;
            biValid -= 8;
        }
    }

    private void biWindup() {
        if (biValid > 8) {
            putShort(biBuf);
        } else if (biValid > 0) {
            putByte(biBuf);
        }
        biBuf = 0;
        biValid = 0;
    }

    private void copyBlock(int buf, int len, boolean header) {
        biWindup();
        lastEobLen = 8;
        if (header) {
            putShort(len);
            putShort(~len);
        }
        putBytes(window, buf, len);
    }

    private void flushBlockOnly(boolean eof) {
        trFlushBlock(blockStart >= 0 ? blockStart : -1, strstart - blockStart, eof);
        blockStart = strstart;
        strm.flushPending();
    }

    private int deflateStored(int flush) {
        int maxBlockSize = 0xffff;
        if (maxBlockSize > pendingBufSize - 5) {
            maxBlockSize = pendingBufSize - 5;
        }
        while (true) {
            if (lookahead <= 1) {
                fillWindow();
                if (lookahead == 0 && flush == ZlibStream.Z_NO_FLUSH) {
                    return NEED_MORE;
                }
                if (lookahead == 0) {
                    break;
                }
            }
            strstart += lookahead;
            lookahead = 0;
            int maxStart = blockStart + maxBlockSize;
            if (strstart == 0 || strstart >= maxStart) {
                lookahead = strstart - maxStart;
                strstart = maxStart;
                flushBlockOnly(false);
                if (strm.availOut == 0) {
                    return NEED_MORE;
                }
            }
            if (strstart - blockStart >= wSize - MIN_LOOKAHEAD) {
                flushBlockOnly(false);
                if (strm.availOut == 0) {
                    return NEED_MORE;
                }
            }
        }
        flushBlockOnly(flush == ZlibStream.Z_FINISH);
        if (strm.availOut == 0) {
            return (flush == ZlibStream.Z_FINISH) ? FINISH_STARTED : NEED_MORE;
        }
        return flush == ZlibStream.Z_FINISH ? FINISH_DONE : BLOCK_DONE;
    }

    private void trStoredBlock(int buf, int storedLen, boolean eof) {
        sendBits((STORED_BLOCK << 1) + (eof ? 1 : 0), 3);
        copyBlock(buf, storedLen, true);
    }

    private void trFlushBlock(int buf, int storedLen, boolean eof) {
        int optLenb;
        int staticLenb;
        int maxBlindex = 0;
        if (level > 0) {
            if (dataType == Z_UNKNOWN) {
                setDataType();
            }
            lDesc.buildTree(this);
            dDesc.buildTree(this);
            maxBlindex = buildBlTree();
            optLenb = (optLen + 3 + 7) >>> 3;
            staticLenb = (staticLen + 3 + 7) >>> 3;
            if (staticLenb <= optLenb) {
                optLenb = staticLenb;
            }
        } else {
            optLenb = staticLenb = storedLen + 5;
        }
        if (storedLen + 4 <= optLenb && buf != -1) {
            trStoredBlock(buf, storedLen, eof);
        } else if (staticLenb == optLenb) {
            sendBits((STATIC_TREES << 1) + (eof ? 1 : 0), 3);
            compressBlock(HuffmanTree.staticLiteralCodes, HuffmanTree.staticDistCodes);
        } else {
            sendBits((DYN_TREES << 1) + (eof ? 1 : 0), 3);
            sendAllTrees(lDesc.maxCode + 1, dDesc.maxCode + 1, maxBlindex + 1);
            compressBlock(dynLtree, dynDtree);
        }
        initBlock();
        if (eof) {
            biWindup();
        }
    }

    private void fillWindow() {
        int n;
        int m;
        int p;
        int more;
        do {
            more = windowSize - lookahead - strstart;
            if (more == 0 && strstart == 0 && lookahead == 0) {
                more = wSize;
            } else if (more == -1) {
                more--;
            } else if (strstart >= wSize + wSize - MIN_LOOKAHEAD) {
                System.arraycopy(window, wSize, window, 0, wSize);
                matchStart -= wSize;
                strstart -= wSize;
                blockStart -= wSize;
                n = hashSize;
                p = n;
                do {
                    m = head[--p] & 0xffff;
                    head[p] = (m >= wSize ? (short) (m - wSize) : 0);
                } while (--n != 0);
                n = wSize;
                p = n;
                do {
                    m = prev[--p] & 0xffff;
                    prev[p] = (m >= wSize ? (short) (m - wSize) : 0);
                } while (--n != 0);
                more += wSize;
            }
            if (strm.availIn == 0) {
                return;
            }
            n = strm.readBuf(window, strstart + lookahead, more);
            lookahead += n;
            if (lookahead >= MIN_MATCH) {
                insH = window[strstart] & 0xff;
                insH = ((insH << hashShift) ^ (window[strstart + 1] & 0xff)) & hashMask;
            }
        } while (lookahead < MIN_LOOKAHEAD && strm.availIn != 0);
    }

    /** Insert the string at strstart into the hash table; return the previous head of its chain. */
    private int insertString() {
        insH = ((insH << hashShift) ^ (window[strstart + (MIN_MATCH - 1)] & 0xff)) & hashMask;
        int hashHead = head[insH] & 0xffff;
        prev[strstart & wMask] = head[insH];
        head[insH] = (short) strstart;
        return hashHead;
    }

    private int deflateFast(int flush) {
        int hashHead = 0;
        boolean bflush;
        while (true) {
            if (lookahead < MIN_LOOKAHEAD) {
                fillWindow();
                if (lookahead < MIN_LOOKAHEAD && flush == ZlibStream.Z_NO_FLUSH) {
                    return NEED_MORE;
                }
                if (lookahead == 0) {
                    break;
                }
            }
            if (lookahead >= MIN_MATCH) {
                hashHead = insertString();
            }
            if (hashHead != 0 && ((strstart - hashHead) & 0xffff) <= wSize - MIN_LOOKAHEAD) {
                if (strategy != Z_HUFFMAN_ONLY) {
                    matchLength = longestMatch(hashHead);
                }
            }
            if (matchLength >= MIN_MATCH) {
                bflush = trTally(strstart - matchStart, matchLength - MIN_MATCH);
                lookahead -= matchLength;
                if (matchLength <= maxLazyMatch && lookahead >= MIN_MATCH) {
                    matchLength--;
                    do {
                        strstart++;
                        hashHead = insertString();
                    } while (--matchLength != 0);
                    strstart++;
                } else {
                    strstart += matchLength;
                    matchLength = 0;
                    insH = window[strstart] & 0xff;
                    insH = ((insH << hashShift) ^ (window[strstart + 1] & 0xff)) & hashMask;
                }
            } else {
                bflush = trTally(0, window[strstart] & 0xff);
                lookahead--;
                strstart++;
            }
            if (bflush) {
                flushBlockOnly(false);
                if (strm.availOut == 0) {
                    return NEED_MORE;
                }
            }
        }
        flushBlockOnly(flush == ZlibStream.Z_FINISH);
        if (strm.availOut == 0) {
            return flush == ZlibStream.Z_FINISH ? FINISH_STARTED : NEED_MORE;
        }
        return flush == ZlibStream.Z_FINISH ? FINISH_DONE : BLOCK_DONE;
    }

    private int deflateSlow(int flush) {
        int hashHead = 0;
        boolean bflush;
        while (true) {
            if (lookahead < MIN_LOOKAHEAD) {
                fillWindow();
                if (lookahead < MIN_LOOKAHEAD && flush == ZlibStream.Z_NO_FLUSH) {
                    return NEED_MORE;
                }
                if (lookahead == 0) {
                    break;
                }
            }
            if (lookahead >= MIN_MATCH) {
                hashHead = insertString();
            }
            prevLength = matchLength;
            prevMatch = matchStart;
            matchLength = MIN_MATCH - 1;
            if (hashHead != 0 && prevLength < maxLazyMatch && ((strstart - hashHead) & 0xffff) <= wSize - MIN_LOOKAHEAD) {
                if (strategy != Z_HUFFMAN_ONLY) {
                    matchLength = longestMatch(hashHead);
                }
                if (matchLength <= 5 && (strategy == Z_FILTERED || (matchLength == MIN_MATCH && strstart - matchStart > 4096))) {
                    matchLength = MIN_MATCH - 1;
                }
            }
            if (prevLength >= MIN_MATCH && matchLength <= prevLength) {
                int maxInsert = strstart + lookahead - MIN_MATCH;
                bflush = trTally(strstart - 1 - prevMatch, prevLength - MIN_MATCH);
                lookahead -= prevLength - 1;
                prevLength -= 2;
                do {
                    if (++strstart <= maxInsert) {
                        hashHead = insertString();
                    }
                } while (--prevLength != 0);
                matchAvailable = 0;
                matchLength = MIN_MATCH - 1;
                strstart++;
                if (bflush) {
                    flushBlockOnly(false);
                    if (strm.availOut == 0) {
                        return NEED_MORE;
                    }
                }
            } else if (matchAvailable != 0) {
                bflush = trTally(0, window[strstart - 1] & 0xff);
                if (bflush) {
                    flushBlockOnly(false);
                }
                strstart++;
                lookahead--;
                if (strm.availOut == 0) {
                    return NEED_MORE;
                }
            } else {
                matchAvailable = 1;
                strstart++;
                lookahead--;
            }
        }
        if (matchAvailable != 0) {
            trTally(0, window[strstart - 1] & 0xff);
            matchAvailable = 0;
        }
        flushBlockOnly(flush == ZlibStream.Z_FINISH);
        if (strm.availOut == 0) {
            return flush == ZlibStream.Z_FINISH ? FINISH_STARTED : NEED_MORE;
        }
        return flush == ZlibStream.Z_FINISH ? FINISH_DONE : BLOCK_DONE;
    }

    private int longestMatch(int curMatch) {
        int chainLength = maxChainLength;
        int scan = strstart;
        int match;
        int len;
        int bestLen = prevLength;
        int limit = strstart > (wSize - MIN_LOOKAHEAD) ? strstart - (wSize - MIN_LOOKAHEAD) : 0;
        int nice = niceMatch;
        int strend = strstart + MAX_MATCH;
        byte scanEnd1 = window[scan + bestLen - 1];
        byte scanEnd = window[scan + bestLen];
        if (prevLength >= goodMatch) {
            chainLength >>= 2;
        }
        if (nice > lookahead) {
            nice = lookahead;
        }
        do {
            match = curMatch;
            if (window[match + bestLen] != scanEnd || window[match + bestLen - 1] != scanEnd1
                    || window[match] != window[scan] || window[++match] != window[scan + 1]) {
                continue;
            }
            scan += 2;
            match++;
            while (window[++scan] == window[++match] && scan < strend) {
                // compare until the strings differ or the maximum length is reached
            }
            len = MAX_MATCH - (strend - scan);
            scan = strend - MAX_MATCH;
            if (len > bestLen) {
                matchStart = curMatch;
                bestLen = len;
                if (len >= nice) {
                    break;
                }
                scanEnd1 = window[scan + bestLen - 1];
                scanEnd = window[scan + bestLen];
            }
        } while ((curMatch = (prev[curMatch & wMask] & 0xffff)) > limit && --chainLength != 0);
        if (bestLen <= lookahead) {
            return bestLen;
        }
        return lookahead;
    }

    /**
     * Compress for the stream.
     *
     * @param strm  the stream whose buffers are used
     * @param flush ZlibStream.Z_NO_FLUSH, Z_FINISH or a flush mode
     * @return ZlibStream.Z_OK, Z_STREAM_END when the stream is finished, or an error code
     */
    final int deflate(ZlibStream strm, int flush) {
        if (flush > ZlibStream.Z_FINISH || flush < 0) {
            return ZlibStream.Z_STREAM_ERROR;
        }
        if (strm.nextOut == null || (strm.nextIn == null && strm.availIn != 0)
                || (status == FINISH_STATE && flush != ZlibStream.Z_FINISH)) {
            return ZlibStream.Z_STREAM_ERROR;
        }
        if (strm.availOut == 0) {
            return ZlibStream.Z_BUF_ERROR;
        }
        this.strm = strm;
        int oldFlush = lastFlush;
        lastFlush = flush;

        if (status == INIT_STATE) {
            int header = (Z_DEFLATED + ((wBits - 8) << 4)) << 8;
            int levelFlags = ((level - 1) & 0xff) >> 1;
            if (levelFlags > 3) {
                levelFlags = 3;
            }
            header |= (levelFlags << 6);
            if (strstart != 0) {
                header |= PRESET_DICT;
            }
            header += 31 - (header % 31);
            status = BUSY_STATE;
            putShortMSB(header);
            if (strstart != 0) {
                putShortMSB((int) (strm.adler >>> 16));
                putShortMSB((int) (strm.adler & 0xffff));
            }
            strm.adler = ZlibStream.adler32(0, null, 0, 0);
        }

        if (pending != 0) {
            strm.flushPending();
            if (strm.availOut == 0) {
                lastFlush = -1;
                return ZlibStream.Z_OK;
            }
        } else if (strm.availIn == 0 && flush <= oldFlush && flush != ZlibStream.Z_FINISH) {
            return ZlibStream.Z_BUF_ERROR;
        }

        if (status == FINISH_STATE && strm.availIn != 0) {
            return ZlibStream.Z_BUF_ERROR;
        }

        if (strm.availIn != 0 || lookahead != 0 || (flush != ZlibStream.Z_NO_FLUSH && status != FINISH_STATE)) {
            int bstate;
            switch (CONFIG[level][4]) {
                case STORED:
                    bstate = deflateStored(flush);
                    break;
                case FAST:
                    bstate = deflateFast(flush);
                    break;
                default:
                    bstate = deflateSlow(flush);
                    break;
            }
            if (bstate == FINISH_STARTED || bstate == FINISH_DONE) {
                status = FINISH_STATE;
            }
            if (bstate == NEED_MORE || bstate == FINISH_STARTED) {
                if (strm.availOut == 0) {
                    lastFlush = -1;
                }
                return ZlibStream.Z_OK;
            }
            if (bstate == BLOCK_DONE) {
                if (flush == Z_PARTIAL_FLUSH) {
                    trAlign();
                } else {
                    trStoredBlock(0, 0, false);
                    if (flush == Z_FULL_FLUSH) {
                        for (int i = 0; i < hashSize; i++) {
                            head[i] = 0;
                        }
                    }
                }
                strm.flushPending();
                if (strm.availOut == 0) {
                    lastFlush = -1;
                    return ZlibStream.Z_OK;
                }
            }
        }

        if (flush != ZlibStream.Z_FINISH) {
            return ZlibStream.Z_OK;
        }
        if (noheader != 0) {
            return ZlibStream.Z_STREAM_END;
        }
        putShortMSB((int) (strm.adler >>> 16));
        putShortMSB((int) (strm.adler & 0xffff));
        strm.flushPending();
        noheader = -1;
        return pending != 0 ? ZlibStream.Z_OK : ZlibStream.Z_STREAM_END;
    }
}
