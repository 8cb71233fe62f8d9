package Network;

/**
 * <p>Encodes strings into a bit stream using a prefix code tree that is built from
 * {@link #initString}. Characters without a code in the tree are written as an escape
 * code followed by the raw 16 bit character.
 * </p>
 * <p>
 * All output bytes are collected in an internal buffer, grown as needed, and copied into a
 * new array at the end of each call.
 * </p>
 */
public class DefaultEncoder
{
    /**
     * The code tree. Every node is an array of 768 entries:
     * entries 0-255 hold child nodes for characters below 256,
     * entries 256-511 hold child nodes for the low byte of wider characters,
     * entries 512-767 hold the codes (as <code>int[1]</code>) of sequences ending at this node.
     */
    private Object[] tree;
    String initString = Network_2.key;

    private byte[] buffer = new byte[65535];
    private int pendingBits = 0;
    private int outPos = 0;
    private int escapeCode;
    private int paddingCode;
    private long inputChars;
    private long outputBytes;

    /**
	 * Constructor for {@link DefaultEncoder} objects.
     */
    public DefaultEncoder() {
        inputChars = 0;
        outputBytes = 0;
        tree = new Object[256 * 3];
        buildTable(tree, initString);

    }

    /**
     * Pads a partially written last byte until a new byte has been started.
     */
    private void flush() {
        int pos = outPos;
        if (pendingBits != 0) {
            while (pos == outPos) {
                emitCode(paddingCode);
            }
        }
    }

    /**
     * Writes a code to the buffer. The bit length is stored in the top 8 bits,
     * the bits themselves in the lower 24 bits.
     */
    private void emitCode(int code) {
        int length = code >> 24;
        int bitField = code - (length << 24);
        if (outPos + 4 > buffer.length) buffer = java.util.Arrays.copyOf(buffer, buffer.length * 2);
        if ((pendingBits != 0) && (length > 0)) {
            length += pendingBits - 8;
            bitField <<= pendingBits;
            buffer[outPos++] += (byte) bitField;
            bitField >>= 8;
            pendingBits = 0;
        }
        while (length > 0) {
            buffer[outPos++] = (byte) bitField;
            bitField >>= 8;
            length -= 8;
        }
        if (length < 0) {
            outPos--;
            pendingBits = 8 + length;
        }

    }

    /**
     * Reverses the order of the lowest <code>count</code> bits of a value.
     *
     * @param in value whose bits are reversed
     * @param count the number of bits to reverse
     * @return the lowest <code>count</code> bits of <code>in</code> in reverse order
     */
    private int reverseBits(int in, int count) {
        int ans = 0;
        int i = 1;
        int j = 1 << count - 1;
        while (count > 0) {
            if ((in & i) != 0)
                ans += j;
            i <<= 1;
            j >>= 1;
            count -= 1;
        }
        return ans;
    }

    /**
     * Encodes a string.
     *
     * @param in the string to encode
     * @return the bit coded representation of the input string
     */
    public final synchronized byte[] encode(String in) {
        return encode(in, null);

    }

    /**
     * Encodes a string and prepends the given bytes to the result.
     *
     * @param in the string to encode
     * @param initArray bytes placed before the encoded data, may be null
     * @return <code>initArray</code> followed by the bit coded representation of the input string
     */
    public final synchronized byte[] encode(String in, byte[] initArray) {
        pendingBits = 0;
        outPos = 0;
        int inLen = in.length();
        inputChars += inLen;
        int inPos = 0;
        // main encoding loop
        while (inPos < inLen) {
            int[] coding = null;
            int newInPos = inPos + 1;
            Object[] subTree = tree;
            char sc;
            // follow the tree as far as possible, remembering the longest match
            while (inPos < inLen) {
                sc = in.charAt(inPos);
                if (sc < 256) {
                    if (subTree[512 + sc] != null) {
                        coding = (int[]) subTree[sc + 512];
                        newInPos = inPos + 1;
                    }
                    if (subTree[sc] != null) {
                        subTree = (Object[]) subTree[sc];
                        inPos++;
                    } else
                        break;
                } else {
                    if (subTree[256 + (sc & 255)] != null) {
                        subTree = (Object[]) subTree[256 + (sc & 255)];
                        int hc = ((sc >> 8) & 255);
                        if (subTree[hc + 512] != null) {
                            coding = (int[]) subTree[hc + 512];
                            newInPos = inPos + 1;
                        }
                        if (subTree[hc] != null) {
                            subTree = (Object[]) subTree[hc];
                            inPos++;
                        } else
                            break;
                    } else
                        break;
                }
            }
            inPos = newInPos;
            if (coding == null) {
                emitCode(escapeCode);
                emitCode(0x10000000 + in.charAt(inPos - 1));
            } else
                emitCode(coding[0]);
        }
        flush();
        int addLen = 0;
        if (initArray != null) addLen = initArray.length;

        byte[] result = new byte[outPos + addLen];
        if (initArray != null) System.arraycopy(initArray, 0, result, 0, addLen);

        System.arraycopy(buffer, 0, result, addLen, outPos);
        outputBytes = outputBytes + outPos;
        return result;
    }


