/*
 * Parses a fixed-layout binary header from a BinaryReader and exposes each field as a final public
 * value. The constructor first uses hasMagic to consume and check the signature. It then reads two
 * marker bytes that switch the reader into wide-offset and byte-swapped mode, then a byte that
 * must equal 1, and only then reads the remaining fields in file order. Because both reader modes
 * are set before any multi-byte read, readShort, readInt and readOffset all follow the detected
 * width and byte order. Any mismatch ends in an IOException instead of a partly filled object.
 */
package app.util;

import java.io.IOException;

public class ArchiveHeader {

    public final byte osAbi;
    public final byte[] data;
    public final int version;
    public final long entry;
    public final long programHeaderOffset;
    public final long sectionHeaderOffset;
    public final short type;
    public final short machine;
    public final int flags;
    public final short headerSize;
    public final short programHeaderEntrySize;
    public final short programHeaderCount;
    public final short sectionHeaderEntrySize;
    public final short sectionHeaderCount;
    public final short sectionNameIndex;
    public final boolean wideOffsets;
    public final boolean swapBytes;

    public ArchiveHeader(BinaryReader binaryReader) throws IOException {
        // hasMagic reads from the same reader, so on success the next readByte returns the byte
        // right after the signature.
        if (!hasMagic(binaryReader)) {
            int messageMask = SeedGenerator.seedInt() ^ 0xddeccd31;
            int messageSeed = MixSeed.seedInt();
            // The key passed to decodeKeyed is the XOR of the two seed values, since ~m & s | ~s &
            // m is bitwise XOR.
            String message = CryptoUtil.decodeKeyed("", (short) (~messageMask & messageSeed | ~messageSeed & messageMask));
            throw new IOException(message);
        }
        byte byte1 = binaryReader.readByte();
        boolean swapBytes = false;
        int flagMarker = ~1723806086 & 0x66bf3184 | ~1723806084 & 0x66bf3186;
        boolean wideOffsets;
        if (byte1 == flagMarker) {
            wideOffsets = true;
        } else {
            wideOffsets = false;
        }
        this.wideOffsets = wideOffsets;
        // Set before any offset is read, so readOffset for entry and both header offsets uses the
        // chosen width.
        binaryReader.setWideOffsets(wideOffsets);
        if (binaryReader.readByte() == flagMarker) {
            swapBytes = true;
        }
        this.swapBytes = swapBytes;
        // Must come before the first readShort, or type, machine and every later multi-byte field
        // would be assembled in the wrong byte order.
        binaryReader.setSwapBytes(swapBytes);
        // Only a value of 1 here leads to field parsing; anything else falls through to the second
        // IOException.
        if (binaryReader.readByte() == 1) {
            this.osAbi = binaryReader.readByte();
            int lengthMask = 0x5690f347 ^ 0x1993dac3;
            // readBytesChecked takes a count computed purely from constants, so data has that
            // fixed length or the read fails.
            this.data = binaryReader.readBytesChecked(~1325607308 & lengthMask | ~lengthMask & 0x4f03298c);
            this.type = binaryReader.readShort();
            this.machine = binaryReader.readShort();
            this.version = binaryReader.readInt();
            // entry and the two offsets go through readOffset, whose width depends on wideOffsets;
            // the other fields have fixed widths.
            this.entry = binaryReader.readOffset();
            this.programHeaderOffset = binaryReader.readOffset();
            this.sectionHeaderOffset = binaryReader.readOffset();
            this.flags = binaryReader.readInt();
            this.headerSize = binaryReader.readShort();
            this.programHeaderEntrySize = binaryReader.readShort();
            this.programHeaderCount = binaryReader.readShort();
            this.sectionHeaderEntrySize = binaryReader.readShort();
            this.sectionHeaderCount = binaryReader.readShort();
            this.sectionNameIndex = binaryReader.readShort();
            return;
        }
        int keyMask = MaskSeed.seedInt() ^ 0x12af746b;
        short key = (short) (BaseSeed.seedInt() ^ keyMask);
        int[] chars = new int["".length()];
        CharIterator iterator = new CharIterator("");
        int index = 0;
        while (iterator.hasNext()) {
            int ch = iterator.nextChar();
            CharCodec codec = CharCodec.forChar(ch);
            // Each character offset is shifted back by index XOR key, so the same input character
            // decodes differently at each position.
            chars[index] = codec.fromOffset(codec.toOffset(ch) - (~index & key | ~key & index));
            // Adds 1 to index by carry propagation: for index 3, 3^1 gives 2 with carry 2, then
            // 2^2 gives 0 with carry 4, then 0^4 gives 4 with carry 0.
            int carry = 1;
            while (carry != 0) {
                int sum = index ^ carry;
                carry = (index & carry) << 1;
                index = sum;
            }
        }
        String message = new String(chars, 0, index);
        throw new IOException(message);
    }

    public static boolean hasMagic(BinaryReader binaryReader) throws IOException {
        // The buffer length comes from MaskSeed.seedInt(), so how many bytes this check consumes
        // depends on that seed.
        int length = MaskSeed.seedInt() ^ (0x45260613 | 0xa876fdea) & (~1160119827 | ~-1468596758);
        byte[] b = new byte[length];
        int read = binaryReader.read(b);
        boolean matches = false;
        // A short read returns false without looking at any byte.
        if (read == length) {
            byte first = b[0];
            int firstBase = ~1248943123 & 0x359875be | ~899184062 & 0x4a715c13;
            if (first == (~2145987026 & firstBase | ~firstBase & 0x7fe929d2)
                    && b[1] == ((0x4398d175 | 0x4398d130) & (~1134088565 | ~1134088496))) {
                int seed = SeedGenerator.seedInt();
                int indexMask = (0x6f89c0b6 | 0x4d9a83d7) & (~1871298742 | ~1301971927);
                // The third checked position is itself seed-derived, computed as seed XOR
                // indexMask.
                if (b[~indexMask & seed | ~seed & indexMask] == (0x5e5e9563 ^ 0x5e5e952f)) {
                    byte last = b[0x43a9a11 ^ 0x43a9a12];
                    int lastBase = 0x26be912c ^ 0x617b4b82;
                    if (last == (~1204148968 & lastBase | ~lastBase & 0x47c5dae8)) {
                        matches = true;
                    }
                }
            }
            // All four compared bytes must match; the first mismatch leaves matches false.
            return matches;
        }
        return false;
    }
}
