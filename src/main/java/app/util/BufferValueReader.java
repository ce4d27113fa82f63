package app.util;

import java.nio.ByteBuffer;

public final class BufferValueReader {
    public static final int  BIT_WIDTH  = 32;
    public static final int  MASK_HIGH  = -262969152;
    public static final int  MASK_LOW   = 1896449818;
    public static final long SEED_LARGE = 2334950737559900225L;
    public static final long SEED_ALT   = 3617552046287187010L;

    /**
     * Reads the offset from the buffer and checks that it, together with the size
     * read from the same buffer, adds up to the expected value.
     *
     * @param source  buffer to read from.
     * @param eocdOffset expected value.
     * @return the offset read from the buffer.
     * @throws HeaderException if the offset exceeds the expected value or the sum does not match.
     */
    public static long readCheckedValue(final ByteBuffer source, final long eocdOffset) throws HeaderException {
        final long centralDirOffset = ZipEndLocator.readCentralDirOffset(source);
        if (centralDirOffset <= eocdOffset) {
            final long size = ZipEndLocator.readCentralDirSize(source);
            if (centralDirOffset + size == eocdOffset) {
                return centralDirOffset;
            }
            int mixed = KeySeed.nextKey() ^ 0xccb97e36;
            throw new HeaderException(StringDecoder.decodeText("", (short) (SeedState.seedInt() ^ mixed)));
        }

        int mixed = RandomSource.nextInt() ^ 0xd5b76757;
        short key = (short) (SeedState.seedInt() ^ mixed);
        int[] codes = new int["".length()];
        CodePointIterator iterator = new CodePointIterator("");
        int count = 0;
        while (iterator.hasNext()) {
            int c = iterator.next();
            CharMapper mapper = CharMapper.of(c);
            codes[count] = mapper.fromCode(mapper.toCode(c) - (2 * key + count));
            count++;
        }
        String prefix = new String(codes, 0, count);

        int first = SecureSeed.nextSecureInt() ^ 0x32ac919a;
        short firstKey = (short) (first ^ SeedGenerator2.nextSeedInt());
        short secondKey = (short) (SeedGenerator2.nextSeedInt() ^ 0xfffafabf);
        throw new HeaderException(prefix
                                + centralDirOffset
                                + DeviceUtils.decodeString("", firstKey, secondKey)
                                + eocdOffset);
    }
}