    /**
     * Builds the code tree from its string representation.
     * Each entry starts with a character holding the entry length and the code length
     * (or 255 followed by two characters forming that value), followed by the entry text.
     * The entry consisting of three backslashes defines the escape code.
     *
     * @param treeNode the root node of the tree
     * @param init the string representation of the table
     */
    private void buildTable(Object[] treeNode, String init) {
        int inPos = 0;
        int inLen = init.length();
        int prefixLen = 1;
        int prefixCount = -33;
        while (inPos < inLen) {
            int[] coding = new int[1];
            int c = init.charAt(inPos);
            if (c == 255) {
                inPos += 2;
                c = init.charAt(inPos - 1) * 256 + init.charAt(inPos);
            }
            inPos++;
            int n = c / 21 + 1;
            int m = c % 21;
            if ((prefixLen & 1) == 0) {
                prefixLen++;
                while (prefixCount < m) {
                    prefixLen <<= 1;
                    prefixCount++;
                }
            } else {
                while ((prefixLen & 1) == 1) {
                    prefixLen >>= 1;
                    prefixCount--;
                }
                prefixLen++;
                while (prefixCount < m) {
                    prefixCount++;
                    prefixLen <<= 1;
                }
            }
            coding[0] = reverseBits(prefixLen, m) + (m << 24);
            String element = init.substring(inPos, inPos + n);
            inPos += n;
            if (paddingCode == 0 && m > 8) paddingCode = reverseBits(prefixLen >> m - 8, 8) + 0x08000000;
            if ((n == 3) && (element.equals("\\\\\\"))) {
                escapeCode = coding[0];
            } else
                this.addEntry(element, coding);
        }
    }

    private void addEntry(String in, Object serie) {
        insertEntry(tree, in, 0, serie);
    }

    /**
     * Inserts a code into the tree. <code>pos</code> counts half characters, so that
     * characters of 256 and above take two tree levels (low byte, then high byte).
     */
    private void insertEntry(Object[] tree, String in, int pos, Object serie) {
        int c, p;

        c = in.charAt(pos / 2);
        if (c < 256) {
            if ((pos / 2 + 1 >= in.length())) {
                if (tree[c + 512] == null)
                    tree[512 + c] = serie;
                else
                    throw new RuntimeException("ERROR while constructing tree " + in);
            } else {
                Object[] h = (Object[]) tree[c];
                if (h == null) {
                    h = new Object[256 * 3];
                    tree[c] = h;
                }
                insertEntry(h, in, pos + 2, serie);

            }
        } else {
            if ((pos & 1) == 0) {
                p = c & 255;
                Object[] h = (Object[]) tree[256 + p];
                if (h == null) {
                    h = new Object[256 * 3];
                    tree[256 + p] = h;
                }
                this.insertEntry(h, in, pos + 1, serie);
            } else {
                int hc = (c >> 8);
                if (((pos - 1) / 2 + 1 >= in.length())) {
                    if (tree[512 + (hc & 255)] == null) tree[512 + (hc & 255)] = serie;
                    else throw new RuntimeException("ERROR while constructing tree (SpecialChar)" + in);
                } else {
                    Object[] h = (Object[]) tree[hc & 255];
                    if (h == null) {
                        h = new Object[256 * 3];
                        tree[hc & 255] = h;
                    }
                    insertEntry(h, in, pos + 1, serie);
                }
            }
        }

    }

}
