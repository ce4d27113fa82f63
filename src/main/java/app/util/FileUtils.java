/*
 * Groups independent static helpers: a bitwise majority, a string decoder that applies a
 * per-code-point Transform, directory creation, a bound check against GlobalState.ratio,
 * certificate reading through CertLoader, fully reading a stream, ByteBuffer slicing and loading a
 * file's lines. sliceOrThrow leaves the source buffer just past the returned slice, so repeated
 * calls walk through it in order.
 */
package app.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FileUtils {

    // Bitwise majority of three ints: a bit is set when it is set in at least two of them.
    public static int mixBits(int a, int b, int c) {
        int ab = a & b;
        int ac = a & c;
        // Example: 0b110, 0b011 and 0b101 give pairwise ANDs 0b010, 0b100 and 0b001, so the result
        // is 0b111.
        return ab | ac | (b & c);
    }

    // Decodes a string: each code point is shifted back by offset plus its
    // position, shifted by seed, and wrapped into the range of its Transform.
    public static String decodeText(String encoded, short offset, short seed) {
        int[] codes = new int[encoded.length()];
        CodePointCursor cursor = new CodePointCursor(encoded);
        int position = 0;
        while (cursor.hasNext()) {
            int raw = cursor.next();
            Transform t = Transform.forIndex(raw);
            int shifted = t.transform(raw) - (offset + position);
            // (shifted | seed) + (shifted & seed) equals shifted + seed, e.g. 5 and 3 give 7 + 1 =
            // 8; wrap then folds the sum into the Transform's range.
            codes[position] = t.wrap((shifted | seed) + (shifted & seed));
            position++;
        }
        return new String(codes, 0, position);
    }

    // Ensures a directory exists at the given file,
    // or throws on failure.
    @SuppressWarnings("ResultOfMethodCallIgnored")
    public static void ensureDirectory(File dir) throws IOException {
        if (dir.exists()) {
            if (dir.isDirectory()) {
                return;
            }
            // A plain file in the way is deleted for mkdir; if the delete fails, mkdir returns
            // false and the method throws.
            dir.delete();
        }
        boolean created = dir.mkdir();
        int offset = SlotRegister.initSeed() ^ 0x2a98cf00;
        short seed = (short) (SeedState.seedInt() ^ offset);
        int[] codes = new int["".length()];
        CodePointCursor cursor = new CodePointCursor("");
        int i = 0;
        while (cursor.hasNext()) {
            int code = cursor.next();
            Transform t = Transform.forIndex(code);
            int decoded = t.transform(code);
            int scrambled = seed + seed + seed;
            codes[i] = t.wrap(decoded - (scrambled + i));
            i++;
        }
        String errorPrefix = new String(codes, 0, i);
        if (created) {
            if (!dir.isDirectory()) {
                throw new IOException(errorPrefix + dir.getPath());
            }
        } else {
            throw new IOException(errorPrefix + dir.getPath());
        }
    }

    // Tests whether the given offset is non-negative
    // and greater than the currently tracked ratio.
    public static boolean isInRange(int offset) {
        if (offset < 0) {
            return false;
        }
        // True only when offset exceeds the ratio: with ratio 10, offset 11 passes and 10 fails.
        return GlobalState.ratio < offset;
    }

    /**
     * A HeaderException on the first ID triggers one retry with the second; a failure there
     * propagates, and IOExceptions from either attempt are not caught.
     */
    public static List readRecords(RandomAccessFile raf) throws IOException, HeaderException {
        Region region;
        try {
            // Read the signing block with the v3 ID first.
            region = CertLoader.parseEntry(raf, 0xf05368c0);
        } catch (HeaderException ignored) {
            // Fall back to the v2 ID.
            region = CertLoader.parseEntry(raf, 0x7109871a);
        }
        return CertLoader.parseCertificates(region);
    }

    // Reads bytes sequentially until the limit is reached or the stream hits EOF.
    public static void readFully(InputStream in, byte[] buffer, int dataLimit) throws IOException {
        // Returns quietly at end of stream, so the caller gets no count of bytes read; any
        // Throwable from read is rethrown inside an IOException.
        int offset = 0;
        while (offset < dataLimit) {
            int remaining = dataLimit - offset;
            int result;
            try {
                result = in.read(buffer, offset, remaining);
            } catch (Throwable ex) {
                throw new IOException(ex);
            }
            if (result == -1) {
                return;
            }
            offset += result;
        }
    }

    /**
     * Returns the next limit bytes as a view in the source's byte order and moves the source
     * position past them; a negative limit throws with the limit in the message.
     */
    public static ByteBuffer sliceOrThrow(ByteBuffer buffer, int limit) {
        if (limit < 0) {
            StringBuilder builder = new StringBuilder();
            int first = SeedState.seedInt() ^ 0x3346fa92;
            int second = SeedSupplier.seedInt() ^ 0xcd536ba5;
            short offset = (short) (first ^ SeedGenerator.seedInt());
            short step = (short) (SeedGenerator.seedInt() ^ second);
            int[] codes = new int["".length()];
            CodePointCursor cursor = new CodePointCursor("");
            int i = 0;
            while (cursor.hasNext()) {
                int code = cursor.next();
                Transform t = Transform.forIndex(code);
                int shifted = t.transform(code);
                short[] keys = StringKeys.keys;
                short key = keys[i % keys.length];
                int mixed = key ^ (offset + offset + i * step);
                codes[i] = t.wrap(mixed + shifted);
                i++;
            }
            throw new IllegalArgumentException(builder.append(new String(codes, 0, i)).append(limit).toString());
        }
        int origLimit = buffer.limit();
        int position = buffer.position();
        int newPosition = position + limit;
        // newPosition < position catches int overflow; otherwise e.g. position 4, limit 10 and
        // origLimit 12 give 14 > 12, fewer bytes than asked, so it underflows.
        if (newPosition < position || newPosition > origLimit) {
            throw new BufferUnderflowException();
        }
        ((Buffer) buffer).limit(newPosition);
        try {
            // The narrowed limit bounds the slice to limit bytes; finally restores the original
            // limit even when slicing throws.
            ByteBuffer slice = buffer.slice();
            slice.order(buffer.order());
            ((Buffer) buffer).position(newPosition);
            return slice;
        } finally {
            ((Buffer) buffer).limit(origLimit);
        }
    }

    // Loads all lines from a file
    // into a String array, or null on failure.
    public static String[] readLines(String filename) {
        // Any exception, including a missing file, yields null, never partial lines.
        ArrayList<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(filename))) {
            String line = reader.readLine();
            while (line != null) {
                // The line is encoded with the platform default charset and decoded as UTF-8,
                // which leaves it unchanged when that default is UTF-8.
                lines.add(new String(line.getBytes(), StandardCharsets.UTF_8));
                line = reader.readLine();
            }
        } catch (Exception e) {
            return null;
        }

        lines.trimToSize();
        String[] result = new String[lines.size()];
        lines.toArray(result);
        return result;
    }
}
