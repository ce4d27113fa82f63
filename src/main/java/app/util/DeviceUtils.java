/*
 * Static helpers for an Android app: bounds-checked slicing of a ByteBuffer that leaves the source
 * buffer's position and limit as they were, little-endian byte writing, a null-or-empty check, a
 * local port probe and several reflective lookups. findLibraryDir obtains a Context by invoking a
 * static no-argument method found by reflection, reads a String field of its ApplicationInfo and
 * builds a File from it, choosing the route by Build.VERSION.SDK_INT; if that directory exists but
 * is empty, it looks for an ABI-named directory two levels above another ApplicationInfo path.
 * Class, method and field names and exception messages are built at run time by per-character
 * decoding loops keyed from seed sources. The class keeps no fields; only checkName writes outside
 * state, GlobalState.ratio.
 */
package app.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class DeviceUtils {
    /**
     * Returns a view of bytes start (inclusive) to end (exclusive), counted from index 0 and not
     * from the current position, with the source byte order; end may pass the current limit but
     * not the capacity. The checks run in order start < 0, then end > capacity, then end < start,
     * and each throws IllegalArgumentException whose message ends with the offending values.
     */
    public static ByteBuffer sliceBuffer(ByteBuffer buffer, int start, int end) {
        if (start < 0) {
            // The XOR of the two constants is the key mask; (~m & s | ~s & m) is just m ^ s, an
            // identity used throughout this file.
            int mask = 0x2040f358 ^ 0x2040a5ca;
            int seed = SecureSeed.nextSecureInt();
            String message = StringDecoder.decodeXor("", (short) (~mask & seed | ~seed & mask)) + start;
            throw new IllegalArgumentException(message);
        }
        // Falling through this test means end < start, which is handled after the block.
        if (end >= start) {
            // Captured only so the end > capacity message can report it.
            int capacity = buffer.capacity();
            if (end <= buffer.capacity()) {
                // Saved so the finally block can put the caller's buffer back exactly as it was.
                int limit = buffer.limit();
                int position = buffer.position();
                ByteBuffer slice;
                // Position goes to 0 first so the new limit cannot clamp it, and start is set last
                // because a position above the limit would throw; the finally block uses the same
                // order to restore. Example: capacity 16, position 4, limit 10, start 2, end 12
                // gives a 10-byte slice, then the buffer returns to limit 10, position 4.
                try {
                    ((Buffer) buffer).position(0);
                    ((Buffer) buffer).limit(end);
                    ((Buffer) buffer).position(start);
                    // slice() covers position to limit, so its length is end - start and index 0
                    // is byte start of the source; content is shared, so writes show in both
                    // buffers.
                    slice = buffer.slice();
                    // A new slice starts big-endian whatever the source order, so the order is
                    // copied explicitly.
                    slice.order(buffer.order());
                } finally {
                    ((Buffer) buffer).position(0);
                    ((Buffer) buffer).limit(limit);
                    ((Buffer) buffer).position(position);
                }
                return slice;
            }
            // Reached when end > capacity; the message is decoded text, then end, then a second
            // decoded text, then capacity.
            StringBuilder builder = new StringBuilder();
            int seed = SeedProvider.nextSeed();
            int mask = ~1143883543 & seed | ~seed & 0x442e4717;
            // The constant part reduces to a fixed mask that is XORed with a TwisterRandom value
            // to form the first decode key.
            short firstKey = (short) (TwisterRandom.randomInt() ^ ((0x5e76b627 | 0x5c103691) & (~1584838183 | ~1544566417) ^ 0xfd996b97));
            int random = TwisterRandom.randomInt();
            StringBuilder messageBuilder = builder.append(CryptoUtil.decodeScaled("", firstKey,
                    (short) (~mask & random | ~random & mask))).append(end);
            // baseMask and stepMask are built from constants alone; the seeds below make the final
            // keys.
            int baseMask = ~-1672768414 & 0x63b40037 | ~1672740919 & 0x9c4b9462;
            int stepMask = (0x16188dcc | 0x7fca14cf) & (~370707916 | ~2143950031) ^ 0x962d1272;
            int baseSeed = SeedGenerator2.nextSeedInt();
            short baseKey = (short) (~baseMask & baseSeed | ~baseSeed & baseMask);
            int stepSeed = SeedGenerator2.nextSeedInt();
            short stepKey = (short) ((stepSeed | stepMask) & (~stepSeed | ~stepMask));
            // One int slot per input char suffices because a string never has more code points
            // than chars.
            int[] chars = new int["".length()];
            CodePointReader reader = new CodePointReader("");
            int length = 0;
            // Each code point is turned into a value by the CharCodec chosen for it, shifted by a
            // position-dependent key and encoded back with the same codec.
            while (reader.hasNext()) {
                int codePoint = reader.next();
                CharCodec codec = CharCodec.forCodePoint(codePoint);
                int decoded = codec.decode(codePoint);
                short[] keyTable = StringDecoder.keyTable;
                // The shared key table is reused cyclically, so position i uses entry i modulo the
                // table length.
                short tableKey = keyTable[length % keyTable.length];
                int step = length * stepKey;
                // (a & b) + (a | b) equals a + b, so offset is step + baseKey; with step 6 and
                // baseKey 3 that is 2 + 7 = 9.
                int offset = (step & baseKey) + (step | baseKey);
                // The subtracted key is offset XOR tableKey, written in the (~a & b | ~b & a)
                // form.
                chars[length] = codec.encode(decoded - (~offset & tableKey | ~tableKey & offset));
                // carry loop: adds 1 to length
                int increment = 1;
                // Bitwise add of increment to length: for length 5, 5 ^ 1 = 4 with carry 2, then 4
                // ^ 2 = 6 with carry 0, so length becomes 6.
                while (increment != 0) {
                    int sum = length ^ increment;
                    increment = (length & increment) << 1;
                    length = sum;
                }
            }
            // Only the first length entries are used, so unused array slots never reach the
            // message.
            String message = messageBuilder.append(new String(chars, 0, length)).append(capacity).toString();
            throw new IllegalArgumentException(message);
        }
        // Reached when end < start; the message is prefix, end, separator, start, each text part
        // decoded with its own key.
        int mask = SeedState.seedInt() ^ (0x2601bf1e | 0xc99340c) & (~637648670 | ~211366924);
        int random = RandomSource.nextInt();
        String prefix = FileNetUtils.decodeString("", (short) ((random | mask) & (~random | ~mask)));
        int separatorMask = (0x26e3e573 | 0x26e389fc) & (~652469619 | ~652446204);
        int seed = SecureSeed.nextSecureInt();
        String message = prefix + end + CryptoUtil.decodeKeyed("", (short) (~separatorMask & seed | ~seed & separatorMask)) + start;
        throw new IllegalArgumentException(message);
    }

    /**
     * Acts only when name is non-null and its hashCode equals Defaults2.defaultInt; then
     * GlobalState.ratio receives the hash of TextHolder.text. A null name returns without effect.
     */
    public static void checkName(String name) {
        if (name != null && name.hashCode() == Defaults2.defaultInt) {
            String text = TextHolder.text;
            int base = 0x5aaa0df5 ^ 0x10fe6559;
            // (x | y) & (~x | ~y) is x ^ y, so mask is base XOR a constant.
            int mask = (base | 0xb5abae00) & (~base | ~-1247040000);
            int secureSeed = SecureSeed.nextSecureInt();
            int seed = SeedGenerator2.nextSeedInt();
            short baseKey = (short) (~mask & seed | ~seed & mask);
            // The step key mixes two seed sources; each value drawn changes the decoded
            // characters.
            short stepKey = (short) (SeedGenerator2.nextSeedInt() ^ (~850185442 & secureSeed | ~secureSeed & 0x32accce2));
            int[] chars = new int["".length()];
            CodePointReader reader = new CodePointReader("");
            int length = 0;
            while (reader.hasNext()) {
                int codePoint = reader.next();
                CharCodec codec = CharCodec.forCodePoint(codePoint);
                int decoded = codec.decode(codePoint);
                int step = length * stepKey;
                // Character i is decoded minus (baseKey XOR i * stepKey).
                chars[length] = codec.encode(decoded - (~baseKey & step | ~step & baseKey));
                // (l & 1) + (l | 1) equals l + 1, so this is a plain increment.
                length = (length & 1) + (length | 1);
            }
            // the result of concat is discarded; the stored hash is that of the text alone
            text.concat(new String(chars, 0, length));
            GlobalState.ratio = text.hashCode();
        }
    }

    // Writes the low count bytes of value, least significant byte first.
    public static void writeIntBytes(int value, byte[] bytes, int offset, int count) {
        // value is shifted arithmetically, so for count above 4 a negative value fills the extra
        // bytes with 0xFF and a positive one with 0; count 0 or below writes nothing. Example:
        // 0x01020304 with count 3 writes 04, 03, 02.
        for(int index = offset; count > 0; ++index) {
            bytes[index] = (byte)value;
            value >>= 8;
            --count;
        }

    }

    /**
     * Builds a File from a path field of the app's ApplicationInfo, by one of two routes chosen on
     * SDK level; below both thresholds it stays null and null is returned. A directory that exists
     * but is empty triggers the ABI search further down. Exceptions thrown by the reflected getter
     * are rethrown unwrapped.
     */
    public static File findLibraryDir() throws Throwable {
        int sdkInt = Build.VERSION.SDK_INT;
        File libraryDir = null;
        int seed = SeedProvider.nextSeed();
        int levelMask = (0x1fda9e3b | 0xa40b369e) & (~534421051 | ~-1542768994);
        // The first threshold is levelMask XOR a seed, so its value depends on what SeedProvider
        // returns.
        if (sdkInt >= (~levelMask & seed | ~seed & levelMask)) {
            int random = RandomSource.nextInt();
            int classMask = (0x3829e07a | 0xed9ef205) & (~942268538 | ~-308350459);
            short classKey = (short) (SeedProvider.nextSeed() ^ (random | classMask) & (~random | ~classMask));
            int[] classChars = new int["".length()];
            CodePointReader classReader = new CodePointReader("");
            int classLength = 0;
            while (classReader.hasNext()) {
                int codePoint = classReader.next();
                CharCodec codec = CharCodec.forCodePoint(codePoint);
                int decoded = codec.decode(codePoint);
                short[] keyTable = StringDecoder.keyTable;
                short tableKey = keyTable[classLength % keyTable.length];
                // The carry loop below adds classLength to classKey, so position i uses classKey +
                // i.
                int offset = classKey;
                int carry = classLength;
                while (carry != 0) {
                    int sum = offset ^ carry;
                    carry = (offset & carry) << 1;
                    offset = sum;
                }
                // The subtracted key is tableKey XOR (classKey + i).
                classChars[classLength] = codec.encode(decoded - ((tableKey | offset) & (~tableKey | ~offset)));
                int increment = 1;
                while (increment != 0) {
                    int sum = classLength ^ increment;
                    increment = (classLength & increment) << 1;
                    classLength = sum;
                }
            }
            Class<?> contextClass = Class.forName(new String(classChars, 0, classLength));
            // Empty parameter and argument arrays select and call a no-argument method.
            Class[] parameterTypes = new Class[0];
            Object[] arguments = new Object[0];
            int methodSeed = SeedProvider.nextSeed();
            int methodMask = (methodSeed | 0xbbd1a663) & (~methodSeed | ~-1143888285);
            int generatorSeed = SeedGenerator.seedInt();
            Method getter = contextClass.getDeclaredMethod(NameDecoder.decodeOffset("",
                    (short) ((generatorSeed | methodMask) & (~generatorSeed | ~methodMask))), parameterTypes);
            Object context;
            try {
                // setAccessible lets a non-public method be called; the null receiver means the
                // method must be static.
                getter.setAccessible(true);
                context = getter.invoke(null, arguments);
            } catch (InvocationTargetException e) {
                // Unwrapping makes callers see the getter's own exception instead of the
                // reflective wrapper.
                throw e.getCause();
            }
            // A result that is not a Context fails here with ClassCastException.
            ApplicationInfo applicationInfo = ((Context) context).getApplicationInfo();
            int infoMask = (0x5a56b212 | 0x3a9584e3) & (~1515631122 | ~982877411) ^ 0x60c331e0;
            int infoStepMask = ~218249406 & 0xd0236a6 | ~218248870 & 0xd0238be;
            int stateSeed = SeedState.seedInt();
            int stateStepSeed = SeedState.seedInt();
            String infoClassName = CryptoUtil.decodeShifted("", (short) (~infoMask & stateSeed | ~stateSeed & infoMask),
                    (short) (~infoStepMask & stateStepSeed | ~stateStepSeed & infoStepMask));
            int fieldBase = (0x230a25b7 | 0x1bd87580) & (~587867575 | ~467170688);
            int fieldMask = (fieldBase | 0xc72d93e9) & (~fieldBase | ~-953314327);
            int fieldSeed = SeedGenerator2.nextSeedInt();
            short fieldKey = (short) ((fieldSeed | fieldMask) & (~fieldSeed | ~fieldMask));
            int[] fieldChars = new int["".length()];
            CodePointReader fieldReader = new CodePointReader("");
            int fieldLength = 0;
            while (fieldReader.hasNext()) {
                int codePoint = fieldReader.next();
                CharCodec codec = CharCodec.forCodePoint(codePoint);
                int decoded = codec.decode(codePoint);
                // Position i adds 2 * fieldKey + i to the decoded value, through the (a & b) + (a
                // | b) sum.
                int offset = fieldKey + fieldKey + fieldLength;
                fieldChars[fieldLength] = codec.encode((offset & decoded) + (offset | decoded));
                fieldLength++;
            }
            String fieldName = new String(fieldChars, 0, fieldLength);
            Object fieldValue = null;
            // A failure anywhere in the lookup or read is caught, leaving fieldValue null.
            try {
                Class<?> infoClass = Class.forName(infoClassName);
                Field field;
                if (1 != 0) {
                    // getField finds public fields, including inherited ones.
                    field = infoClass.getField(fieldName);
                } else {
                    field = infoClass.getDeclaredField(fieldName);
                }
                field.setAccessible(true);
                // Reads the field of this particular ApplicationInfo instance.
                fieldValue = field.get(applicationInfo);
            } catch (Throwable e) {}
            String path = (String) fieldValue;
            libraryDir = new File(path);
        } else {
            int levelBase = ~1564386512 & 0x4484609a | ~1149526170 & 0x5d3ea4d0;
            // Tried only after the first threshold fails; this threshold comes from constants
            // alone, with no seed.
            if (sdkInt >= (~431670350 & levelBase | ~levelBase & 0x19bac44e)) {
                int classMask = SeedState.seedInt() ^ (~8406899 & 0x2a1893ca | ~706253770 & 0x804773);
                int random = RandomSource.nextInt();
                Class<?> contextClass = Class.forName(StringDecoder.decodeSimple("", (short) (~classMask & random | ~random & classMask)));
                Class[] parameterTypes = new Class[0];
                Object[] arguments = new Object[0];
                int methodMask = SecureSeed.nextSecureInt() ^ (~275949384 & 0x22de77dc | ~585005020 & 0x1072a748);
                int methodSeed = SeedProvider.nextSeed();
                short methodKey = (short) (~methodMask & methodSeed | ~methodSeed & methodMask);
                int[] methodChars = new int["".length()];
                CodePointReader methodReader = new CodePointReader("");
                int methodLength = 0;
                while (methodReader.hasNext()) {
                    int codePoint = methodReader.next();
                    CharCodec codec = CharCodec.forCodePoint(codePoint);
                    int decoded = codec.decode(codePoint);
                    // The carry loop adds methodKey to itself, so offset is 2 * methodKey; with
                    // methodKey 5 at position 2 the subtracted amount is 10 + 2 = 12.
                    int offset = methodKey;
                    int carry = methodKey;
                    while (carry != 0) {
                        int sum = offset ^ carry;
                        carry = (offset & carry) << 1;
                        offset = sum;
                    }
                    methodChars[methodLength] = codec.encode(decoded - (offset + methodLength));
                    // Same increment identity as above, l + 1.
                    methodLength = (methodLength & 1) + (methodLength | 1);
                }
                Method getter = contextClass.getDeclaredMethod(new String(methodChars, 0, methodLength), parameterTypes);
                Object context;
                try {
                    getter.setAccessible(true);
                    context = getter.invoke(null, arguments);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                ApplicationInfo applicationInfo = ((Context) context).getApplicationInfo();
                int infoMask = (~1533209706 & 0x5ff7932a | ~1610060586 & 0x5b62ec6a) ^ 0xfb6adcc6;
                int infoStepBase = ~1202835417 & 0xff51f79 | ~267722617 & 0x47b1cfd9;
                int infoStepMask = ~-1212468251 & infoStepBase | ~infoStepBase & 0xb7bb33e5;
                int infoSeed = SeedProvider.nextSeed();
                short infoKey = (short) (~infoMask & infoSeed | ~infoSeed & infoMask);
                int infoStepSeed = SeedProvider.nextSeed();
                short infoStepKey = (short) ((infoStepSeed | infoStepMask) & (~infoStepSeed | ~infoStepMask));
                int[] infoChars = new int["".length()];
                CodePointReader infoReader = new CodePointReader("");
                int infoLength = 0;
                while (infoReader.hasNext()) {
                    int codePoint = infoReader.next();
                    CharCodec codec = CharCodec.forCodePoint(codePoint);
                    int decoded = codec.decode(codePoint);
                    int offset = infoKey;
                    // offset becomes infoKey + i; the step key is subtracted after it.
                    int carry = infoLength;
                    while (carry != 0) {
                        int sum = offset ^ carry;
                        carry = (offset & carry) << 1;
                        offset = sum;
                    }
                    infoChars[infoLength] = codec.encode(decoded - offset - infoStepKey);
                    infoLength = (infoLength & 1) + (infoLength | 1);
                }
                String infoClassName = new String(infoChars, 0, infoLength);
                int fieldMask = 0x57e0c941 ^ 0x6f128e0f ^ 0xc70dcc70;
                short fieldStepKey = (short) (SlotRegister.initSeed() ^ ((~553274106 & 0x3718b9f | ~57772959 & 0x20fa4afa) ^ 0xdc740918));
                int slotSeed = SlotRegister.initSeed();
                short fieldKey = (short) ((slotSeed | fieldMask) & (~slotSeed | ~fieldMask));
                int[] fieldChars = new int["".length()];
                CodePointReader fieldReader = new CodePointReader("");
                int fieldLength = 0;
                while (fieldReader.hasNext()) {
                    int codePoint = fieldReader.next();
                    CharCodec codec = CharCodec.forCodePoint(codePoint);
                    // Position i first subtracts fieldStepKey + i, then the next line adds
                    // fieldKey.
                    int shifted = codec.decode(codePoint) - ((fieldStepKey & fieldLength) + (fieldStepKey | fieldLength));
                    fieldChars[fieldLength] = codec.encode((shifted & fieldKey) + (shifted | fieldKey));
                    fieldLength++;
                }
                String fieldName = new String(fieldChars, 0, fieldLength);
                Object fieldValue = null;
                try {
                    Class<?> infoClass = Class.forName(infoClassName);
                    Field field;
                    if (1 != 0) {
                        field = infoClass.getField(fieldName);
                    } else {
                        field = infoClass.getDeclaredField(fieldName);
                    }
                    field.setAccessible(true);
                    fieldValue = field.get(applicationInfo);
                } catch (Throwable e) {}
                // This path is the parent for the decoded directory name built next.
                String dataDir = (String) fieldValue;
                int nameBase = 0x5eebe0c9 ^ 0x233a37df;
                int nameMask = ~-2110900185 & nameBase | ~nameBase & 0x822e3827;
                int nameSeed = SeedProvider.nextSeed();
                short nameKey = (short) ((nameSeed | nameMask) & (~nameSeed | ~nameMask));
                short nameStepKey = (short) (SeedProvider.nextSeed() ^ (~-2099958407 & 0x7d2a9f15 | ~2099945237 & 0x82d52d79));
                int[] nameChars = new int["".length()];
                CodePointReader nameReader = new CodePointReader("");
                int nameLength = 0;
                while (nameReader.hasNext()) {
                    int codePoint = nameReader.next();
                    CharCodec codec = CharCodec.forCodePoint(codePoint);
                    int decoded = codec.decode(codePoint);
                    short[] keyTable = StringDecoder.keyTable;
                    short tableKey = keyTable[nameLength % keyTable.length];
                    // Starts at 2 * nameKey; the carry loop adds i * nameStepKey.
                    int offset = nameKey + nameKey;
                    int carry = nameLength * nameStepKey;
                    while (carry != 0) {
                        int sum = offset ^ carry;
                        carry = (offset & carry) << 1;
                        offset = sum;
                    }
                    // The key is tableKey XOR offset, and the loop below adds the decoded value
                    // into it, consuming decoded.
                    int result = (tableKey | offset) & (~tableKey | ~offset);
                    while (decoded != 0) {
                        int sum = result ^ decoded;
                        decoded = (result & decoded) << 1;
                        result = sum;
                    }
                    nameChars[nameLength] = codec.encode(result);
                    nameLength++;
                }
                String dirName = new String(nameChars, 0, nameLength);
                // Resolves dirName as a child of dataDir.
                libraryDir = new File(dataDir, dirName);
            }
        }
        // The ABI search runs only for an existing directory with no entries; a null or
        // non-directory result is returned unchanged.
        if (libraryDir != null && libraryDir.isDirectory() && libraryDir.listFiles().length == 0) {
            int classBase = 0x16bade45 ^ 0x33b6486d;
            int classMask = ~-621591128 & classBase | ~classBase & 0xdaf345a8;
            int random = RandomSource.nextInt();
            Class<?> contextClass = Class.forName(StringDecoder.decodeMasked("", (short) (~classMask & random | ~random & classMask)));
            Class[] parameterTypes = new Class[0];
            Object[] arguments = new Object[0];
            // Each of the two keys is a SlotRegister seed XORed with a fixed mask.
            Method getter = contextClass.getDeclaredMethod(SecureUtils.decodeString("",
                    (short) (SlotRegister.initSeed() ^ (~-1723057003 & 0x66b3b588 | ~1723053448 & 0x994c3c95)),
                    (short) (SlotRegister.initSeed() ^ (0x2a1fcdd1 | 0xd5e0273e) & (~706727377 | ~-706730178))), parameterTypes);
            Object context;
            try {
                getter.setAccessible(true);
                context = getter.invoke(null, arguments);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            ApplicationInfo applicationInfo = ((Context) context).getApplicationInfo();
            int infoBase = ~1778379870 & 0x5057a392 | ~1347920786 & 0x69ffec5e;
            int infoStepMask = (0x7d894c6a | 0x7d895f74) & (~2106149994 | ~2106154868);
            short infoKey = (short) (SecureSeed.nextSecureInt() ^ (infoBase | 0x39a83e7d) & (~infoBase | ~967327357));
            int secureSeed = SecureSeed.nextSecureInt();
            String infoClassName = CryptoUtil.decodeScaled("", infoKey,
                    (short) ((secureSeed | infoStepMask) & (~secureSeed | ~infoStepMask)));
            int fieldBase = (0x6a9a142d | 0x1bb8944e) & (~1788482605 | ~465081422);
            short fieldKey = (short) (SeedGenerator.seedInt() ^ (~1898097283 & fieldBase | ~fieldBase & 0x7122aa83));
            short fieldStepKey = (short) (SeedGenerator.seedInt() ^ (0x3dcd4b4d | 0x3dcd2c18) & (~1036864333 | ~1036856344));
            int[] fieldChars = new int["".length()];
            CodePointReader fieldReader = new CodePointReader("");
            int fieldLength = 0;
            while (fieldReader.hasNext()) {
                int codePoint = fieldReader.next();
                CharCodec codec = CharCodec.forCodePoint(codePoint);
                int decoded = codec.decode(codePoint);
                short[] keyTable = StringDecoder.keyTable;
                short tableKey = keyTable[fieldLength % keyTable.length];
                // Position i uses i * fieldStepKey + fieldKey, XORed with the table entry before
                // being subtracted.
                int offset = fieldLength * fieldStepKey + fieldKey;
                fieldChars[fieldLength] = codec.encode(decoded - ((tableKey | offset) & (~tableKey | ~offset)));
                int increment = 1;
                while (increment != 0) {
                    int sum = fieldLength ^ increment;
                    increment = (fieldLength & increment) << 1;
                    fieldLength = sum;
                }
            }
            String fieldName = new String(fieldChars, 0, fieldLength);
            Object fieldValue = null;
            try {
                Class<?> infoClass = Class.forName(infoClassName);
                Field field;
                if (1 != 0) {
                    field = infoClass.getField(fieldName);
                } else {
                    field = infoClass.getDeclaredField(fieldName);
                }
                field.setAccessible(true);
                fieldValue = field.get(applicationInfo);
            } catch (Throwable e) {}
            String sourceDir = (String) fieldValue;
            // Two levels above the read path: for a path x/y/z, appRoot is x.
            File appRoot = new File(sourceDir).getParentFile().getParentFile();
            int currentSdk = Build.VERSION.SDK_INT;
            // Derived from constants alone, so it stays fixed whatever the seeds return.
            int abiListLevel = (0x7fc5f71 | 0x7fc5f64) & (~133980017 | ~133980004);
            int suffixMask = 0x130e5612 ^ 0x56b422fa ^ 0xba459da4;
            int suffixSeed = SeedProvider.nextSeed();
            short suffixKey = (short) ((suffixSeed | suffixMask) & (~suffixSeed | ~suffixMask));
            int[] suffixChars = new int["".length()];
            CodePointReader suffixReader = new CodePointReader("");
            int suffixLength = 0;
            while (suffixReader.hasNext()) {
                int codePoint = suffixReader.next();
                CharCodec codec = CharCodec.forCodePoint(codePoint);
                // Position i subtracts i XOR suffixKey.
                suffixChars[suffixLength] = codec.encode(codec.decode(codePoint) - (~suffixLength & suffixKey | ~suffixKey & suffixLength));
                suffixLength = (suffixLength & 1) + (suffixLength | 1);
            }
            String suffix = new String(suffixChars, 0, suffixLength);
            int replacementMask = 0x66c5982d ^ 0x993a3f9d;
            int slotSeed = SlotRegister.initSeed();
            String replacement = CryptoUtil.decodeKeyed("", (short) ((slotSeed | replacementMask) & (~slotSeed | ~replacementMask)));
            int targetMask = (~567121108 & 0x7f8892be | ~2139656894 & 0x21cd94d4) ^ 0xa1bad98b;
            int targetSeed = SlotRegister.initSeed();
            short targetKey = (short) ((targetSeed | targetMask) & (~targetSeed | ~targetMask));
            int[] targetChars = new int["".length()];
            CodePointReader targetReader = new CodePointReader("");
            int targetLength = 0;
            while (targetReader.hasNext()) {
                int codePoint = targetReader.next();
                CharCodec codec = CharCodec.forCodePoint(codePoint);
                // Position i adds targetKey + i.
                targetChars[targetLength] = codec.encode((targetKey & targetLength) + (targetKey | targetLength) + codec.decode(codePoint));
                targetLength++;
            }
            String target = new String(targetChars, 0, targetLength);
            int prefixBase = (0x76c3fb3e | 0x4c2fd471) & (~1992555326 | ~1278202993);
            int prefixMask = ~988572588 & prefixBase | ~prefixBase & 0x3aec6bac;
            int prefixStepBase = 0x1f27336d ^ 0x233348e;
            int prefixStepMask = ~487882692 & prefixStepBase | ~prefixStepBase & 0x1d147fc4;
            int prefixSeed = SeedGenerator.seedInt();
            int prefixStepSeed = SeedGenerator.seedInt();
            String prefix = ArchiveUtil.decodeString("", (short) (~prefixMask & prefixSeed | ~prefixSeed & prefixMask),
                    (short) ((prefixStepSeed | prefixStepMask) & (~prefixStepSeed | ~prefixStepMask)));
            // From this level up, Build.SUPPORTED_ABIS is searched in its listed order and the
            // first existing directory wins; if none exists, the empty directory found above is
            // returned.
            if (currentSdk >= abiListLevel) {
                String[] abis = Build.SUPPORTED_ABIS;
                int abiCount = abis.length;
                for (int index = 0; index < abiCount; index++) {
                    // Each name is prefix, the ABI with every occurrence of target replaced by
                    // replacement, then suffix.
                    String dirName = prefix + abis[index].replace(target, replacement) + suffix;
                    File candidate = new File(appRoot, dirName);
                    if (candidate.exists()) {
                        return candidate;
                    }
                }
                return libraryDir;
            }
            // Below that level only Build.CPU_ABI and then Build.CPU_ABI2 are tried, and only an
            // existing candidate replaces libraryDir.
            String dirName = prefix + Build.CPU_ABI.replace(target, replacement) + suffix;
            File candidate = new File(appRoot, dirName);
            if (!candidate.exists()) {
                String fallbackName = prefix + Build.CPU_ABI2.replace(target, replacement) + suffix;
                candidate = new File(appRoot, fallbackName);
            }
            if (candidate.exists()) {
                libraryDir = candidate;
            }
        }
        // Returns null, the first-stage directory or an existing ABI directory, depending on which
        // steps succeeded.
        return libraryDir;
    }

    /**
     * True for null as well as for a zero-length string.
     */
    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Character i becomes decode(c) - (baseKey + i) - stepKey, re-encoded with the CharCodec
     * chosen for that code point; the result never has more characters than the input. With
     * baseKey 3 and stepKey 1, position 2 subtracts 6. Empty input gives an empty string.
     */
    public static String decodeString(String encoded, short baseKey, short stepKey) {
        int[] chars = new int[encoded.length()];
        CodePointReader reader = new CodePointReader(encoded);
        int length = 0;
        while (reader.hasNext()) {
            int codePoint = reader.next();
            CharCodec codec = CharCodec.forCodePoint(codePoint);
            int decoded = codec.decode(codePoint);
            int offset = baseKey;
            int carry = length;
            while (carry != 0) {
                int sum = offset ^ carry;
                carry = (offset & carry) << 1;
                offset = sum;
            }
            chars[length] = codec.encode(decoded - offset - stepKey);
            int increment = 1;
            while (increment != 0) {
                int sum = length ^ increment;
                increment = (length & increment) << 1;
                length = sum;
            }
        }
        return new String(chars, 0, length);
    }

    /**
     * Finds a static no-argument method on a class whose name is decoded here, invokes it and
     * unboxes its result. A null result fails on unboxing and a non-Boolean one with
     * ClassCastException; the method's own exceptions are rethrown unwrapped.
     */
    public static boolean queryBooleanFlag() throws Throwable {
        int classMask = (0xb7d5f36 | 0x7d8ba2be) & (~192765750 | ~2106303166) ^ 0x76f6be23;
        int generatorSeed = SeedGenerator.seedInt();
        short classKey = (short) (~classMask & generatorSeed | ~generatorSeed & classMask);
        int[] classChars = new int["".length()];
        CodePointReader reader = new CodePointReader("");
        int classLength = 0;
        while (reader.hasNext()) {
            int codePoint = reader.next();
            CharCodec codec = CharCodec.forCodePoint(codePoint);
            int decoded = codec.decode(codePoint);
            // (k & k) + (k | k) is 2k and the carry loop adds k again, so offset is 3 * classKey;
            // with classKey 2 at position 1 the decoded value gains 6 + 1 = 7.
            int offset = (classKey & classKey) + (classKey | classKey);
            int carry = classKey;
            while (carry != 0) {
                int sum = offset ^ carry;
                carry = (offset & carry) << 1;
                offset = sum;
            }
            classChars[classLength] = codec.encode((offset & classLength) + (offset | classLength) + decoded);
            int increment = 1;
            while (increment != 0) {
                int sum = classLength ^ increment;
                increment = (classLength & increment) << 1;
                classLength = sum;
            }
        }
        Class<?> flagClass = Class.forName(new String(classChars, 0, classLength));
        Class[] parameterTypes = new Class[0];
        Object[] arguments = new Object[0];
        int seed = SeedGenerator2.nextSeedInt();
        // The method mask is the seed XOR a constant, reduced later by the (x | y) & (~x | ~y) XOR
        // identity.
        int methodMask = ~-928699504 & seed | ~seed & 0xc8a52b90;
        int stepBase = 0x62f4bafd ^ 0x1ee27e67;
        int stepMask = (stepBase | 0x83e95ea1) & (~stepBase | ~-2081857887);
        int methodSeed = SeedProvider.nextSeed();
        int stepSeed = SeedProvider.nextSeed();
        Method method = flagClass.getDeclaredMethod(CryptoUtil.decodeShifted("", (short) ((methodSeed | methodMask) & (~methodSeed | ~methodMask)),
                (short) (~stepMask & stepSeed | ~stepSeed & stepMask)), parameterTypes);
        Object result;
        try {
            method.setAccessible(true);
            result = method.invoke(null, arguments);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
        // The invoke result is cast to Boolean and unboxed to the primitive return value.
        return (Boolean) result;
    }

    /**
     * Binds a new unconnected socket to the local host address on port; a successful bind returns
     * false and the socket is closed by try-with-resources. True is returned only when the
     * IOException message contains the decoded text, so other I/O failures, including a local-host
     * lookup failure, return false. A port outside 0 to 65535 makes InetSocketAddress throw
     * IllegalArgumentException, which is not caught.
     */
    public static boolean isPortInUse(int port) {
        boolean inUse = false;
        try (Socket socket = new Socket()) {
            InetAddress localHost = InetAddress.getLocalHost();
            socket.bind(new InetSocketAddress(localHost, port));
        } catch (IOException e) {
            // The match text is decoded on each call with a fresh SeedGenerator2 value XORed with
            // a fixed mask.
            if (e.getMessage().contains(StringDecoder.decodeMasked("", (short) (SeedGenerator2.nextSeedInt() ^ (0x13f6c675 ^ 0xec093a12))))) {
                inUse = true;
            }
        }
        return inUse;
    }
}
