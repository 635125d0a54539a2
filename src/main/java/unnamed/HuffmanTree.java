package unnamed;

final class HuffmanTree {
    static final int[] lengthExtraBits = DateUtil.readIntArray(6282, 29, 3);
    static final int[] distExtraBits = DateUtil.readIntArray(495, 30, 4);
    private static int[] bitLengthExtraBits = DateUtil.readIntArray(618, 19, 3);

    static final byte[] bitLengthOrder = DateUtil.readByteArray(2326, 19, 5);
    private static byte[] distanceCodes = DateUtil.readByteArray(3513, 512, 5);
    static final byte[] lengthCodes = DateUtil.readByteArray(4394, 256, 5);
    static final int[] baseLength = DateUtil.readIntArray(256, 29, 8);
    static final int[] baseDist = DateUtil.readIntArray(526, 30, 15);
    short[] treeCodes;
    int maxCode;
    HuffmanTree staticTree;

    static final short[] staticLiteralCodes = DateUtil.readShortArray(1650, 576, 9);
    static final short[] staticDistCodes = DateUtil.readShortArray(3418, 60, 5);

    static HuffmanTree literalTreeDesc = new HuffmanTree(staticLiteralCodes, lengthExtraBits, 257, 286, 15);
    static HuffmanTree distTreeDesc = new HuffmanTree(staticDistCodes, distExtraBits, 0, 30, 15);
    static HuffmanTree bitLengthTreeDesc = new HuffmanTree(null, bitLengthExtraBits, 0, 19, 7);

    private short[] staticCodes;
    private int[] extraBits;
    private int extraBase;
    private int elemCount;
    private int maxLength;

    static int distanceCode(int dist) {
        byte[] LookupTable;
        if (dist < 256) {
            LookupTable = distanceCodes;
            return LookupTable[dist];
        } else {
            LookupTable = distanceCodes;
            return LookupTable[256 + (dist >>> 7)];
        }
    }

    final void buildTree(DeflateState GV) {
        short[] tree = this.treeCodes;
        short[] stree = this.staticTree.staticCodes;
        int elems = this.staticTree.elemCount;
        int n, m;
        int max_code = -1;
        short node;

        GV.heapLen = 0;
        GV.heapMax = 573;

        for (n = 0; n < elems; n++) {
            if (tree[n << 1] != 0) {
                GV.heap[++GV.heapLen] = max_code = n;
                GV.depth[n] = 0;
            } else {
                tree[(n << 1) + 1] = 0;
            }
        }

        while (GV.heapLen < 2) {
            node = (short) (GV.heap[++GV.heapLen] = (max_code < 2 ? ++max_code : 0));
            tree[node << 1] = 1;
            GV.depth[node] = 0;
            GV.optLen--;

            if (stree != null) {
                GV.staticLen -= stree[(node << 1) + 1];
            }
        }

        this.maxCode = max_code;

        for (n = GV.heapLen / 2; n >= 1; n--) {
            GV.pqDownHeap(tree, n);
        }

        node = (short) elems;

        do {
            n = GV.heap[1];
            GV.heap[1] = GV.heap[GV.heapLen--];
            GV.pqDownHeap(tree, 1);
            m = GV.heap[1];

            GV.heap[--GV.heapMax] = n;
            GV.heap[--GV.heapMax] = m;

            tree[node << 1] = (short) (tree[n << 1] + tree[m << 1]);
            GV.depth[node] = (byte) (Math.max(GV.depth[n], GV.depth[m]) + 1);
            tree[(n << 1) + 1] = tree[(m << 1) + 1] = node;

            GV.heap[1] = node++;
            GV.pqDownHeap(tree, 1);
        } while (GV.heapLen >= 2);

        GV.heap[--GV.heapMax] = GV.heap[1];

        DeflateState s = GV;
        HuffmanTree desc = this;
        short[] tree_2 = desc.treeCodes;
        short[] stree_2 = desc.staticTree.staticCodes;
        int[] extra = desc.staticTree.extraBits;
        int base = desc.staticTree.extraBase;
        int maxLength = desc.staticTree.maxLength;
        int h;
        int bits;
        int xbits;
        int overflow = 0;

        for (bits = 0; bits <= 15; bits++) {
            s.blCount[bits] = 0;
        }

        tree_2[(s.heap[s.heapMax] << 1) + 1] = 0;

        for (h = s.heapMax + 1; h < 573; h++) {
            n = s.heap[h];
            bits = tree_2[(tree_2[(n << 1) + 1] << 1) + 1] + 1;
            if (bits > maxLength) {
                bits = maxLength;
                overflow++;
            }
            tree_2[(n << 1) + 1] = (short) bits;

            if (n > desc.maxCode) {
                continue;
            }

            s.blCount[bits]++;

            xbits = 0;
            if (n >= base)
                xbits = extra[n - base];

            int f = tree_2[n << 1];
            s.optLen += f * (bits + xbits);

            if (stree_2 != null) {
                s.staticLen += f * (stree_2[(n << 1) + 1] + xbits);
            }
        }

        if (overflow != 0) {
            do {
                bits = (maxLength - 1);
                while (s.blCount[bits] == 0)
                    bits--;
                s.blCount[bits]--;
                s.blCount[bits + 1] += 2;
                s.blCount[maxLength]--;
                overflow -= 2;
            } while (overflow > 0);

            for (bits = maxLength; bits != 0; bits--) {
                n = s.blCount[bits];
                while (n != 0) {
                    m = s.heap[--h];
                    if (m > desc.maxCode)
                        continue;
                    if (tree_2[(m << 1) + 1] != bits) {
                        s.optLen = (int) (s.optLen + ((long) bits - tree_2[(m << 1) + 1]) * tree_2[m << 1]);
                        tree_2[(m << 1) + 1] = (short) bits;
                    }
                    n--;
                }
            }
        }

        // Generate the codes
        short[] tree_3 = tree;
        int max_code_2 = max_code;
        short[] bl_count = GV.blCount;
        short[] next_code = new short[16];

        int bits_2, n_2;
        int code = 0;
        for (bits_2 = 1; bits_2 <= 15; bits_2++) {
            next_code[bits_2] = (short) (code = (code + bl_count[bits_2 - 1]) << 1);
        }

        for (n_2 = 0; n_2 <= max_code_2; n_2++) {
            int len = tree_3[(n_2 << 1) + 1];
            if (len == 0)
                continue;
            // Now reverse the bits
            int k = 0;
            code = next_code[len]++;
            do {
                k |= code & 1;
                code >>>= 1;
                k <<= 1;
            } while (--len > 0);
            tree_3[n_2 << 1] = (short) (k >>> 1);
        }
    }

    private HuffmanTree(short[] staticCodes, int[] extra, int base, int elems, int maxLength) {
        this.staticCodes = staticCodes;
        this.extraBits = extra;
        this.extraBase = base;
        this.elemCount = elems;
        this.maxLength = maxLength;
    }

    public HuffmanTree() {
    }
}
