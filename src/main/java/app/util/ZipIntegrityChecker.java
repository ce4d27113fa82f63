/*
 * Checks the installed package archives against a reference map of expected long values, then
 * calls one of two reflectively resolved static methods depending on the outcome. verifyAll reads
 * the reference map and a counter from static fields, opens each archive path and passes every
 * entry to verifyEntry together with one shared TreeMap copy of that map. verifyEntry hashes the
 * entry name with a key read from another static field and removes the matching key from that
 * shared map. It then compares values read from the entry, and from a copy of it, against the
 * removed long. Every class, field and method name is built at run time from provider seeds, fixed
 * constants and helper decoders, and most reflective lookup failures are swallowed. Class
 * initialization fills two tables first and then sets a reflectively named field to zero.
 */
package app.util;

import android.content.Context;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class ZipIntegrityChecker {
    public static long pendingValue;
    /**
     * Filled once during class initialization by createPrimary. Static initializers run in textual
     * order, so this table and the next are complete before the static block below runs.
     */
    public static Map<ByteArrayKey, Long> primaryTable = createPrimary();
    /**
     * Built by createSecondary in the same class-initialization pass, right after primaryTable.
     */
    public static Map<ByteArrayKey, Long> secondaryTable = createSecondary();
    /**
     * emptyBytes allocates a new array on each call, so this field holds its own instance rather
     * than one shared with other callers.
     */
    public static byte[] baseKey = emptyBytes();

    static {
        // A provider seed is mixed with a fixed constant. The form (a | b) & (~a | ~b), used here
        // and throughout, equals a ^ b: with a = 6 and b = 3 it gives 7 & ~2 = 5, which is 6 ^ 3.
        // Because & binds tighter than ^, the provider value is XORed with the whole masked
        // constant.
        int classKey = SaltProvider.value() ^ (0x47bbd0cf | 0x5514cc58) & (~1203491023 | ~1427426392);
        int classStep = 0x1a86c7a9 ^ 0xe5793813;
        // The seed and step seed are read separately, so the two shorts passed to
        // TextDecoder.decode come from two provider calls rather than one shared value.
        int seed = SeedProvider.value();
        int stepSeed = SeedProvider.value();
        // Each short argument is a seed XORed with its constant. The cast to short keeps only the
        // low 16 bits, and the value is sign-extended again when it is used in int arithmetic
        // later.
        String className = TextDecoder.decode("", (short) ((seed | classKey) & (~seed | ~classKey)), (short) ((stepSeed | classStep) & (~stepSeed | ~classStep)));
        int maskSeed = MaskProvider.value();
        int fieldKey = (maskSeed | 0x442e6cea) & (~maskSeed | ~1143893226);
        int fieldStep = 0x46b7c4b1 ^ 0x4147267f;
        int saltSeed = SaltProvider.value();
        // offset and step feed the per-character key below. Both come from SaltProvider, so that
        // provider's values determine the field name that is produced.
        short offset = (short) ((saltSeed | fieldKey) & (~saltSeed | ~fieldKey));
        short step = (short) (SaltProvider.value() ^ (fieldStep | 0xf80f0c29) & (~fieldStep | ~-133231575));
        // The output buffer is sized by the source string's UTF-16 length. A string never holds
        // more code points than chars, so the code-point loop cannot write past the end of the
        // buffer.
        int[] codes = new int["".length()];
        CodePointIterator reader = new CodePointIterator("");
        int index = 0;
        while (reader.hasNext()) {
            int codePoint = reader.next();
            // CharMapper.of picks a mapper for this code point. toCode turns it into the integer
            // that the key arithmetic works on, and the same mapper's fromCode turns the result
            // back into a code point.
            CharMapper mapper = CharMapper.of(codePoint);
            int code = mapper.toCode(codePoint);
            short[] keys = StringKeys.table;
            // Because + binds tighter than ^, the key is the cycled table entry XORed with offset
            // + offset + index * step, since (x & x) and (x | x) both equal x. index % keys.length
            // stays in range because index never goes negative; an empty StringKeys.table would
            // make the modulo throw ArithmeticException.
            int key = keys[index % keys.length] ^ (offset & offset) + (offset | offset) + index * step;
            // (key & code) + (key | code) equals key + code. For key 6 and code 3 it gives 2 + 7 =
            // 9.
            codes[index] = mapper.fromCode((key & code) + (key | code));
            // (index & 1) + (index | 1) is index + 1 by the same identity: index 4 gives 0 + 5 and
            // index 5 gives 1 + 5.
            index = (index & 1) + (index | 1);
        }
        // Only the first index codes are used. That is the number of code points read, which can
        // be smaller than the buffer length.
        String fieldName = new String(codes, 0, index);
        Long value = 0L;
        // Resets the stored counter; lookup failures are ignored
        try {
            Class<?> c = Class.forName(className);
            Field field;
            // This condition is constant false, so getDeclaredField is always used. It finds a
            // field of any access declared directly on that class, but not one inherited from a
            // superclass.
            if (0 != 0) {
                field = c.getField(fieldName);
            } else {
                field = c.getDeclaredField(fieldName);
            }
            // setAccessible lets set reach a non-public field. The null target works only for a
            // static field, and the boxed Long is accepted by a field of type Long or of primitive
            // long.
            field.setAccessible(true);
            field.set(null, value);
        } catch (Throwable e) {}
    }

    /**
     * Allocates a new zero-length array on every call, so no two callers share one instance.
     */
    public static byte[] emptyBytes() {
        return
                new byte[] {};
    }

    /**
     * Adds four fixed long values, each under a newly allocated ByteArrayKey. The map's ordering
     * and equality come from ByteArrayKey, so whether these form four separate entries follows
     * from that type.
     */
    private static void fillPrimary(TreeMap<ByteArrayKey, Long> m) {
        m.put(new ByteArrayKey(new byte[]{}), 4557030456112829198L);
        m.put(new ByteArrayKey(new byte[]{}), 7521679637716557767L);
        m.put(new ByteArrayKey(new byte[]{}), 4728353162537106470L);
        m.put(new ByteArrayKey(new byte[]{}), 671357084202247094L);
    }

    /**
     * Runs the whole check and then acts on its outcome. It reads the reference map and a counter,
     * opens every archive path and applies verifyEntry to each entry. It then reconciles the keys
     * left over and calls a failure handler if any key is left or any check set invalid, or a
     * start method otherwise. It can throw in several ways, among them: a null field value being
     * copied or unboxed, a non-Exception Throwable unwrapped from a reflective call, or the
     * handler's own exception rethrown unchecked.
     */
    public static void verifyAll() throws Throwable {
        // Each path in this list is opened in turn below. An empty list goes straight to the
        // leftover-key reconciliation, which then sees the full copied table.
        List<String> apkPaths = ApkUtils.getInstalledApkPaths();
        // Set to 1 by any failed archive step and never reset. It is one of the two triggers for
        // the handler branch at the end.
        int invalid = 0;
        // (~a & b) | (~b & a) is another way of writing a ^ b: with a = 6 and b = 3 it gives 1 | 4
        // = 5.
        int holderMask = ~395746087 & 0x1aeed114 | ~451858708 & 0x17969b27;
        int holderKey = (holderMask | 0xf287fd1f) & (~holderMask | ~-225968865);
        int holderSeed = SaltProvider.value();
        String holderClassName = StringKeys.decodeBase("", (short) (~holderKey & holderSeed | ~holderSeed & holderKey));
        int tableKey = OffsetProvider.value() ^ (~457189920 & 0x2c1abac6 | ~739949254 & 0x1b402a20);
        int tableStep = (~852981357 & 0x19ac9ad4 | ~430742228 & 0x32d7766d) ^ 0x2b7b92c8;
        int tableSeed = NonceProvider.value();
        // tableOffset and tableShift are each a NonceProvider value XORed with a constant and cut
        // to 16 bits.
        short tableOffset = (short) (~tableKey & tableSeed | ~tableSeed & tableKey);
        int tableStepSeed = NonceProvider.value();
        short tableShift = (short) (~tableStep & tableStepSeed | ~tableStepSeed & tableStep);
        int[] tableCodes = new int["".length()];
        CodePointIterator tableReader = new CodePointIterator("");
        int tableLength = 0;
        while (tableReader.hasNext()) {
            int codePoint = tableReader.next();
            CharMapper mapper = CharMapper.of(codePoint);
            int code = mapper.toCode(codePoint);
            int key = tableOffset;
            int carry = tableLength;
            // This loop adds tableLength into key without using +. partial holds the sum without
            // carries and carry holds the shifted carries, and the loop repeats until no carry is
            // left. For 5 + 3 the pairs are (6, 2), (4, 4), (0, 8) and (8, 0), which ends at 8.
            while (carry != 0) {
                int partial = key ^ carry;
                carry = (key & carry) << 1;
                key = partial;
            }
            // The same carry loop then adds the code, so key ends up as tableOffset + tableLength
            // + code.
            while (code != 0) {
                int partial = key ^ code;
                code = (key & code) << 1;
                key = partial;
            }
            // fromCode receives key + tableShift, written with the (a & b) + (a | b) identity.
            tableCodes[tableLength] = mapper.fromCode((key & tableShift) + (key | tableShift));
            tableLength++;
        }
        String tableFieldName = new String(tableCodes, 0, tableLength);
        Object tableValue = null;
        // Any failure while resolving or reading the field is swallowed and leaves tableValue
        // null.
        try {
            Class<?> c = Class.forName(holderClassName);
            Field field;
            if (0 != 0) {
                field = c.getField(tableFieldName);
            } else {
                field = c.getDeclaredField(tableFieldName);
            }
            field.setAccessible(true);
            tableValue = field.get(null);
        } catch (Throwable e) {}
        // This is an unchecked cast. Keys and values are only checked as ByteArrayKey and Long
        // when they are used later.
        Map<ByteArrayKey, Long> table = (Map<ByteArrayKey, Long>) tableValue;
        // The copy lets verifyEntry and the final loop remove keys without changing the map held
        // in the static field. A null tableValue makes this copy constructor throw
        // NullPointerException out of verifyAll.
        Map<ByteArrayKey, Long> verificationTable = new TreeMap<>(table);
        int counterMask = 0x4e28885 ^ 0x3d35e1d0;
        int counterKey = ~970396531 & counterMask | ~counterMask & 0x39d71373;
        int counterStep = (0x455e4d62 | 0x455e448e) & (~1163808098 | ~1163805838);
        int counterSeed = NonceProvider.value();
        int counterStepSeed = NonceProvider.value();
        String counterClassName = ShiftDecoder.decodePair("", (short) (~counterKey & counterSeed | ~counterSeed & counterKey), (short) (~counterStep & counterStepSeed | ~counterStepSeed & counterStep));
        int counterFieldMask = ~1759220841 & 0x4949d0f2 | ~1229574386 & 0x68db9469;
        // counterOffset and counterShift come from two SeedProvider calls, each XORed with its own
        // constant.
        short counterOffset = (short) (SeedProvider.value() ^ (counterFieldMask | 0xde6d8ebe) & (~counterFieldMask | ~-563245378));
        short counterShift = (short) (SeedProvider.value() ^ (~-1641956525 & 0x61de0d0c | ~1641942284 & 0x9e21bb53));
        int[] counterCodes = new int["".length()];
        CodePointIterator counterReader = new CodePointIterator("");
        int counterLength = 0;
        while (counterReader.hasNext()) {
            int codePoint = counterReader.next();
            CharMapper mapper = CharMapper.of(codePoint);
            int code = mapper.toCode(codePoint);
            short[] keys = StringKeys.table;
            // The table entry is chosen by position modulo the table length, so the key table
            // repeats for names longer than it.
            short tableEntry = keys[counterLength % keys.length];
            int scaled = counterLength * counterShift;
            // The key is counterLength * counterShift + counterOffset. It is XORed with the table
            // entry and then subtracted from the code.
            int key = (scaled & counterOffset) + (scaled | counterOffset);
            counterCodes[counterLength] = mapper.fromCode(code - (~key & tableEntry | ~tableEntry & key));
            counterLength++;
        }
        String counterFieldName = new String(counterCodes, 0, counterLength);
        Object counterValue = null;
        try {
            Class<?> c = Class.forName(counterClassName);
            Field field;
            if (0 != 0) {
                field = c.getField(counterFieldName);
            } else {
                field = c.getDeclaredField(counterFieldName);
            }
            field.setAccessible(true);
            counterValue = field.get(null);
        } catch (Throwable e) {}
        // The counter read back is increased by the number of keys that are going to be verified.
        // For example, a stored 10 with four keys gives 14. A failed read leaves counterValue
        // null, and unboxing it throws NullPointerException.
        long counter = (Long) counterValue + verificationTable.size();
        int storeMask = (0x3180c242 | 0xce7f723d) & (~830521922 | ~-830508483);
        int storeSeed = MaskProvider.value();
        short storeOffset = (short) ((storeSeed | storeMask) & (~storeSeed | ~storeMask));
        int[] storeClassCodes = new int["".length()];
        CodePointIterator storeClassReader = new CodePointIterator("");
        int storeClassLength = 0;
        while (storeClassReader.hasNext()) {
            int codePoint = storeClassReader.next();
            CharMapper mapper = CharMapper.of(codePoint);
            // Subtracts storeClassLength XOR storeOffset from each code.
            storeClassCodes[storeClassLength] = mapper.fromCode(mapper.toCode(codePoint) - (~storeClassLength & storeOffset | ~storeOffset & storeClassLength));
            int increment = 1;
            // Adds one to storeClassLength with the carry loop. With an increment of 1 the loop
            // runs one step more than the number of trailing one bits: length 3 goes through 2,
            // then 0, then 4.
            while (increment != 0) {
                int bumped = storeClassLength ^ increment;
                increment = (storeClassLength & increment) << 1;
                storeClassLength = bumped;
            }
        }
        String storeClassName = new String(storeClassCodes, 0, storeClassLength);
        short storeFieldOffset = (short) (TweakProvider.value() ^ (0x8682c55 ^ 0xf797deaf));
        int[] storeFieldCodes = new int["".length()];
        CodePointIterator storeFieldReader = new CodePointIterator("");
        int storeFieldLength = 0;
        while (storeFieldReader.hasNext()) {
            int codePoint = storeFieldReader.next();
            CharMapper mapper = CharMapper.of(codePoint);
            int code = mapper.toCode(codePoint);
            short[] keys = StringKeys.table;
            short tableEntry = keys[storeFieldLength % keys.length];
            // key starts at twice storeFieldOffset, and the carry loop then adds the position.
            int key = storeFieldOffset + storeFieldOffset;
            int carry = storeFieldLength;
            while (carry != 0) {
                int partial = key ^ carry;
                carry = (key & carry) << 1;
                key = partial;
            }
            // mixed is the table entry XOR key, and it is then added to the code.
            int mixed = (tableEntry | key) & (~tableEntry | ~key);
            storeFieldCodes[storeFieldLength] = mapper.fromCode((mixed & code) + (mixed | code));
            storeFieldLength++;
        }
        String storeFieldName = new String(storeFieldCodes, 0, storeFieldLength);
        // The increased counter is written to a second reflectively named static field. A failed
        // write is swallowed, and the run goes on.
        Long storedCounter = counter;
        try {
            Class<?> c = Class.forName(storeClassName);
            Field field;
            if (0 != 0) {
                field = c.getField(storeFieldName);
            } else {
                field = c.getDeclaredField(storeFieldName);
            }
            field.setAccessible(true);
            field.set(null, storedCounter);
        } catch (Throwable e) {}
        // Each path is opened, the path it reports is compared, its entries are checked and the
        // archive is closed. The nested labels decide what a failure costs: leaving zipFailed or
        // ioFailed ends in invalid = 1, while a plain continue skips the path without marking
        // anything.
        for (String path : apkPaths) {
            int zipMask = 0x4dc2c757 ^ 0x508f9b45;
            int zipKey = ~491601438 & zipMask | ~zipMask & 0x1d4d3e1e;
            int zipSeed = BiasProvider.value();
            // The archive class name is rebuilt on every pass of the loop from a fresh
            // BiasProvider value.
            String zipClassName = StringKeys.decodeXor("", (short) ((zipSeed | zipKey) & (~zipSeed | ~zipKey)));
            // Breaking out of zipFailed lands on the invalid = 1 that follows this block. Breaking
            // out of ioFailed lands on invalid = 1 followed by continue. Either way, a
            // ZipException or IOException from any step marks the run invalid.
            zipFailed: {
                ioFailed: {
                    Class zipClass;
                    Class[] constructorTypes;
                    Exception error;
                    IOException ioError;
                    ZipException zipError;
                    try {
                        // This throw never runs. It makes the ZipException and IOException catch
                        // clauses legal, because Java rejects a catch of a checked exception that
                        // the try body cannot throw. ZipException is caught first because it is a
                        // subclass of IOException.
                        if (false) {
                            throw (ZipException) null;
                        }
                        zipClass = Class.forName(zipClassName);
                        constructorTypes = new Class[1];
                    } catch (ZipException caught) {
                        zipError = caught;
                        break zipFailed;
                    } catch (IOException caught) {
                        ioError = caught;
                        break ioFailed;
                    } catch (Exception caught) {
                        error = caught;
                        continue;
                    }
                    int pathMask = 0x1eb50191 ^ 0x29954237;
                    // pathClassName names the single parameter type that the archive constructor
                    // is looked up with.
                    String pathClassName = SecureUtils.decodeString("",
                            (short) (TweakProvider.value() ^ (~-924848173 & pathMask | ~pathMask & 0xc8dfefd3)),
                            (short) (TweakProvider.value() ^ (0x5fec54cb | 0xa0139ef7) & (~1609323723 | ~-1609326857)));
                    ZipFile file;
                    try {
                        // The constructor is found by one decoded parameter type and is called
                        // with the path string as its only argument.
                        constructorTypes[0] = Class.forName(pathClassName);
                        Object[] constructorArgs = {path};
                        Constructor constructor = zipClass.getConstructor(constructorTypes);
                        Object instance;
                        try {
                            constructor.setAccessible(true);
                            // Unwrapping the InvocationTargetException lets the outer catch
                            // clauses sort the real cause. A ZipException or IOException from
                            // opening the archive marks the run invalid, and a cause that is not
                            // an Exception escapes verifyAll.
                            instance = constructor.newInstance(constructorArgs);
                        } catch (InvocationTargetException caught) {
                            throw caught.getCause();
                        }
                        // A ClassCastException is a RuntimeException, so a wrong instance type
                        // also just skips the path.
                        file = (ZipFile) instance;
                    } catch (ZipException caught) {
                        zipError = caught;
                        break zipFailed;
                    } catch (IOException caught) {
                        ioError = caught;
                        break ioFailed;
                    } catch (Exception caught) {
                        error = caught;
                        continue;
                    }
                    int nameMask = ~1880346598 & 0x701397e0 | ~1880332256 & 0x7013cfe6;
                    int nameSeed = BiasProvider.value();
                    String fileClassName = StringDecoder.decodeOffset("", (short) (~nameMask & nameSeed | ~nameSeed & nameMask));
                    Throwable readError;
                    // readError carries the first failure from reading. Breaking out of readFailed
                    // goes to the close-after-failure code below, while a normal pass closes the
                    // archive and moves on to the next path.
                    readFailed: {
                        Class fileClass;
                        Class[] noTypes;
                        Object[] noArgs;
                        try {
                            fileClass = Class.forName(fileClassName);
                            noTypes = new Class[0];
                            noArgs = new Object[0];
                        } catch (Throwable caught) {
                            readError = caught;
                            break readFailed;
                        }
                        // nameMethodName names a no-argument method whose result is compared with
                        // the path below.
                        String nameMethodName = StringDecoder.decodeSimple("",
                                (short) (OffsetProvider.value() ^ ((~1306119810 & 0x6762e907 | ~1734535431 & 0x4dd9ce82) ^ 0xd544acfc)));
                        inspect: {
                            try {
                                Method method = fileClass.getMethod(nameMethodName, noTypes);
                                Object result;
                                try {
                                    method.setAccessible(true);
                                    // The result must be a String. A null result makes equals
                                    // throw NullPointerException and any other type throws
                                    // ClassCastException, and either one becomes readError.
                                    result = method.invoke(file, noArgs);
                                } catch (InvocationTargetException caught) {
                                    throw caught.getCause();
                                }
                                // The archive must report the path it was opened with
                                if (!((String) result).equals(path)) {
                                    invalid = 1;
                                    // Leaving inspect skips the entry scan but still closes the
                                    // archive through the normal close path.
                                    break inspect;
                                }
                            } catch (Throwable caught) {
                                readError = caught;
                                break readFailed;
                            }
                            int entriesMask = 0x5de09259 ^ 0x595bc43b ^ 0xfb44f107;
                            int entriesSeed = TweakProvider.value();
                            short entriesOffset = (short) (~entriesMask & entriesSeed | ~entriesSeed & entriesMask);
                            int[] entriesClassCodes = new int["".length()];
                            CodePointIterator entriesClassReader = new CodePointIterator("");
                            int entriesClassLength = 0;
                            while (entriesClassReader.hasNext()) {
                                int codePoint = entriesClassReader.next();
                                CharMapper mapper = CharMapper.of(codePoint);
                                int code = mapper.toCode(codePoint);
                                int key = entriesOffset;
                                int carry = entriesOffset;
                                while (carry != 0) {
                                    int partial = key ^ carry;
                                    carry = (key & carry) << 1;
                                    key = partial;
                                }
                                // key is twice entriesOffset here, so base is three times
                                // entriesOffset. Adding the position and then the code gives the
                                // output code.
                                int base = key + entriesOffset;
                                int shifted = (base & entriesClassLength) + (base | entriesClassLength);
                                entriesClassCodes[entriesClassLength] = mapper.fromCode((shifted & code) + (shifted | code));
                                int increment = 1;
                                while (increment != 0) {
                                    int bumped = entriesClassLength ^ increment;
                                    increment = (entriesClassLength & increment) << 1;
                                    entriesClassLength = bumped;
                                }
                            }
                            String entriesClassName = new String(entriesClassCodes, 0, entriesClassLength);
                            Class entriesClass;
                            Class[] entriesTypes;
                            Object[] entriesArgs;
                            try {
                                entriesClass = Class.forName(entriesClassName);
                                entriesTypes = new Class[0];
                                entriesArgs = new Object[0];
                            } catch (Throwable caught) {
                                readError = caught;
                                break readFailed;
                            }
                            int entriesStep = 0x35d2484b ^ 0xca2db5e8;
                            short entriesMethodOffset = (short) (MaskProvider.value() ^ (0x3736a7d2 | 0xc8c97255) & (~926328786 | ~-926322091));
                            int entriesMethodSeed = MaskProvider.value();
                            // entriesMethodShift is subtracted from every code, while
                            // entriesMethodOffset plus the position is added.
                            short entriesMethodShift = (short) (~entriesStep & entriesMethodSeed | ~entriesMethodSeed & entriesStep);
                            int[] entriesMethodCodes = new int["".length()];
                            CodePointIterator entriesMethodReader = new CodePointIterator("");
                            int entriesMethodLength = 0;
                            while (entriesMethodReader.hasNext()) {
                                int codePoint = entriesMethodReader.next();
                                CharMapper mapper = CharMapper.of(codePoint);
                                int code = mapper.toCode(codePoint);
                                int key = entriesMethodOffset;
                                int carry = entriesMethodLength;
                                while (carry != 0) {
                                    int partial = key ^ carry;
                                    carry = (key & carry) << 1;
                                    key = partial;
                                }
                                // The result is code + entriesMethodOffset + position −
                                // entriesMethodShift.
                                entriesMethodCodes[entriesMethodLength] = mapper.fromCode(key + code - entriesMethodShift);
                                int increment = 1;
                                while (increment != 0) {
                                    int bumped = entriesMethodLength ^ increment;
                                    increment = (entriesMethodLength & increment) << 1;
                                    entriesMethodLength = bumped;
                                }
                            }
                            String entriesMethodName = new String(entriesMethodCodes, 0, entriesMethodLength);
                            try {
                                Method method = entriesClass.getMethod(entriesMethodName, entriesTypes);
                                Object result;
                                try {
                                    method.setAccessible(true);
                                    // The entry enumeration comes from the same archive instance
                                    // that was opened above.
                                    result = method.invoke(file, entriesArgs);
                                } catch (InvocationTargetException caught) {
                                    throw caught.getCause();
                                }
                                Enumeration enumeration = (Enumeration) result;
                                // Every entry is checked even after one fails, because each
                                // verifyEntry call removes that entry's key from verificationTable
                                // and writes its counter. A false result only sets invalid, and an
                                // exception from verifyEntry becomes readError for the whole
                                // archive.
                                while (enumeration.hasMoreElements()) {
                                    if (verifyEntry((ZipEntry) enumeration.nextElement(), verificationTable)) {
                                        continue;
                                    }
                                    invalid = 1;
                                }
                            } catch (Throwable caught) {
                                readError = caught;
                                break readFailed;
                            }
                        }
                        // Reached after a normal read or after inspect was left early. The archive
                        // is then closed through a no-argument method found by reflection.
                        int closeMask = (0x395b321c | 0xc6a48a88) & (~962277916 | ~-962295160);
                        short closeOffset = (short) (SeedProvider.value() ^ closeMask);
                        int[] closeClassCodes = new int["".length()];
                        CodePointIterator closeClassReader = new CodePointIterator("");
                        int closeClassLength = 0;
                        while (closeClassReader.hasNext()) {
                            int codePoint = closeClassReader.next();
                            CharMapper mapper = CharMapper.of(codePoint);
                            int code = mapper.toCode(codePoint);
                            int key = closeOffset;
                            int carry = closeOffset;
                            while (carry != 0) {
                                int partial = key ^ carry;
                                carry = (key & carry) << 1;
                                key = partial;
                            }
                            int position = closeClassLength;
                            while (position != 0) {
                                int partial = key ^ position;
                                position = (key & position) << 1;
                                key = partial;
                            }
                            // key is twice closeOffset plus the position, and the code is added to
                            // it.
                            closeClassCodes[closeClassLength] = mapper.fromCode(key + code);
                            closeClassLength = (closeClassLength & 1) + (closeClassLength | 1);
                        }
                        String closeClassName = new String(closeClassCodes, 0, closeClassLength);
                        Class closeClass;
                        Class[] closeTypes;
                        Object[] closeArgs;
                        try {
                            if (false) {
                                throw (ZipException) null;
                            }
                            closeClass = Class.forName(closeClassName);
                            closeTypes = new Class[0];
                            closeArgs = new Object[0];
                        } catch (ZipException caught) {
                            zipError = caught;
                            break zipFailed;
                        } catch (IOException caught) {
                            ioError = caught;
                            break ioFailed;
                        } catch (Exception caught) {
                            error = caught;
                            continue;
                        }
                        int closeMethodMask = (0x5999f5c3 | 0xa666071e) & (~1503262147 | ~-1503262946);
                        int closeSeed = SeedProvider.value();
                        // closeMethodName is looked up on closeClass with no parameter types and
                        // invoked on the opened archive.
                        String closeMethodName = StringKeys.decodeMixed("", (short) ((closeSeed | closeMethodMask) & (~closeSeed | ~closeMethodMask)));
                        try {
                            Method method = closeClass.getMethod(closeMethodName, closeTypes);
                            try {
                                method.setAccessible(true);
                                method.invoke(file, closeArgs);
                                // A successful close ends the work on this path. The continue
                                // skips the invalid markers after the labeled blocks.
                                continue;
                            } catch (InvocationTargetException caught) {
                                throw caught.getCause();
                            }
                        } catch (ZipException caught) {
                            zipError = caught;
                            break zipFailed;
                        } catch (IOException caught) {
                            ioError = caught;
                            break ioFailed;
                        } catch (Exception caught) {
                            error = caught;
                            continue;
                        }
                    }
                    // Closes the archive after a failure and keeps the close failure as suppressed
                    short recloseOffset = (short) (PepperProvider.value() ^ (0x116974da ^ 0x116949e7));
                    int[] recloseClassCodes = new int["".length()];
                    CodePointIterator recloseClassReader = new CodePointIterator("");
                    int recloseClassLength = 0;
                    while (recloseClassReader.hasNext()) {
                        int codePoint = recloseClassReader.next();
                        CharMapper mapper = CharMapper.of(codePoint);
                        int code = mapper.toCode(codePoint);
                        // key is twice recloseOffset. The carry loop adds the position, and the
                        // result is subtracted from the code.
                        int key = (recloseOffset & recloseOffset) + (recloseOffset | recloseOffset);
                        int carry = recloseClassLength;
                        while (carry != 0) {
                            int partial = key ^ carry;
                            carry = (key & carry) << 1;
                            key = partial;
                        }
                        recloseClassCodes[recloseClassLength] = mapper.fromCode(code - key);
                        recloseClassLength = (recloseClassLength & 1) + (recloseClassLength | 1);
                    }
                    String recloseClassName = new String(recloseClassCodes, 0, recloseClassLength);
                    closed: {
                        Throwable closeError;
                        closeFailed: {
                            Class recloseClass;
                            Class[] recloseTypes;
                            Object[] recloseArgs;
                            try {
                                recloseClass = Class.forName(recloseClassName);
                                recloseTypes = new Class[0];
                                recloseArgs = new Object[0];
                            } catch (Throwable caught) {
                                closeError = caught;
                                break closeFailed;
                            }
                            int recloseMask = ~1094802848 & 0x194e5c59 | ~424565849 & 0x41415da0;
                            // The close method name for this path comes from
                            // KeyUtils.decodeKeypair with two SaltProvider-based shorts.
                            String recloseMethodName = KeyUtils.decodeKeypair("", (short) (SaltProvider.value() ^ (recloseMask | 0xa7f0eda6) & (~recloseMask | ~-1477382746)),
                                    (short) (SaltProvider.value() ^ (~-3136493 & 0x2fdb7e | ~3136382 & ~0x2fdbec)));
                            try {
                                Method method = recloseClass.getMethod(recloseMethodName, recloseTypes);
                                try {
                                    method.setAccessible(true);
                                    method.invoke(file, recloseArgs);
                                    // A clean close skips addSuppressed and goes straight to
                                    // rethrowing the read failure.
                                    break closed;
                                } catch (InvocationTargetException caught) {
                                    throw caught.getCause();
                                }
                            } catch (Throwable caught) {
                                closeError = caught;
                            }
                        }
                        try {
                            if (false) {
                                throw (ZipException) null;
                            }
                            // The close failure is attached to the read failure, so neither one is
                            // lost when readError is rethrown below.
                            readError.addSuppressed(closeError);
                        } catch (ZipException caught) {
                            zipError = caught;
                            break zipFailed;
                        } catch (IOException caught) {
                            ioError = caught;
                            break ioFailed;
                        } catch (Exception caught) {
                            error = caught;
                            continue;
                        }
                    }
                    try {
                        // Rethrowing sorts the read failure: a ZipException or IOException marks
                        // the run invalid, another Exception skips the path, and any other
                        // Throwable escapes verifyAll. An IOException has no break and simply
                        // falls out of ioFailed.
                        throw readError;
                    } catch (ZipException caught) {
                        zipError = caught;
                        break zipFailed;
                    } catch (IOException caught) {
                        ioError = caught;
                    } catch (Exception caught) {
                        error = caught;
                        continue;
                    }
                }
                // Reached when ioFailed is left, either by a break or by an IOException from the
                // rethrow above.
                invalid = 1;
                continue;
            }
            // Reachable only by breaking out of zipFailed, because the end of ioFailed always
            // continues.
            invalid = 1;
        }
        // Compares each remaining entry against the reference table
        Map<ByteArrayKey, Long> snapshot = new TreeMap<>(verificationTable);
        for (Map.Entry<ByteArrayKey, Long> entry : (Set<Map.Entry<ByteArrayKey, Long>>) snapshot.entrySet()) {
            int referenceMask = 0x6747e690 ^ 0x6747c709;
            short referenceOffset = (short) (BiasProvider.value() ^ (~1436878147 & 0x55a517ea | ~1436882922 & 0x55a50543));
            int referenceSeed = BiasProvider.value();
            // referenceShift is added to each code after the offset-plus-position term has been
            // subtracted.
            short referenceShift = (short) (~referenceMask & referenceSeed | ~referenceSeed & referenceMask);
            int[] referenceCodes = new int["".length()];
            CodePointIterator referenceReader = new CodePointIterator("");
            int referenceLength = 0;
            while (referenceReader.hasNext()) {
                int codePoint = referenceReader.next();
                CharMapper mapper = CharMapper.of(codePoint);
                int code = mapper.toCode(codePoint) - ((referenceOffset & referenceLength) + (referenceOffset | referenceLength));
                referenceCodes[referenceLength] = mapper.fromCode((code & referenceShift) + (code | referenceShift));
                referenceLength++;
            }
            String referenceClassName = new String(referenceCodes, 0, referenceLength);
            int referenceFieldMask = 0x7fd62ee6 ^ 0x552acb02;
            // The reference field name comes from ApkUtils.decodeText and is read again for each
            // leftover key.
            String referenceFieldName = ApkUtils.decodeText("", (short) (TweakProvider.value() ^ (~-721193767 & referenceFieldMask | ~referenceFieldMask & 0xd50374d9)),
                    (short) (TweakProvider.value() ^ (~-244596514 & 0xe9409ac | ~244582828 & 0xf16bc0de)));
            Object referenceValue = null;
            try {
                Class<?> c = Class.forName(referenceClassName);
                Field field;
                if (0 != 0) {
                    field = c.getField(referenceFieldName);
                } else {
                    field = c.getDeclaredField(referenceFieldName);
                }
                field.setAccessible(true);
                referenceValue = field.get(null);
            } catch (Throwable e) {}
            // A missing field leaves referenceValue null, so get throws NullPointerException out
            // of verifyAll. A key absent from the reference map sets invalid and stops the loop at
            // once.
            Long expected = (Long) ((Map) referenceValue).get(entry.getKey());
            if (expected == null) {
                invalid = 1;
                break;
            }
            long expectedValue = expected;
            // masked is the expected value ANDed with a fixed 64-bit mask, and shifted is the same
            // value shifted left by a constant. The key is removed when the two differ, because
            // their XOR is zero only when they are equal. Any key kept here counts against the run
            // in the size check below.
            long masked = (0x124761722b12a73aL | 0xedb89e8d2b12a73aL) & (~1317128559005968186L | ~-1317128561855649990L)
                    & expectedValue;
            long shifted = expectedValue << (0x37eb2aee ^ 0x37eb2ace);
            if (((masked | shifted) & (~masked | ~shifted)) != 0L) {
                verificationTable.remove(entry.getKey());
            }
        }
        // Clearing the copy drops its references. The decision below uses only verificationTable
        // and invalid.
        snapshot.clear();
        // The handler branch runs when any key is left in verificationTable or when an earlier
        // check set invalid. Otherwise the start branch runs. For example, two leftover keys with
        // invalid still 0 pick the handler branch.
        if ((verificationTable.size() != 0 ? 1 : invalid) != 0) {
            int handlerMask = 0x797287b1 ^ 0x7972f063;
            int handlerSeed = NonceProvider.value();
            String handlerClassName = StringKeys.decodeBase("",
                    (short) (~handlerMask & handlerSeed | ~handlerSeed & handlerMask));
            int handlerStep = ~1431652367 & 0x70c17701 | ~1891727105 & 0x5555480f;
            // handlerOffset and handlerShift come from two PepperProvider calls and shape the
            // handler method name built below.
            short handlerOffset = (short) (PepperProvider.value() ^ (0xcb6520 ^ 0x6a4a8be0 ^ 0x6a81ca2a));
            short handlerShift = (short) (PepperProvider.value() ^ (handlerStep | 0x25943dc1) & (~handlerStep | ~630472129));
            int[] handlerCodes = new int["".length()];
            CodePointIterator handlerReader = new CodePointIterator("");
            int handlerLength = 0;
            while (handlerReader.hasNext()) {
                int codePoint = handlerReader.next();
                CharMapper mapper = CharMapper.of(codePoint);
                int code = mapper.toCode(codePoint);
                // key is handlerOffset + handlerLength + code, and the carry loop then adds
                // handlerShift.
                int base = (handlerOffset & handlerLength) + (handlerOffset | handlerLength);
                int key = (base & code) + (base | code);
                int carry = handlerShift;
                while (carry != 0) {
                    int partial = key ^ carry;
                    carry = (key & carry) << 1;
                    key = partial;
                }
                handlerCodes[handlerLength] = mapper.fromCode(key);
                handlerLength++;
            }
            String handlerMethodName = new String(handlerCodes, 0, handlerLength);
            InvocationTargetException failure;
            // failed collects an InvocationTargetException from calling the handler. Leaving it
            // rethrows the target exception unchecked, while any other Exception just returns.
            failed: {
                int takesArgument;
                Exception error;
                Method declaredMethod;
                resolved: {
                    Class handlerClass;
                    try {
                        if (false) {
                            throw (InvocationTargetException) null;
                        }
                        handlerClass = Class.forName(handlerClassName);
                        takesArgument = 0;
                        try {
                            // A method with no parameters is tried first. If there is none, the
                            // method of the same name taking one parameter of a decoded class is
                            // looked up instead, and takesArgument records which form was found.
                            declaredMethod = handlerClass.getDeclaredMethod(handlerMethodName);
                            break resolved;
                        } catch (NoSuchMethodException caught) {}
                    } catch (InvocationTargetException caught) {
                        failure = caught;
                        break failed;
                    } catch (Exception caught) {
                        error = caught;
                        // A missing class or any other lookup failure ends verifyAll quietly,
                        // without calling a handler.
                        return;
                    }
                    takesArgument = 1;
                    int argumentMask = (0x525a0b53 | 0xed22bbc) & (~1381632851 | ~248654780);
                    int argumentKey = (argumentMask | 0x5c886b3d) & (~argumentMask | ~1552444221);
                    short argumentOffset = (short) (NonceProvider.value() ^ (~1647756561 & 0x62368596 | ~1647740310 & 0x6236c511));
                    int argumentSeed = NonceProvider.value();
                    short argumentShift = (short) ((argumentSeed | argumentKey) & (~argumentSeed | ~argumentKey));
                    int[] argumentCodes = new int["".length()];
                    CodePointIterator argumentReader = new CodePointIterator("");
                    int argumentLength = 0;
                    while (argumentReader.hasNext()) {
                        int codePoint = argumentReader.next();
                        CharMapper mapper = CharMapper.of(codePoint);
                        int code = mapper.toCode(codePoint);
                        // Because * binds tighter than ^, key is (position * argumentShift) XOR
                        // argumentOffset. The code is then added with the carry loop.
                        int key = argumentLength * argumentShift ^ argumentOffset;
                        while (code != 0) {
                            int partial = key ^ code;
                            code = (key & code) << 1;
                            key = partial;
                        }
                        argumentCodes[argumentLength] = mapper.fromCode(key);
                        argumentLength = (argumentLength & 1) + (argumentLength | 1);
                    }
                    String argumentClassName = new String(argumentCodes, 0, argumentLength);
                    try {
                        if (false) {
                            throw (InvocationTargetException) null;
                        }
                        declaredMethod = handlerClass.getDeclaredMethod(handlerMethodName, Class.forName(argumentClassName));
                    } catch (InvocationTargetException caught) {
                        failure = caught;
                        break failed;
                    } catch (Exception caught) {
                        error = caught;
                        return;
                    }
                }
                Object[] handlerArgs;
                try {
                    if (takesArgument == 0) {
                        // The method is invoked with a null receiver, so the handler has to be
                        // static. An instance method would throw NullPointerException here, which
                        // ends in a quiet return.
                        declaredMethod.invoke(null);
                        return;
                    }
                    handlerArgs = new Object[1];
                } catch (InvocationTargetException caught) {
                    failure = caught;
                    break failed;
                } catch (Exception caught) {
                    error = caught;
                    return;
                }
                int providerMask = (0x3117d735 | 0x14722c0c) & (~823646005 | ~343026700);
                int providerKey = (providerMask | 0x256580ee) & (~providerMask | ~627409134);
                short providerOffset = (short) (BiasProvider.value() ^ (0x7a426020 | 0x7a426b6c) & (~2051170336 | ~2051173228));
                int providerSeed = BiasProvider.value();
                short providerShift = (short) (~providerKey & providerSeed | ~providerSeed & providerKey);
                int[] providerCodes = new int["".length()];
                CodePointIterator providerReader = new CodePointIterator("");
                int providerLength = 0;
                while (providerReader.hasNext()) {
                    int codePoint = providerReader.next();
                    CharMapper mapper = CharMapper.of(codePoint);
                    int code = mapper.toCode(codePoint);
                    short[] keys = StringKeys.table;
                    short tableEntry = keys[providerLength % keys.length];
                    int key = providerLength * providerShift;
                    int carry = providerOffset;
                    while (carry != 0) {
                        int partial = key ^ carry;
                        carry = (key & carry) << 1;
                        key = partial;
                    }
                    // Each code has (table entry XOR (position * providerShift + providerOffset))
                    // subtracted from it.
                    providerCodes[providerLength] = mapper.fromCode(code - ((tableEntry | key) & (~tableEntry | ~key)));
                    int increment = 1;
                    while (increment != 0) {
                        int bumped = providerLength ^ increment;
                        increment = (providerLength & increment) << 1;
                        providerLength = bumped;
                    }
                }
                String providerClassName = new String(providerCodes, 0, providerLength);
                Class providerClass;
                Class[] providerTypes;
                Object[] providerArgs;
                try {
                    if (false) {
                        throw (InvocationTargetException) null;
                    }
                    providerClass = Class.forName(providerClassName);
                    providerTypes = new Class[0];
                    providerArgs = new Object[0];
                } catch (InvocationTargetException caught) {
                    failure = caught;
                    break failed;
                } catch (Exception caught) {
                    error = caught;
                    return;
                }
                int providerMethodMask = (0x219312a5 | 0x7758b22f) & (~563286693 | ~2002301487) ^ 0xa9347c24;
                int providerMethodSeed = MaskProvider.value();
                // providerMethodName is looked up among the provider class's own declared methods,
                // with no parameters.
                String providerMethodName = CryptoUtil.decodeKeyed("", (short) (~providerMethodMask & providerMethodSeed | ~providerMethodSeed & providerMethodMask));
                try {
                    Method providerMethod = providerClass.getDeclaredMethod(providerMethodName, providerTypes);
                    Object context;
                    try {
                        providerMethod.setAccessible(true);
                        // The provider method is static and takes no arguments. Its result must be
                        // a Context, or the cast throws and the handler is never called.
                        context = providerMethod.invoke(null, providerArgs);
                    } catch (InvocationTargetException caught) {
                        // Unwrapping here means a provider failure is treated as an ordinary
                        // Exception and returns quietly, while an exception thrown by the handler
                        // itself reaches failed.
                        throw caught.getCause();
                    }
                    handlerArgs[0] = (Context) context;
                    declaredMethod.invoke(null, handlerArgs);
                    return;
                } catch (InvocationTargetException caught) {
                    failure = caught;
                    break failed;
                } catch (Exception caught) {
                    error = caught;
                }
                return;
            }
            // throwUnchecked receives the handler's own exception, so callers see it rather than
            // the reflective wrapper.
            SneakyThrow.throwUnchecked(failure.getTargetException());
        } else {
            // The start branch uses the same resolve-and-call steps as the handler branch, with
            // other names. It calls a static method without parameters if one exists, otherwise
            // one taking a single argument supplied by a static provider method.
            int startMask = (0x4b101275 | 0xb4ef8b9e) & (~1259344501 | ~-1259369570);
            int startSeed = OffsetProvider.value();
            String startClassName = ShiftDecoder.decode("", (short) ((startSeed | startMask) & (~startSeed | ~startMask)));
            String startMethodName = StringKeys.decodeXor("", (short) (TweakProvider.value() ^ (0x4327cda2 ^ 0x45d51e04 ^ 0xf90d1ea2)));
            InvocationTargetException failure;
            failed: {
                int takesArgument;
                Exception error;
                Method declaredMethod;
                resolved: {
                    Class startClass;
                    try {
                        if (false) {
                            throw (InvocationTargetException) null;
                        }
                        startClass = Class.forName(startClassName);
                        takesArgument = 0;
                        try {
                            declaredMethod = startClass.getDeclaredMethod(startMethodName);
                            break resolved;
                        } catch (NoSuchMethodException caught) {}
                    } catch (InvocationTargetException caught) {
                        failure = caught;
                        break failed;
                    } catch (Exception caught) {
                        error = caught;
                        return;
                    }
                    takesArgument = 1;
                    int argumentMask = (0x14f504dd | 0xcd2447) & (~351601885 | ~13444167);
                    int argumentKey = (argumentMask | 0xebc799a2) & (~argumentMask | ~-339240542);
                    int argumentSeed = SaltProvider.value();
                    // The parameter type for the one-argument start method comes from
                    // SecureUtils.decodeString with two SaltProvider-based shorts.
                    String argumentClassName = SecureUtils.decodeString("",
                            (short) ((argumentSeed | argumentKey) & (~argumentSeed | ~argumentKey)),
                            (short) (SaltProvider.value() ^ (0x6ae9697e | 0x9516da56) & (~1793681790 | ~-1793664426)));
                    try {
                        if (false) {
                            throw (InvocationTargetException) null;
                        }
                        declaredMethod = startClass.getDeclaredMethod(startMethodName, Class.forName(argumentClassName));
                    } catch (InvocationTargetException caught) {
                        failure = caught;
                        break failed;
                    } catch (Exception caught) {
                        error = caught;
                        return;
                    }
                }
                Object[] startArgs;
                try {
                    if (takesArgument == 0) {
                        declaredMethod.invoke(null);
                        return;
                    }
                    startArgs = new Object[1];
                } catch (InvocationTargetException caught) {
                    failure = caught;
                    break failed;
                } catch (Exception caught) {
                    error = caught;
                    return;
                }
                int providerMask = ~148103139 & 0x8d3884b | ~148080715 & 0x8d3dfe3;
                int providerSeed = PepperProvider.value();
                short providerOffset = (short) (~providerMask & providerSeed | ~providerSeed & providerMask);
                int[] providerCodes = new int["".length()];
                CodePointIterator providerReader = new CodePointIterator("");
                int providerLength = 0;
                while (providerReader.hasNext()) {
                    int codePoint = providerReader.next();
                    CharMapper mapper = CharMapper.of(codePoint);
                    int code = mapper.toCode(codePoint);
                    // key is providerOffset XOR the position, and it is added to each code.
                    int key = providerOffset ^ providerLength;
                    providerCodes[providerLength] = mapper.fromCode((key & code) + (key | code));
                    int increment = 1;
                    while (increment != 0) {
                        int bumped = providerLength ^ increment;
                        increment = (providerLength & increment) << 1;
                        providerLength = bumped;
                    }
                }
                String providerClassName = new String(providerCodes, 0, providerLength);
                Class providerClass;
                Class[] providerTypes;
                Object[] providerArgs;
                try {
                    if (false) {
                        throw (InvocationTargetException) null;
                    }
                    providerClass = Class.forName(providerClassName);
                    providerTypes = new Class[0];
                    providerArgs = new Object[0];
                } catch (InvocationTargetException caught) {
                    failure = caught;
                    break failed;
                } catch (Exception caught) {
                    error = caught;
                    return;
                }
                int providerMethodMask = (0xfbedd17 | 0x7b8641be) & (~264166679 | ~2072396222);
                // The provider method name for the start branch comes from
                // StringDecoder.decodeSimple with a BiasProvider-based short.
                String providerMethodName = StringDecoder.decodeSimple("", (short) (BiasProvider.value() ^ (~1949890377 & providerMethodMask | ~providerMethodMask & 0x7438f749)));
                try {
                    Method providerMethod = providerClass.getDeclaredMethod(providerMethodName, providerTypes);
                    Object context;
                    try {
                        providerMethod.setAccessible(true);
                        context = providerMethod.invoke(null, providerArgs);
                    } catch (InvocationTargetException caught) {
                        throw caught.getCause();
                    }
                    startArgs[0] = (Context) context;
                    declaredMethod.invoke(null, startArgs);
                    return;
                } catch (InvocationTargetException caught) {
                    failure = caught;
                    break failed;
                } catch (Exception caught) {
                    error = caught;
                }
                return;
            }
            SneakyThrow.throwUnchecked(failure.getTargetException());
        }
    }

    /**
     * Builds the table behind secondaryTable. It is called from a static field initializer, so it
     * runs once per class load.
     */
    public static TreeMap<ByteArrayKey, Long> createSecondary() {
        TreeMap<ByteArrayKey, Long> map = new TreeMap<>();
        fillSecondary(map);
        return map;
    }

    /**
     * Four fixed values, each under a newly allocated ByteArrayKey. Whether they form separate
     * entries depends on how ByteArrayKey orders keys.
     */
    private static void fillSecondary(TreeMap<ByteArrayKey, Long> m) {
        m.put(new ByteArrayKey(new byte[]{}), 2225096333L);
        m.put(new ByteArrayKey(new byte[]{}), 1388627409L);
        m.put(new ByteArrayKey(new byte[]{}), 3669102756L);
        m.put(new ByteArrayKey(new byte[]{}), 3890622017L);
    }

    /**
     * Checks one archive entry. It hashes the entry's name with a key read from a static field,
     * writes an updated counter, removes the hash from provider and compares stored entry values
     * with the removed long. It returns true when the hash has no value in provider, false at the
     * first mismatch, and true when every check passes. Because the key is removed before any
     * comparison, a later call with the same map no longer finds it.
     */
    public static boolean verifyEntry(ZipEntry entry, Map<ByteArrayKey, Long> provider) throws Throwable {
        int keyMaskSeed = MaskProvider.value();
        int keyStepSeed = MaskProvider.value();
        short keyOffset = (short) (BiasProvider.value() ^ (~-1143881399 & keyMaskSeed | ~keyMaskSeed & 0xbbd1c149));
        short keyShift = (short) (BiasProvider.value() ^ (keyStepSeed | 0xbbd1f0e2) & (~keyStepSeed | ~-1143869214));
        int[] keyClassCodes = new int["".length()];
        CodePointIterator keyClassReader = new CodePointIterator("");
        int keyClassLength = 0;
        while (keyClassReader.hasNext()) {
            int codePoint = keyClassReader.next();
            CharMapper mapper = CharMapper.of(codePoint);
            int code = mapper.toCode(codePoint);
            short[] keys = StringKeys.table;
            short tableEntry = keys[keyClassLength % keys.length];
            // key starts at twice keyOffset. Adding position * keyShift and XORing with the cycled
            // table entry gives the value that is added to the code.
            int key = keyOffset;
            int carry = keyOffset;
            while (carry != 0) {
                int partial = key ^ carry;
                carry = (key & carry) << 1;
                key = partial;
            }
            int scaled = keyClassLength * keyShift;
            int sum = (key & scaled) + (key | scaled);
            int mixed = ~sum & tableEntry | ~tableEntry & sum;
            keyClassCodes[keyClassLength] = mapper.fromCode((mixed & code) + (mixed | code));
            int increment = 1;
            while (increment != 0) {
                int bumped = keyClassLength ^ increment;
                increment = (keyClassLength & increment) << 1;
                keyClassLength = bumped;
            }
        }
        String keyClassName = new String(keyClassCodes, 0, keyClassLength);
        int keyFieldSeed = OffsetProvider.value();
        int keyFieldMask = ~-1042949612 & 0x970e1d7 | ~158392791 & 0xc1d5da14;
        int keyFieldKey = ~keyFieldMask & keyFieldSeed | ~keyFieldSeed & keyFieldMask;
        int keyFieldShiftSeed = OffsetProvider.value();
        // keyFieldOffset is two OffsetProvider values XORed with a constant, then cut to 16 bits.
        short keyFieldOffset = (short) ((keyFieldShiftSeed | keyFieldKey) & (~keyFieldShiftSeed | ~keyFieldKey));
        int[] keyFieldCodes = new int["".length()];
        CodePointIterator keyFieldReader = new CodePointIterator("");
        int keyFieldLength = 0;
        while (keyFieldReader.hasNext()) {
            int codePoint = keyFieldReader.next();
            CharMapper mapper = CharMapper.of(codePoint);
            int code = mapper.toCode(codePoint);
            int key = keyFieldOffset;
            int carry = keyFieldLength;
            while (carry != 0) {
                int partial = key ^ carry;
                carry = (key & carry) << 1;
                key = partial;
            }
            // Subtracts keyFieldOffset plus the position from each code.
            keyFieldCodes[keyFieldLength] = mapper.fromCode(code - key);
            keyFieldLength = (keyFieldLength & 1) + (keyFieldLength | 1);
        }
        String keyFieldName = new String(keyFieldCodes, 0, keyFieldLength);
        Object keyValue = null;
        try {
            Class<?> c = Class.forName(keyClassName);
            Field field;
            if (0 != 0) {
                field = c.getField(keyFieldName);
            } else {
                field = c.getDeclaredField(keyFieldName);
            }
            field.setAccessible(true);
            keyValue = field.get(null);
        } catch (Throwable e) {}
        // A failed read leaves keyBytes null, and it is passed to CryptoUtil.combine unchanged.
        byte[] keyBytes = (byte[]) keyValue;
        int entryClassMask = 0x66b21ca6 ^ 0xdad891b;
        int entryClassKey = (entryClassMask | 0x94e05317) & (~entryClassMask | ~-1797237993);
        short entryClassOffset = (short) (SaltProvider.value() ^ (0x48e18587 | 0xb71e279f) & (~1222739335 | ~-1222760545));
        int entryClassSeed = SaltProvider.value();
        short entryClassShift = (short) (~entryClassKey & entryClassSeed | ~entryClassSeed & entryClassKey);
        int[] entryClassCodes = new int["".length()];
        CodePointIterator entryClassReader = new CodePointIterator("");
        int entryClassLength = 0;
        while (entryClassReader.hasNext()) {
            int codePoint = entryClassReader.next();
            CharMapper mapper = CharMapper.of(codePoint);
            int code = mapper.toCode(codePoint);
            // key is entryClassOffset plus the position. The carry loop adds the code, and
            // entryClassShift is added afterwards.
            int key = (entryClassOffset & entryClassLength) + (entryClassOffset | entryClassLength);
            while (code != 0) {
                int partial = key ^ code;
                code = (key & code) << 1;
                key = partial;
            }
            entryClassCodes[entryClassLength] = mapper.fromCode((key & entryClassShift) + (key | entryClassShift));
            entryClassLength = (entryClassLength & 1) + (entryClassLength | 1);
        }
        // Unlike the field reads, these class and method lookups are not wrapped. A failure throws
        // out of verifyEntry and, through the caller's catch in verifyAll, becomes readError for
        // the whole archive.
        Class<?> entryClass = Class.forName(new String(entryClassCodes, 0, entryClassLength));
        Class[] nameTypes = new Class[0];
        Object[] nameArgs = new Object[0];
        int nameMask = (0x8b4ead2 | 0x5f87197) & (~146074322 | ~100168087);
        int nameKey = ~-223141228 & nameMask | ~nameMask & 0xf2b32294;
        int nameStep = (0x35f017a4 | 0x3ac7c5bf) & (~904927140 | ~986170815) ^ 0xf0c804ed;
        int nameSeed = SaltProvider.value();
        short nameOffset = (short) (~nameKey & nameSeed | ~nameSeed & nameKey);
        int nameStepSeed = SaltProvider.value();
        short nameShift = (short) ((nameStepSeed | nameStep) & (~nameStepSeed | ~nameStep));
        int[] nameCodes = new int["".length()];
        CodePointIterator nameReader = new CodePointIterator("");
        int nameLength = 0;
        while (nameReader.hasNext()) {
            int codePoint = nameReader.next();
            CharMapper mapper = CharMapper.of(codePoint);
            int code = mapper.toCode(codePoint);
            // Because * binds tighter than ^, key is (position * nameShift) XOR nameOffset, and
            // the carry loop adds the code.
            int key = nameLength * nameShift ^ nameOffset;
            while (code != 0) {
                int partial = key ^ code;
                code = (key & code) << 1;
                key = partial;
            }
            nameCodes[nameLength] = mapper.fromCode(key);
            nameLength = (nameLength & 1) + (nameLength | 1);
        }
        Method nameMethod = entryClass.getMethod(new String(nameCodes, 0, nameLength), nameTypes);
        Object name;
        try {
            nameMethod.setAccessible(true);
            // The method is called on the entry itself, and its result is used as the String to
            // hash.
            name = nameMethod.invoke(entry, nameArgs);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
        // The name is encoded as UTF-8 before being joined with keyBytes, so equal names give the
        // same bytes whatever the platform default charset is.
        byte[] combined = CryptoUtil.combine(keyBytes, ((String) name).getBytes(StandardCharsets.UTF_8));
        // The digest is wrapped in a ByteArrayKey, the key type used by provider and the reference
        // tables.
        ByteArrayKey entryKey = new ByteArrayKey(SecureUtils.digest(combined));
        int counterMask = (0x4abb5cf6 | 0x7e694c12) & (~1253793014 | ~2120829970);
        int counterKey = ~886188930 & counterMask | ~counterMask & 0x34d22b82;
        int counterStep = (0x287281f3 | 0x3ba9af6e) & (~678593011 | ~1000976238);
        int counterSeed = NonceProvider.value();
        String counterClassName = PathDecoder.decode("", (short) ((counterSeed | counterKey) & (~counterSeed | ~counterKey)),
                (short) (NonceProvider.value() ^ (~333126016 & counterStep | ~counterStep & 0x13db1980)));
        short counterOffset = (short) (TweakProvider.value() ^ ((0x1cf954a0 | 0x57920d52) & (~486102176 | ~1469189458) ^ 0xb494d3ed));
        int[] counterCodes = new int["".length()];
        CodePointIterator counterReader = new CodePointIterator("");
        int counterLength = 0;
        while (counterReader.hasNext()) {
            int codePoint = counterReader.next();
            CharMapper mapper = CharMapper.of(codePoint);
            // Subtracts the position XOR counterOffset from each code.
            counterCodes[counterLength] = mapper.fromCode(mapper.toCode(codePoint) - (~counterLength & counterOffset | ~counterOffset & counterLength));
            int increment = 1;
            while (increment != 0) {
                int bumped = counterLength ^ increment;
                increment = (counterLength & increment) << 1;
                counterLength = bumped;
            }
        }
        String counterFieldName = new String(counterCodes, 0, counterLength);
        Object counterValue = null;
        try {
            Class<?> c = Class.forName(counterClassName);
            Field field;
            if (0 != 0) {
                field = c.getField(counterFieldName);
            } else {
                field = c.getDeclaredField(counterFieldName);
            }
            field.setAccessible(true);
            counterValue = field.get(null);
        } catch (Throwable e) {}
        // A failed read leaves counterValue null, and unboxing it throws NullPointerException out
        // to the caller.
        long counter = (Long) counterValue;
        // The first digest byte is sign-extended, so the counter moves by a value from -128 to
        // 127. The carry loop adds it, so counter 10 with byte -3 gives 7.
        long addend = entryKey.bytes[0];
        while (addend != 0L) {
            long sum = counter ^ addend;
            addend = (counter & addend) << 1;
            counter = sum;
        }
        short storeOffset = (short) (MaskProvider.value() ^ ((~1911070372 & 0x5ca88e8c | ~1554550412 & 0x71e89ea4) ^ 0xd2bfc6fd));
        int[] storeClassCodes = new int["".length()];
        CodePointIterator storeClassReader = new CodePointIterator("");
        int storeClassLength = 0;
        while (storeClassReader.hasNext()) {
            int codePoint = storeClassReader.next();
            CharMapper mapper = CharMapper.of(codePoint);
            int code = mapper.toCode(codePoint);
            short[] keys = StringKeys.table;
            short tableEntry = keys[storeClassLength % keys.length];
            // key is twice storeOffset plus the position. It is XORed with the cycled table entry
            // and then added to the code.
            int key = storeOffset;
            int carry = storeOffset;
            while (carry != 0) {
                int partial = key ^ carry;
                carry = (key & carry) << 1;
                key = partial;
            }
            int position = storeClassLength;
            while (position != 0) {
                int partial = key ^ position;
                position = (key & position) << 1;
                key = partial;
            }
            storeClassCodes[storeClassLength] = mapper.fromCode(((tableEntry | key) & (~tableEntry | ~key)) + code);
            storeClassLength++;
        }
        String storeClassName = new String(storeClassCodes, 0, storeClassLength);
        short storeFieldOffset = (short) (NonceProvider.value() ^ (0x1ce9615 | 0x1cebbec) & (~30316053 | ~30325740));
        int[] storeFieldCodes = new int["".length()];
        CodePointIterator storeFieldReader = new CodePointIterator("");
        int storeFieldLength = 0;
        while (storeFieldReader.hasNext()) {
            int codePoint = storeFieldReader.next();
            CharMapper mapper = CharMapper.of(codePoint);
            int code = mapper.toCode(codePoint);
            // key is storeFieldOffset plus the position, and it is added to each code.
            int key = storeFieldOffset + storeFieldLength;
            storeFieldCodes[storeFieldLength] = mapper.fromCode((key & code) + (key | code));
            storeFieldLength++;
        }
        String storeFieldName = new String(storeFieldCodes, 0, storeFieldLength);
        // The counter is written before any comparison, so it changes even for entries whose hash
        // has no reference value.
        Long storedCounter = counter;
        try {
            Class<?> c = Class.forName(storeClassName);
            Field field;
            if (0 != 0) {
                field = c.getField(storeFieldName);
            } else {
                field = c.getDeclaredField(storeFieldName);
            }
            field.setAccessible(true);
            field.set(null, storedCounter);
        } catch (Throwable e) {}
        // Entries without a reference value are accepted
        Long expected = provider.remove(entryKey);
        if (expected == null) {
            return true;
        }
        long expectedValue = expected;
        int measureMask = (0x3dc0a04d | 0x3dc0b7a2) & (~1036034125 | ~1036040098);
        int measureSeed = BiasProvider.value();
        short measureOffset = (short) (~measureMask & measureSeed | ~measureSeed & measureMask);
        short measureShift = (short) (BiasProvider.value() ^ (0x48f515ef ^ 0x48f55a9d));
        int[] measureCodes = new int["".length()];
        CodePointIterator measureReader = new CodePointIterator("");
        int measureLength = 0;
        while (measureReader.hasNext()) {
            int codePoint = measureReader.next();
            CharMapper mapper = CharMapper.of(codePoint);
            // Subtracts (position * measureShift) XOR measureOffset from each code.
            measureCodes[measureLength] = mapper.fromCode(mapper.toCode(codePoint) - (measureLength * measureShift ^ measureOffset));
            int increment = 1;
            while (increment != 0) {
                int bumped = measureLength ^ increment;
                increment = (measureLength & increment) << 1;
                measureLength = bumped;
            }
        }
        Class<?> measureClass = Class.forName(new String(measureCodes, 0, measureLength));
        Class[] measureTypes = new Class[0];
        Object[] measureArgs = new Object[0];
        int measureMethodMask = ~1744958669 & 0x3f100d1d | ~1058016541 & 0x6801f4cd;
        Method measureMethod = measureClass.getMethod(StringDecoder.decodeOffset("",
                (short) (TweakProvider.value() ^ (measureMethodMask | 0xa8ee0fd8) & (~measureMethodMask | ~-1460793384))), measureTypes);
        Object measured;
        try {
            measureMethod.setAccessible(true);
            // The method is called on the entry and must return a Long. That value has to equal
            // the one removed from provider, or the entry is rejected.
            measured = measureMethod.invoke(entry, measureArgs);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
        if (expectedValue != ((Long) measured).longValue()) {
            return false;
        }
        // provider.size() is taken after the removal above, so it counts the keys still unmatched.
        // It feeds the round-trip values below.
        int remaining = provider.size();
        int modeMask = ~-771650166 & 0x2dfe1523 | ~771626275 & 0xd2018d8a;
        int modeSeed = SaltProvider.value();
        String modeClassName = StringDecoder.decodeSimple("", (short) ((modeSeed | modeMask) & (~modeSeed | ~modeMask)));
        int modeFieldMask = (0x2e267603 | 0x2e2678e1) & (~774272515 | ~774273249);
        int modeFieldSeed = BiasProvider.value();
        String modeFieldName = StringDecoder.decodeVariant("", (short) (~modeFieldMask & modeFieldSeed | ~modeFieldSeed & modeFieldMask));
        Object modeValue = null;
        try {
            Class<?> c = Class.forName(modeClassName);
            Field field;
            if (0 != 0) {
                field = c.getField(modeFieldName);
            } else {
                field = c.getDeclaredField(modeFieldName);
            }
            field.setAccessible(true);
            modeValue = field.get(null);
        } catch (Throwable e) {}
        // The extra round trip runs only when the low bit of the mode value is 1: a value of 5
        // runs it and 4 skips it. A missing field leaves modeValue null, and unboxing it throws.
        if ((((Long) modeValue).longValue() & 1L) == 1L) {
            int copyMask = ~20433201 & 0x137b7ed | ~20428781 & 0x137c931;
            int copyStep = 0x4f311f8d ^ 0x4f316004;
            int copySeed = PepperProvider.value();
            int copyStepSeed = PepperProvider.value();
            Class<?> copyClass = Class.forName(ShiftDecoder.decodeScaled("",
                    (short) (~copyMask & copySeed | ~copySeed & copyMask), (short) (~copyStep & copyStepSeed | ~copyStepSeed & copyStep)));
            Class[] copyTypes = new Class[1];
            int copyTypeMask = 0x1921b202 ^ 0x29482d54;
            int copyTypeKey = (copyTypeMask | 0xcf963712) & (~copyTypeMask | ~-812239086);
            int copyTypeSeed = OffsetProvider.value();
            copyTypes[0] = Class.forName(NameDecoder.decode("",
                    (short) (~copyTypeKey & copyTypeSeed | ~copyTypeSeed & copyTypeKey)));
            Object[] copyArgs = {entry};
            // A second entry object is built from the current one through a single-argument
            // constructor. The setters and getters below act on both the original entry and this
            // copy.
            Constructor<?> constructor = copyClass.getConstructor(copyTypes);
            Object copyInstance;
            try {
                constructor.setAccessible(true);
                copyInstance = constructor.newInstance(copyArgs);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            ZipEntry copy = (ZipEntry) copyInstance;
            long remainingValue = remaining;
            // mixed is expectedValue XOR remaining, written as (~a & b) | (~b & a).
            long mixed = ~expectedValue & remainingValue | ~remainingValue & expectedValue;
            long maskBase = (0x52e3a1011ff27232L | 0x58e7a69d201ddfecL) & (~5972794557026431538L | ~6406272188736724972L);
            long mask = ~721710210104709665L & maskBase | ~maskBase & 0xa04079cc0105221L;
            int setterClassMask = 0x426c6a32 ^ 0x426c4f6e;
            int setterClassSeed = PepperProvider.value();
            Class<?> setterClass = Class.forName(StringKeys.decodeMixed("",
                    (short) (~setterClassMask & setterClassSeed | ~setterClassSeed & setterClassMask)));
            Class[] setterTypes = {long.class};
            // mixed + mask - (mixed | mask) equals mixed & mask: for 6 and 3 it gives 9 - 7 = 2.
            // The setter below stores this value on the original entry, not on the copy.
            Object[] setterArgs = {mixed + mask - (mixed | mask)};
            int setterMask = ~1278478704 & 0x4c347712 | ~1278506770 & 0x4c340970;
            int setterSeed = BiasProvider.value();
            Method setter = setterClass.getMethod(StringKeys.decodeRotated("", (short) (~setterMask & setterSeed | ~setterSeed & setterMask)), setterTypes);
            try {
                setter.setAccessible(true);
                setter.invoke(entry, setterArgs);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            Class<?> getterClass = Class.forName(KeyUtils.decodeKeypair("",
                    (short) (SeedProvider.value() ^ (0x34921d34 ^ 0xcb6da99e)),
                    (short) (SeedProvider.value() ^ ((~1698619668 & 0x55b3c2b5 | ~1437844149 & 0x653ee114) ^ 0xcf72cef4))));
            Class[] getterTypes = new Class[0];
            Object[] getterArgs = new Object[0];
            int getterMask = (0x30e595b8 | 0x17b114a2) & (~820352440 | ~397481122);
            int getterStep = (0x2c550fa | 0x13240288) & (~46485754 | ~321127048) ^ 0xee1ec272;
            short getterOffset = (short) (SaltProvider.value() ^ (~-659877647 & getterMask | ~getterMask & 0xd8ab10f1));
            int getterSeed = SaltProvider.value();
            // The getter name comes from TextDecoder.decode, and the getter is called with no
            // arguments on the original entry.
            Method getter = getterClass.getMethod(TextDecoder.decode("", getterOffset, (short) (~getterStep & getterSeed | ~getterSeed & getterStep)), getterTypes);
            Object stored;
            try {
                getter.setAccessible(true);
                stored = getter.invoke(entry, getterArgs);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            long storedValue = (Long) stored;
            long inverted = ~expectedValue;
            long remainingWide = remaining;
            // combinedBits works out to expectedValue XOR remaining. The first part is ~expected &
            // remaining. Since -1 - x equals ~x, the second part is ~(remaining | ~expected),
            // which is expected & ~remaining.
            long combinedBits = inverted + remainingWide - (inverted | remainingWide) | -1L - (-1L - ~remaining | -1L - expectedValue);
            long limit = (~2148533670472149655L & 0x1eff56a5371a6e12L | ~2233599207793126930L & 0x1dd11ffd68756a97L)
                    ^ 0x32e4958a090fb7aL;
            // The getter on the original entry must return combinedBits AND limit, again written
            // with the a + b - (a | b) identity.
            if (storedValue != combinedBits + limit - (combinedBits | limit)) {
                return false;
            }
            int copyGetterMask = 0x7ddb9513 ^ 0x2d562580;
            int copyGetterKey = (copyGetterMask | 0xaf72191e) & (~copyGetterMask | ~-1351476962);
            int copyGetterStep = (0x560369f5 | 0x6561a488) & (~1443064309 | ~1700897928);
            int copyGetterStepKey = ~-862120499 & copyGetterStep | ~copyGetterStep & 0xcc9d15cd;
            int copyGetterSeed = SaltProvider.value();
            int copyGetterStepSeed = SaltProvider.value();
            Class<?> copyGetterClass = Class.forName(ApkUtils.decodeText("",
                    (short) (~copyGetterKey & copyGetterSeed | ~copyGetterSeed & copyGetterKey), (short) (~copyGetterStepKey & copyGetterStepSeed | ~copyGetterStepSeed & copyGetterStepKey)));
            Class[] copyGetterTypes = new Class[0];
            Object[] copyGetterArgs = new Object[0];
            short copyGetterOffset = (short) (OffsetProvider.value() ^ (~-1957625388 & 0x74ae81b2 | ~1957593522 & 0x8b5101d4));
            int[] copyGetterCodes = new int["".length()];
            CodePointIterator copyGetterReader = new CodePointIterator("");
            int copyGetterLength = 0;
            while (copyGetterReader.hasNext()) {
                int codePoint = copyGetterReader.next();
                CharMapper mapper = CharMapper.of(codePoint);
                copyGetterCodes[copyGetterLength] = mapper.fromCode(mapper.toCode(codePoint) - ((copyGetterOffset & copyGetterLength) + (copyGetterOffset | copyGetterLength)));
                int increment = 1;
                while (increment != 0) {
                    int bumped = copyGetterLength ^ increment;
                    increment = (copyGetterLength & increment) << 1;
                    copyGetterLength = bumped;
                }
            }
            Method copyGetter = copyGetterClass.getMethod(new String(copyGetterCodes, 0, copyGetterLength), copyGetterTypes);
            Object copyStored;
            try {
                copyGetter.setAccessible(true);
                copyStored = copyGetter.invoke(copy, copyGetterArgs);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            // The copy was built before the setter ran, and its getter must still return
            // expectedValue.
            if (((Long) copyStored).longValue() != expectedValue) {
                return false;
            }
            long invertedExpected = ~expectedValue;
            long patternBase = 0x762ec11e44a9fcddL ^ 0x2333fa875d74be67L;
            long pattern = ~6133123799725555013L & patternBase | ~patternBase & 0x551d3b99e622bd45L;
            // patterned is ~expectedValue AND pattern, by the same a + b - (a | b) identity.
            long patterned = invertedExpected + pattern - (invertedExpected | pattern);
            int copySetterClassMask = ~1686273265 & 0x3ca0eb3 | ~63573683 & 0x64827cf1;
            int copySetterClassKey = ~1732781176 & copySetterClassMask | ~copySetterClassMask & 0x67482478;
            short copySetterClassOffset = (short) (BiasProvider.value() ^ (~1447020555 & 0x563f873a | ~1447003962 & 0x563fc80b));
            int copySetterClassSeed = BiasProvider.value();
            short copySetterClassShift = (short) (~copySetterClassKey & copySetterClassSeed | ~copySetterClassSeed & copySetterClassKey);
            int[] copySetterClassCodes = new int["".length()];
            CodePointIterator copySetterClassReader = new CodePointIterator("");
            int copySetterClassLength = 0;
            while (copySetterClassReader.hasNext()) {
                int codePoint = copySetterClassReader.next();
                CharMapper mapper = CharMapper.of(codePoint);
                int code = mapper.toCode(codePoint);
                // key is copySetterClassOffset plus the position, then plus the code, then plus
                // copySetterClassShift, each added with a carry loop.
                int key = copySetterClassOffset;
                int carry = copySetterClassLength;
                while (carry != 0) {
                    int partial = key ^ carry;
                    carry = (key & carry) << 1;
                    key = partial;
                }
                while (code != 0) {
                    int partial = key ^ code;
                    code = (key & code) << 1;
                    key = partial;
                }
                int extra = copySetterClassShift;
                while (extra != 0) {
                    int partial = key ^ extra;
                    extra = (key & extra) << 1;
                    key = partial;
                }
                copySetterClassCodes[copySetterClassLength] = mapper.fromCode(key);
                int increment = 1;
                while (increment != 0) {
                    int bumped = copySetterClassLength ^ increment;
                    increment = (copySetterClassLength & increment) << 1;
                    copySetterClassLength = bumped;
                }
            }
            Class<?> copySetterClass = Class.forName(new String(copySetterClassCodes, 0, copySetterClassLength));
            Class[] copySetterTypes = {long.class};
            Object[] copySetterArgs = {patterned};
            int copySetterStep = 0x4aa93a11 ^ 0x5a08ad9f;
            short copySetterOffset = (short) (SaltProvider.value() ^ (0x78ebb479 ^ 0x87143731));
            short copySetterShift = (short) (SaltProvider.value() ^ (~-279027992 & copySetterStep | ~copySetterStep & 0xef5e5ee8));
            int[] copySetterCodes = new int["".length()];
            CodePointIterator copySetterReader = new CodePointIterator("");
            int copySetterLength = 0;
            while (copySetterReader.hasNext()) {
                int codePoint = copySetterReader.next();
                CharMapper mapper = CharMapper.of(codePoint);
                int code = mapper.toCode(codePoint);
                // key is (position * copySetterShift) XOR copySetterOffset, and it is added to
                // each code.
                int key = copySetterLength * copySetterShift ^ copySetterOffset;
                copySetterCodes[copySetterLength] = mapper.fromCode((key & code) + (key | code));
                copySetterLength = (copySetterLength & 1) + (copySetterLength | 1);
            }
            Method copySetter = copySetterClass.getMethod(new String(copySetterCodes, 0, copySetterLength), copySetterTypes);
            try {
                copySetter.setAccessible(true);
                // Stores patterned on the copy, so the final read below has a known value to
                // compare.
                copySetter.invoke(copy, copySetterArgs);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            int checkClassMask = (0x46ac0c17 | 0x1da7c46c) & (~1185680407 | ~497534060);
            int checkClassKey = (checkClassMask | 0x5b0beabe) & (~checkClassMask | ~1527507646);
            short checkClassOffset = (short) (PepperProvider.value() ^ ((0x60b42738 | 0x9f1a214) & (~1622419256 | ~166830612) ^ 0x6945f22c));
            int checkClassSeed = PepperProvider.value();
            short checkClassShift = (short) (~checkClassKey & checkClassSeed | ~checkClassSeed & checkClassKey);
            int[] checkClassCodes = new int["".length()];
            CodePointIterator checkClassReader = new CodePointIterator("");
            int checkClassLength = 0;
            while (checkClassReader.hasNext()) {
                int codePoint = checkClassReader.next();
                CharMapper mapper = CharMapper.of(codePoint);
                int code = mapper.toCode(codePoint);
                short[] keys = StringKeys.table;
                short tableEntry = keys[checkClassLength % keys.length];
                // key is position * checkClassShift + checkClassOffset. It is XORed with the
                // cycled table entry and subtracted from the code.
                int key = checkClassLength * checkClassShift + checkClassOffset;
                checkClassCodes[checkClassLength] = mapper.fromCode(code - (~key & tableEntry | ~tableEntry & key));
                checkClassLength = (checkClassLength & 1) + (checkClassLength | 1);
            }
            Class<?> checkClass = Class.forName(new String(checkClassCodes, 0, checkClassLength));
            Class[] checkTypes = new Class[0];
            Object[] checkArgs = new Object[0];
            int checkMask = 0x7899040d ^ 0x1fa3b91f;
            short checkOffset = (short) (PepperProvider.value() ^ (checkMask | 0x673abfd1) & (~checkMask | ~1731903441));
            int[] checkCodes = new int["".length()];
            CodePointIterator checkReader = new CodePointIterator("");
            int checkLength = 0;
            while (checkReader.hasNext()) {
                int codePoint = checkReader.next();
                CharMapper mapper = CharMapper.of(codePoint);
                // Subtracts the position XOR checkOffset from each code.
                checkCodes[checkLength] = mapper.fromCode(mapper.toCode(codePoint) - (~checkLength & checkOffset | ~checkOffset & checkLength));
                int increment = 1;
                while (increment != 0) {
                    int bumped = checkLength ^ increment;
                    increment = (checkLength & increment) << 1;
                    checkLength = bumped;
                }
            }
            Method checkMethod = checkClass.getMethod(new String(checkCodes, 0, checkLength), checkTypes);
            Object checked;
            try {
                checkMethod.setAccessible(true);
                checked = checkMethod.invoke(copy, checkArgs);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            // The last check reads the copy back and requires pattern AND ~expectedValue, the
            // value just stored. If every comparison passed, the entry is accepted.
            if (((Long) checked).longValue() != (pattern & ~expectedValue)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds the table behind primaryTable. It runs during class initialization, before
     * secondaryTable and the static block.
     */
    public static TreeMap<ByteArrayKey, Long> createPrimary() {
        TreeMap<ByteArrayKey, Long> map = new TreeMap<>();
        fillPrimary(map);
        return map;
    }
}
