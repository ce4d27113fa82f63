/*
 * Reads one record from a byte array in one of two layouts, chosen by the Android SDK level and a
 * flag. In the first layout a fixed-size block is parsed as a zero-terminated printable name. In
 * the second, sdkBucket gives a number of bytes to skip, and the block after them is wrapped in a
 * ChunkReader. The constructor sets exactly one of name and payload and leaves the other null;
 * name can also be null when readString rejects the block.
 */
package app.util;

import android.os.Build;

import java.io.IOException;

public class BinaryStringReader {

    public static final int CODE_388 = 388;
    public static final int CODE_432 = 432;
    public static final int CODE_456 = 456;
    public static final int CODE_372 = 372;
    public static final int CODE_128 = 128;
    public static final int CODE_416 = 416;
    public static final int CODE_416_B = 416;
    public static final int CODE_380 = 380;
    public static final int CODE_424 = 424;
    public final String name;
    public final ChunkReader payload;

    public BinaryStringReader(byte[] inputData, boolean flag, boolean flag2) throws IOException {
        // Both flags are passed on unchanged; flag also picks the layout, the skip length and the
        // payload size below.
        OrderedInputStream orderedInputStream = new OrderedInputStream(inputData, flag, flag2);
        int sdk = Build.VERSION.SDK_INT;
        int seed = SeedGenerator.seedInt();
        int levelMask = ~988342168 & 0x18fba4ee | ~419144942 & 0x3ae8e798;
        // The name layout is taken when SDK_INT equals the first seed-derived level, or equals the
        // second level while flag is false; every other case reads a payload.
        if ((sdk != ((seed | levelMask) & (~seed | ~levelMask)) && (Build.VERSION.SDK_INT != (SeedGenerator.seedInt() ^ (0x892b2f ^ 0x229a685a)) || flag) ? 0
                : 1) != 0) {
            int sizeMask = (0x6e89b90f | 0x7bdc82aa) & (~1854519567 | ~2078048938);
            byte[] nameBytes = new byte[(sizeMask | 0x15553b25) & (~sizeMask | ~357907237)];
            orderedInputStream.read(nameBytes);
            this.name = readString(nameBytes);
            payload = null;
        } else {
            // The skipped bytes go into a throwaway array only to advance the stream to the
            // payload.
            orderedInputStream.read(new byte[sdkBucket(flag)]);
            // Payload size is seed-derived when flag is true and a constant otherwise.
            byte[] array = new byte[flag ? ShiftSeed.seedInt() ^ (~-967836171 & 0x1328c0ab | ~321437867 & 0xc64ffdf5)
                    : (0x53bc860a | 0x53bc8606) & (~1404864010 | ~1404864006)];
            orderedInputStream.read(array);
            payload = new ChunkReader(array, flag, flag2);
            this.name = null;
        }
    }

    public static boolean isPrintable(byte b) {
        int lowMask = (0x6a4281b0 | 0x44284799) & (~1782743472 | ~1143490457);
        // byte is signed, so the test works on values from -128 to 127; a byte must exceed the
        // lower bound and differ from one excluded value.
        return b > ((lowMask | 0x2e6ac636) & (~lowMask | ~778749494)) && b != ((0x751707a | 0x7517005) & (~122777722 | ~122777605));
    }

    // Reads a zero-terminated printable name; every byte after the terminator must be zero.
    private String readString(byte[] array) {
        StringBuilder sb = new StringBuilder();
        int terminated = 0;
        int index = 0;
        while (true) {
            // The scan length is recomputed from MixSeed.seedInt() on every pass and does not
            // depend on array.length.
            int length = MixSeed.seedInt() ^ (0x793a5517 ^ 0x4e608c96);
            String missing = null;
            if (index >= length) {
                // Reaching the end of the scan without a zero byte yields null.
                return terminated != 0 ? sb.toString() : missing;
            }
            byte current = array[index];
            if (terminated != 0) {
                if (current != 0) {
                    return null;
                }
            } else if (current == 0) {
                terminated = 1;
            } else {
                if (!isPrintable(current)) {
                    return null;
                }
                sb.append((char) current);
            }
            int carry = 1;
            while (carry != 0) {
                int sum = index ^ carry;
                carry = (index & carry) << 1;
                index = sum;
            }
        }
    }

    /**
     * Picks the skip length by testing SDK_INT against levels in descending order, so the first
     * level reached wins. With b true there are three thresholds, and the top and the third both
     * give wideSize; with b false there are two, and anything below middleLevel gets a
     * seed-derived length.
     */
    public static int sdkBucket(boolean b) {
        int seed = SeedGenerator.seedInt();
        int baseMask = (0x71f4e8b5 | 0x53e7abc9) & (~1911875765 | ~1407691721);
        // (s | m) & (~s | ~m) is s XOR m.
        int middleLevel = (seed | baseMask) & (~seed | ~baseMask);
        int highBase = 0x26500011 ^ 0x35c7cbad;
        int highLevel = ~328715165 & highBase | ~highBase & 0x1397cb9d;
        if (b) {
            int sdk = Build.VERSION.SDK_INT;
            int wideSize = ShiftSeed.seedInt() ^ (~-364391627 & 0x3f20efd3 | ~1059123155 & 0xea47d335);
            if (sdk >= highLevel) {
                return wideSize;
            }
            if (Build.VERSION.SDK_INT >= middleLevel) {
                int sizeBase = ~1055713158 & 0x7299cb4 | ~120167604 & 0x3eece786;
                return ~969243266 & sizeBase | ~sizeBase & 0x39c57a82;
            }
            if (Build.VERSION.SDK_INT >= (SaltSeed.seedInt() ^ (0x888b527 | 0x22c065ee) & (~143176999 | ~583034350))) {
                return wideSize;
            }
            return ~728249736 & 0x2b683420 | ~728249376 & 0x2b683588;
        }
        if (Build.VERSION.SDK_INT >= highLevel) {
            int offsetSeed = OffsetSeed.seedInt();
            int sizeMask = (0x1bf4cef4 | 0x28b20a5f) & (~469028596 | ~682756703);
            return (offsetSeed | sizeMask) & (~offsetSeed | ~sizeMask);
        }
        if (Build.VERSION.SDK_INT >= middleLevel) {
            return 0x21396d7e ^ 0x21396cfa;
        }
        return SeedGenerator.seedInt() ^ 0x22134217;
    }

}
