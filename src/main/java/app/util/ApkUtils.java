/*
 * Inspects Android package files: it lists the APK paths of the running app from its
 * ApplicationInfo, reads X.509 certificates from matching entries of an archive, checks whether a
 * file opens as a zip, and offers small byte and text helpers. Class, method, field and type
 * names, and message texts, are produced at run time by per-character decoding loops and helper
 * decoders. Their keys mix constants with values from seed providers, and the results are reached
 * through reflection, so every reflective step depends on those providers returning the expected
 * seeds. Each reflective call unwraps InvocationTargetException so that the underlying exception
 * reaches the surrounding catch. Most failures end by returning what has been gathered so far
 * instead of throwing, and setSeed writes shared static state in InputState.
 */
package app.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Static helpers only; no instance state is held, and the only state this class writes is
 * InputState.position in setSeed.
 */
public class ApkUtils {
    /**
     * Swaps the high and low bytes of a 16-bit value. The right shift runs on the sign-extended
     * int, so the & 0xFF drops the copied sign bits. For example, 0xAB12 widens to 0xFFFFAB12, >>>
     * 8 gives 0x00FFFFAB, and the mask leaves 0xAB. Meanwhile << 8 keeps 0x1200 after the short
     * cast, giving 0x12AB.
     */
    public static short swapBytes(short value) {
        return (short) ((value << 8) | ((value >>> 8) & 0xFF));
    }

    /**
     * Reads a 4-byte length prefix in the buffer's current byte order and returns that many
     * following bytes through FileUtils.sliceOrThrow. It fails in three cases: fewer than four
     * bytes left, a length larger than what remains after the prefix, or a negative length.
     */
    public static ByteBuffer readSizedBuffer(ByteBuffer buffer) throws IOException {
        // The prefix needs four bytes, and the IOException message ends with how many were
        // actually left.
        if (buffer.remaining() < 4) {
            String part1 = StringDecoder.decodeShifted("",
                    (short) (SeedGenerator.seed() ^ (0x77bd06f1 ^ 0x3b856802 ^ 0x4c3864fc)));
            throw new IOException(part1 + buffer.remaining());
        }
        int length = buffer.getInt();
        // The length is compared with remaining() after getInt has consumed the prefix. With 10
        // bytes left on entry, 6 remain, so a length of 6 is sliced and a length of 7 fails.
        if (length >= 0) {
            if (length <= buffer.remaining()) {
                return FileUtils.sliceOrThrow(buffer, length);
            }
            // Builds the over-length message from a decoded lead text, the requested length, a
            // decoded middle text and the bytes actually remaining; each text's key is a constant
            // mixed with a seed value.
            int key1 = 0x68096a64 ^ 0x97f6b0d2;
            int stateSeed = SeedState.seed();
            int mask = ~1129961067 & 0x777b5ae | ~125285806 & 0x4359d66b;
            int key2 = mask ^ stateSeed;
            int randomSeed1 = SeedRandom.seed();
            int randomSeed2 = SeedRandom.seed();
            String part1 = PairDecoder.decode("", (short) (randomSeed1 ^ key1), (short) (randomSeed2 ^ key2));
            int stateSeed2 = SeedState.seed();
            // (s | c) & (~s | ~c) equals s ^ c, so this key is the seed XOR a constant; the same
            // identity recurs in many key expressions below.
            int key3 = (stateSeed2 | 0xbbd1b8c9) & (~stateSeed2 | ~-1143883575);
            int generatorSeed = SeedGenerator.seed();
            String part2 = part1 + length + TextDecoder.decode("", (short) (generatorSeed ^ key3)) + buffer.remaining();
            throw new IOException(part2);
        }
        // A negative length is rejected with IllegalArgumentException rather than IOException, and
        // its message is decoded inline below.
        int generatorSeed = SeedGenerator.seed();
        int key = (generatorSeed | 0xcd531b79) & (~generatorSeed | ~-850191495);
        int randomSeed = RandomSource.seed();
        short shift = (short) (randomSeed ^ key);
        int[] messageChars = new int["".length()];
        CharCursor messageCursor = new CharCursor("");
        int messageIndex = 0;
        while (messageCursor.hasNext()) {
            int c = messageCursor.nextChar();
            Transform transform = Transform.forIndex(c);
            int value = transform.transform(c);
            // Each character is shifted back by three times shift plus its position and then
            // wrapped by its Transform, so equal input characters decode differently at different
            // indexes.
            int offset = shift + shift + shift;
            messageChars[messageIndex] = transform.wrap(value - (offset + messageIndex));
            messageIndex++;
        }
        throw new IllegalArgumentException(new String(messageChars, 0, messageIndex));
    }

    // Class and member names used below are decoded at run time and reached by reflection.
    public static List loadCertificates(String path) {
        // Collects X.509 certificates from the archive at path, but only from entries whose names
        // start with one decoded prefix and end with one decoded suffix. It returns an empty list
        // if the archive class cannot be loaded or opened, and a partial list if a later step
        // fails. Once opened, the archive is closed on both the normal and the failure path.
        List<X509Certificate> certificates = new ArrayList<>();
        int zipKey1 = 0x58824947 ^ 0xa77dbf24;
        int zipKey2 = (0x2140904 | 0xfdebf1c5) & (~34867460 | ~-34868795);
        // Inline decoder: each character is reduced by its index plus zipShift and then by
        // zipOffset; both come from constants XORed with SeedProvider values.
        short zipShift = (short) (zipKey1 ^ SeedProvider.seed());
        short zipOffset = (short) (zipKey2 ^ SeedProvider.seed());
        int[] zipChars = new int["".length()];
        CharCursor zipCursor = new CharCursor("");
        int zipIndex = 0;
        while (zipCursor.hasNext()) {
            int c = zipCursor.nextChar();
            Transform transform = Transform.forIndex(c);
            int value = transform.transform(c);
            zipChars[zipIndex] = transform.wrap(value - (zipShift + zipIndex) - zipOffset);
            zipIndex++;
        }
        Class<?> zipClass;
        Class[] constructorTypes;
        try {
            zipClass = Class.forName(new String(zipChars, 0, zipIndex));
            constructorTypes = new Class[1];
        } catch (Throwable e) {
            return certificates;
        }
        int pathMask = (0x4f5afb51 | 0x66920e84) & (~1331362641 | ~1720848004);
        int pathKey1 = (pathMask | 0xd637030f) & (~pathMask | ~-701037809);
        int pathKey2 = (0x4e675310 | 0xb198c3f3) & (~1315394320 | ~-1315388429);
        int pathSeed1 = SeedState.seed();
        int pathSeed2 = SeedState.seed();
        // The constructor's single parameter type is decoded separately and loaded by name. The
        // constructor is looked up by exactly that signature and given path.
        String pathTypeName = FileUtils.decodePair("", (short) (pathKey1 ^ pathSeed1), (short) (pathKey2 ^ pathSeed2));
        ZipFile zipFile;
        try {
            constructorTypes[0] = Class.forName(pathTypeName);
            Constructor<?> zipConstructor = zipClass.getConstructor(constructorTypes);
            Object opened;
            try {
                zipConstructor.setAccessible(true);
                opened = zipConstructor.newInstance(new Object[]{path});
            } catch (InvocationTargetException e) {
                // Unwrapping the cause makes a failure inside the constructor, such as a missing
                // or unreadable file, land in the catch below like any other error.
                throw e.getCause();
            }
            // The instance is cast to ZipFile. The close calls further down use this variable,
            // which is why every failure before this point returns instead of continuing.
            zipFile = (ZipFile) opened;
        } catch (Throwable e) {
            return certificates;
        }

        int typeKey1 = ~283995998 & 0x10ed4148 | ~283984200 & 0x10ed6f5e;
        int typeKey2 = 0x47f442cb ^ 0x47f42f49;
        short typeShift = (short) (typeKey1 ^ RandomSource.seed());
        short typeStep = (short) (typeKey2 ^ RandomSource.seed());
        int[] typeChars = new int["".length()];
        CharCursor typeCursor = new CharCursor("");
        int typeIndex = 0;
        while (typeCursor.hasNext()) {
            int c = typeCursor.nextChar();
            Transform transform = Transform.forIndex(c);
            int value = transform.transform(c);
            // The per-character key is a keyTable entry, cycled by index, XORed with twice
            // typeShift plus index times typeStep, then added to the transformed value;
            // decodeString uses the same scheme.
            short tableKey = StringDecoder.keyTable[typeIndex % StringDecoder.keyTable.length];
            int key = typeShift + typeShift + typeIndex * typeStep;
            typeChars[typeIndex] = transform.wrap((key ^ tableKey) + value);
            typeIndex++;
        }
        String certificateType = new String(typeChars, 0, typeIndex);

        try {
            // CertificateFactory.getInstance throws for an unsupported type, which sends control
            // to the failure handler that closes the archive.
            CertificateFactory factory = CertificateFactory.getInstance(certificateType);

            int ownerKey = 0x7c72a202 ^ 0x7c729d04;
            short ownerShift = (short) (SeedTable.seed() ^ ownerKey);
            int[] ownerChars = new int["".length()];
            CharCursor ownerCursor = new CharCursor("");
            int ownerIndex = 0;
            while (ownerCursor.hasNext()) {
                int c = ownerCursor.nextChar();
                Transform transform = Transform.forIndex(c);
                ownerChars[ownerIndex] = transform.wrap(transform.transform(c) - (ownerShift + ownerIndex));
                ownerIndex++;
            }
            Class<?> zipOwner = Class.forName(new String(ownerChars, 0, ownerIndex));

            int entriesKey1 = (0x4e55da6b | 0xb1aa1a03) & (~1314249323 | ~-1314252285);
            int entriesMask = ~1850535057 & 0x5c66d964 | ~1550244196 & 0x6e4cec91;
            int entriesKey2 = ~-841615482 & entriesMask | ~entriesMask & 0xcdd5f786;
            short entriesShift = (short) (entriesKey1 ^ SeedState.seed());
            short entriesOffset = (short) (SeedState.seed() ^ entriesKey2);
            int[] entriesChars = new int["".length()];
            CharCursor entriesCursor = new CharCursor("");
            int entriesIndex = 0;
            while (entriesCursor.hasNext()) {
                int c = entriesCursor.nextChar();
                Transform transform = Transform.forIndex(c);
                int value = transform.transform(c);
                entriesChars[entriesIndex] = transform.wrap(entriesShift + entriesIndex + value + entriesOffset);
                entriesIndex++;
            }
            // A public no-argument method on the decoded owner class is invoked on zipFile, and
            // its result is treated as the entry enumeration.
            Method entriesMethod = zipOwner.getMethod(new String(entriesChars, 0, entriesIndex), new Class[0]);

            Object enumeration;
            try {
                entriesMethod.setAccessible(true);
                enumeration = entriesMethod.invoke(zipFile, new Object[0]);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }

            // The cast is unchecked, so an element that is not a ZipEntry would only fail when
            // nextElement's result is assigned.
            @SuppressWarnings("unchecked")
            Enumeration<ZipEntry> entries = (Enumeration<ZipEntry>) enumeration;

            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();

                // The entry class name, getter name, prefix and suffix are re-decoded for every
                // entry, so the seed providers are consulted again on each iteration.
                int entryKey1 = (0x6470ab50 | 0x9b8f787e) & (~1685105488 | ~-1685096322);
                int entryKey2 = (0x1dd6cb7b | 0xe2294b72) & (~500616059 | ~-500610190);
                short entryShift = (short) (SeedState.seed() ^ entryKey1);
                short entryStep = (short) (SeedState.seed() ^ entryKey2);
                int[] entryChars = new int["".length()];
                CharCursor entryCursor = new CharCursor("");
                int entryIndex = 0;
                while (entryCursor.hasNext()) {
                    int c = entryCursor.nextChar();
                    Transform transform = Transform.forIndex(c);
                    int value = transform.transform(c);
                    int step = entryIndex * entryStep;
                    entryChars[entryIndex] = transform.wrap((step ^ entryShift) + value);
                    entryIndex++;
                }
                Class<?> entryClass = Class.forName(new String(entryChars, 0, entryIndex));

                int nameKey1 = 0x357d8652 ^ 0x3219f8b5 ^ 0x7645908;
                int nameKey2 = 0x37809e8 ^ 0x62bbafae;
                int nameSeed = SeedGenerator.seed();
                String nameMethodName = ArchiveHelper.decodeChained("", (short) (nameSeed ^ nameKey1),
                        (short) (SeedGenerator.seed() ^ (nameKey2 | 0x61c3f396) & (~nameKey2 | ~1640231830)));
                // The getter is resolved on the decoded class rather than on the entry's runtime
                // class, so the entry must be an instance of that class for invoke to succeed.
                Method getNameMethod = entryClass.getMethod(nameMethodName, new Class[0]);

                Object nameObj;
                try {
                    getNameMethod.setAccessible(true);
                    nameObj = getNameMethod.invoke(entry, new Object[0]);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                // A null name would make startsWith throw, which ends the whole scan through the
                // outer handler with the certificates found so far.
                String name = (String) nameObj;

                int prefixKey = 0x4775a0fc ^ 0xb88a29ce;
                short prefixShift = (short) (KeyRegister.seed() ^ prefixKey);
                int[] prefixChars = new int["".length()];
                CharCursor prefixCursor = new CharCursor("");
                int prefixIndex = 0;
                while (prefixCursor.hasNext()) {
                    int c = prefixCursor.nextChar();
                    Transform transform = Transform.forIndex(c);
                    prefixChars[prefixIndex] = transform.wrap(transform.transform(c) - (prefixShift ^ prefixIndex));
                    prefixIndex++;
                }
                String prefix = new String(prefixChars, 0, prefixIndex);

                // Only entries matching both the prefix and the suffix are parsed; all others are
                // passed over without opening a stream.
                if (name.startsWith(prefix)) {
                    short suffixShift = (short) (SeedProvider.seed() ^ ((0x3c4d2393 | 0x3200ed09) & (~1011688339 | ~838921481) ^ 0xf1b25902));
                    int[] suffixChars = new int["".length()];
                    CharCursor suffixCursor = new CharCursor("");
                    int suffixIndex = 0;
                    while (suffixCursor.hasNext()) {
                        int c = suffixCursor.nextChar();
                        Transform transform = Transform.forIndex(c);
                        int value = transform.transform(c);
                        short tableKey = StringDecoder.keyTable[suffixIndex % StringDecoder.keyTable.length];
                        int key = suffixShift + suffixShift + suffixIndex;
                        suffixChars[suffixIndex] = transform.wrap((tableKey ^ key) + value);
                        suffixIndex++;
                    }
                    String suffix = new String(suffixChars, 0, suffixIndex);
                    if (name.endsWith(suffix)) {
                        int streamMask = ~1787316114 & 0x5ad83ad7 | ~1524120279 & 0x6a884792;
                        int streamKey = (streamMask | 0xcfaf81d9) & (~streamMask | ~-810581543);
                        short streamShift = (short) (SeedRandom.seed() ^ streamKey);
                        int[] streamChars = new int["".length()];
                        CharCursor streamCursor = new CharCursor("");
                        int streamIndex = 0;
                        while (streamCursor.hasNext()) {
                            int c = streamCursor.nextChar();
                            Transform transform = Transform.forIndex(c);
                            int value = transform.transform(c);
                            streamChars[streamIndex] = transform.wrap(streamShift + streamIndex + value);
                            streamIndex++;
                        }
                        String streamOwnerName = new String(streamChars, 0, streamIndex);

                        // Entries that cannot be read as a certificate are skipped.
                        try {
                            Class<?> streamOwner = Class.forName(streamOwnerName);
                            Class[] streamTypes = new Class[1];
                            int argMask = 0x2d589482 ^ 0x1d85f8e8;
                            int argKey = (argMask | 0xcf22af7c) & (~argMask | ~-819810436);
                            short argShift = (short) (KeyRegister.seed() ^ (0x50fcc00b | 0xaf0343b2) & (~1358741515 | ~-1358740558));
                            int argSeed = KeyRegister.seed();
                            String argTypeName = KeyDecoder.decode("", argShift, (short) (argKey ^ argSeed));
                            streamTypes[0] = Class.forName(argTypeName);
                            String streamMethodName = ShortKeyDecoder.decodeIndexed("",
                                    (short) (KeySource.seed() ^ (0x1a560395 | 0xe5a9fe47) & (~441844629 | ~-441844153)));
                            // The stream method takes one argument whose type is decoded into
                            // streamTypes[0]. It is invoked on zipFile with the entry itself as
                            // that argument.
                            Method getInputStreamMethod = streamOwner.getMethod(streamMethodName, streamTypes);

                            Object streamObj;
                            try {
                                getInputStreamMethod.setAccessible(true);
                                streamObj = getInputStreamMethod.invoke(zipFile, new Object[]{entry});
                            } catch (InvocationTargetException e) {
                                throw e.getCause();
                            }
                            InputStream inputStream = (InputStream) streamObj;
                            // generateCertificate parses one certificate from the stream. The cast
                            // to X509Certificate means another certificate kind raises
                            // ClassCastException, which the empty catch swallows so the scan moves
                            // on.
                            certificates.add((X509Certificate) factory.generateCertificate(inputStream));
                            inputStream.close();
                        } catch (Exception e) {
                        }
                    }
                }
            }
        } catch (Throwable failure) {
            // Failure path: the archive is closed through a reflectively found no-argument method.
            // Any error from closing is attached to the original failure as suppressed, and that
            // failure is then dropped. The certificates gathered before the failure are returned.
            int closeMask = (0x555141f0 | 0x287311ad) & (~1431388656 | ~678629805);
            int closeKey1 = (closeMask | 0x82ddc91c) & (~closeMask | ~-2099394276);
            int closeMask2 = 0x1df280f2 ^ 0x52f93540;
            int closeKey2 = ~-1326165153 & closeMask2 | ~closeMask2 & 0xb0f4535f;
            int closeSeed1 = SeedProvider.seed();
            int closeSeed2 = SeedProvider.seed();
            String closeOwnerName = PairDecoder.decode("", (short) (closeKey1 ^ closeSeed1),
                    (short) (closeKey2 ^ closeSeed2));
            try {
                Class<?> closeOwner = Class.forName(closeOwnerName);
                int closeNameKey = (~891874142 & 0x34babe3b | ~884653627 & 0x3528eb5e) ^ 0xfe6da5ca;
                int closeNameSeed = KeySource.seed();
                Method closeMethod = closeOwner.getMethod(TextDecoder.decode("", (short) (closeNameKey ^ closeNameSeed)), new Class[0]);
                try {
                    closeMethod.setAccessible(true);
                    closeMethod.invoke(zipFile, new Object[0]);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            } catch (Throwable closeError) {
                try {
                    failure.addSuppressed(closeError);
                } catch (Throwable ignored) {
                }
            }
            return certificates;
        }

        // Normal path: the archive is closed the same way, any close error is ignored, and the
        // full list is returned.
        int closeMask = 0x3a50d1a ^ 0x8b9892c;
        String closeOwnerName = ShortKeyDecoder.decodeShifted("",
                (short) (KeySource.seed() ^ (~-186449243 & closeMask | ~closeMask & 0xf4e302a5)));
        try {
            Class<?> closeOwner = Class.forName(closeOwnerName);
            int closeNameKey = (~1689724397 & 0x588d1d0e | ~1485643022 & 0x64b725ed) ^ 0xc3c5e77b;
            int closeNameSeed = SeedRandom.seed();
            Method closeMethod = closeOwner.getMethod(ShortKeyDecoder.decodeOffset("", (short) (closeNameKey ^ closeNameSeed)), new Class[0]);
            try {
                closeMethod.setAccessible(true);
                closeMethod.invoke(zipFile, new Object[0]);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        } catch (Throwable e) {
        }
        return certificates;
    }

    /**
     * Decodes input one character at a time. The character's Transform maps it to a value,
     * keyTable[i % length] XOR (2 * key1 + i * key2) is added, and the Transform wraps the sum
     * back into range. For key1 = 3 and key2 = 5 at i = 2, the second term is 6 + 10 = 16. The
     * result is built from the first i code points of output, which has input.length() slots.
     */
    public static String decodeString(String input, short key1, short key2) {
        int[] output = new int[input.length()];
        int i = 0;
        CharCursor cursor = new CharCursor(input);
        while (cursor.hasNext()) {
            int tokenValue = cursor.nextChar();
            Transform transform = Transform.forIndex(tokenValue);
            int decodedChar = transform.transform(tokenValue);
            short keyFromTable = StringDecoder.keyTable[i % StringDecoder.keyTable.length];
            int computedKey = (key1 + key1) + (i * key2);
            decodedChar = (keyFromTable ^ computedKey) + decodedChar;
            output[i] = transform.wrap(decodedChar);
            i += 1;
        }
        return new String(output, 0, i);
    }

    /**
     * Lists the APK file paths of the calling app: first a path field of its own ApplicationInfo,
     * then, on API 21 and higher, the entries of an array field appended after it. Errors while
     * obtaining the two Context objects propagate to the caller. Once the list exists, later
     * errors return whatever it holds.
     */
    public static List getInstalledApkPaths() throws Throwable {
        int appKey = (0x42b396b2 | 0x42b3d132) & (~1119065778 | ~1119080754);
        int appSeed = RandomSource.seed();
        // A static no-argument method, found with getDeclaredMethod by decoded class and method
        // names, is invoked with a null receiver. Its result is cast to Context and supplies the
        // package name to look up.
        Class<?> appClass = Class.forName(StringDecoder.decodeOffset("", (short) (appKey ^ appSeed)));
        int tableSeed = SeedTable.seed();
        int appMethodKey = ~-714650284 & tableSeed | ~tableSeed & 0xd5674d54;
        int generatorSeed = SeedGenerator.seed();
        Method appMethod = appClass.getDeclaredMethod(StringDecoder.decodeShifted("", (short) (generatorSeed ^ appMethodKey)), new Class[0]);
        Object appInstance;
        try {
            appMethod.setAccessible(true);
            appInstance = appMethod.invoke(null, new Object[0]);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
        String packageName = ((Context) appInstance).getPackageName();

        int contextMask = 0x70377787 ^ 0x2e9d7893;
        int contextKey = (contextMask | 0x5eaa516e) & (~contextMask | ~1588220270);
        short contextShift = (short) (contextKey ^ SeedTable.seed());
        short contextOffset = (short) (SeedTable.seed() ^ ((0x334e2f96 | 0x7adfce4e) & (~860762006 | ~2061487694) ^ 0x4991bdc3));
        int[] contextChars = new int["".length()];
        CharCursor contextCursor = new CharCursor("");
        int contextIndex = 0;
        while (contextCursor.hasNext()) {
            int c = contextCursor.nextChar();
            Transform transform = Transform.forIndex(c);
            contextChars[contextIndex] = transform.wrap(transform.transform(c) - (contextShift + contextIndex) - contextOffset);
            contextIndex++;
        }
        Class<?> contextClass = Class.forName(new String(contextChars, 0, contextIndex));

        int contextMethodMask = ~329112018 & 0x70d45955 | ~1892964693 & 0x139dd9d2;
        int contextMethodKey = (contextMethodMask | 0x9cb64aa3) & (~contextMethodMask | ~-1665774941);
        short contextMethodShift = (short) (contextMethodKey ^ SeedRandom.seed());
        short contextMethodOffset = (short) (SeedRandom.seed() ^ ((0x5fc4ba78 | 0x75eb07b9) & (~1606728312 | ~1978337209) ^ 0xd5d07c75));
        int[] contextMethodChars = new int["".length()];
        CharCursor contextMethodCursor = new CharCursor("");
        int contextMethodIndex = 0;
        while (contextMethodCursor.hasNext()) {
            int c = contextMethodCursor.nextChar();
            Transform transform = Transform.forIndex(c);
            int value = transform.transform(c);
            contextMethodChars[contextMethodIndex] = transform.wrap(value - (contextMethodShift + contextMethodIndex) + contextMethodOffset);
            contextMethodIndex++;
        }
        Object contextInstance;
        // A second static no-argument method, resolved the same way from separately decoded names,
        // supplies the Context whose PackageManager is queried.
        Method contextMethod = contextClass.getDeclaredMethod(new String(contextMethodChars, 0, contextMethodIndex), new Class[0]);
        try {
            contextMethod.setAccessible(true);
            contextInstance = contextMethod.invoke(null, new Object[0]);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }

        PackageManager packageManager = ((Context) contextInstance).getPackageManager();
        List apkPaths = new ArrayList();

        int managerMask = ~477921130 & 0x6a328d80 | ~1781697920 & 0x1c7c7f6a;
        int managerKey = (managerMask | 0x89b13f03) & (~managerMask | ~-1984872701);
        short managerShift = (short) (KeyRegister.seed() ^ (~-2145640575 & 0x7fe3d739 | ~2145638201 & 0x801c1f81));
        int managerSeed = KeyRegister.seed();
        // decodeString is called with managerShift as key1 and the seed-derived value as key2.
        String managerClassName = decodeString("", managerShift, (short) (managerKey ^ managerSeed));
        Class<?> managerClass;
        Class[] infoTypes;
        try {
            managerClass = Class.forName(managerClassName);
            // infoTypes describes a two-parameter signature: a decoded type for the first
            // parameter and int for the second.
            infoTypes = new Class[2];
        } catch (Throwable e) {
            return apkPaths;
        }
        String nameTypeName = StringDecoder.decodeMasked("",
                (short) (RandomSource.seed() ^ (0x55332916 ^ 0x267dd06b ^ 0x734ea070)));
        Object[] infoArgs;
        try {
            infoTypes[0] = Class.forName(nameTypeName);
            infoTypes[1] = int.class;
            // The arguments are the package name from the first Context and flags 0; the int is
            // boxed for invoke.
            infoArgs = new Object[]{packageName, 0};
        } catch (Throwable e) {
            return apkPaths;
        }
        int infoMask = (0x4fafe641 | 0x2e16038a) & (~1336927809 | ~773194634);
        String infoMethodName = DualKeyDecoder.decode("",
                (short) (SeedState.seed() ^ (infoMask | 0x9e46573c) & (~infoMask | ~-1639557316)),
                (short) (SeedState.seed() ^ (0x18243859 | 0xe7dbddff) & (~405026905 | ~-405021185)));

        ApplicationInfo applicationInfo;
        try {
            // getMethod finds only public methods, so the decoded name must match a public method
            // with exactly the (decoded type, int) signature.
            Method getApplicationInfoMethod = managerClass.getMethod(infoMethodName, infoTypes);
            Object infoObj;
            try {
                getApplicationInfoMethod.setAccessible(true);
                infoObj = getApplicationInfoMethod.invoke(packageManager, infoArgs);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            // If the lookup, the call or the cast to ApplicationInfo fails, the still-empty list
            // is returned.
            applicationInfo = (ApplicationInfo) infoObj;
        } catch (Throwable e) {
            return apkPaths;
        }

        int fieldKey = (0x4942551b | 0x61effc7a) & (~1229083931 | ~1643117690) ^ 0xd7525994;
        short fieldOwnerShift = (short) (SeedProvider.seed() ^ (0x49857289 | 0xb67ad7d6) & (~1233482377 | ~-1233463338));
        int fieldSeed = SeedProvider.seed();
        String fieldOwnerName = PairDecoder.decodeMixed("", fieldOwnerShift, (short) (fieldSeed ^ fieldKey));
        int pathFieldKey = ~-1696560383 & 0x651f75f7 | ~1696560631 & 0x9ae08b01;
        int pathFieldSeed = SeedRandom.seed();
        String pathFieldName = ArchiveHelper.decodeChained("", (short) (pathFieldSeed ^ pathFieldKey),
                (short) (SeedRandom.seed() ^ (~-624257309 & 0x25357d19 | ~624262425 & 0xdaca96e3)));
        Object pathValue = null;
        try {
            Class<?> fieldOwner = Class.forName(fieldOwnerName);
            Field field;
            if (1 != 0) {
                // getField resolves only public fields, including inherited ones, on the decoded
                // owner class.
                field = fieldOwner.getField(pathFieldName);
            } else {
                field = fieldOwner.getDeclaredField(pathFieldName);
            }
            field.setAccessible(true);
            // If any step above fails, pathValue stays null.
            pathValue = field.get(applicationInfo);
        } catch (Throwable e) {
        }

        try {
            // A null pathValue casts and adds without error, so the list can hold a null first
            // entry. Only a non-String value makes the cast fail, which returns the list still
            // empty.
            apkPaths.add((String) pathValue);
        } catch (Throwable e) {
            return apkPaths;
        }

        // Extra paths are read only on API level 21 and above; on older levels the list holds the
        // single path.
        if (Build.VERSION.SDK_INT >= 21) {
            short splitOwnerShift = (short) (KeyRegister.seed() ^ ((~336985398 & 0x19ace72 | ~26922610 & 0x1415fd36) ^ 0xea70feca));
            int[] splitOwnerChars = new int["".length()];
            CharCursor splitOwnerCursor = new CharCursor("");
            int splitOwnerIndex = 0;
            while (splitOwnerCursor.hasNext()) {
                int c = splitOwnerCursor.nextChar();
                Transform transform = Transform.forIndex(c);
                // Each character is reduced by splitOwnerShift XOR its index before wrapping.
                splitOwnerChars[splitOwnerIndex] = transform.wrap(transform.transform(c) - (splitOwnerShift ^ splitOwnerIndex));
                splitOwnerIndex++;
            }
            String splitOwnerName = new String(splitOwnerChars, 0, splitOwnerIndex);

            int splitMask = (0x79775b5d | 0x16901a5a) & (~2037865309 | ~378542682);
            int splitKey = ~1877415280 & splitMask | ~splitMask & 0x6fe71570;
            short splitShift = (short) (SeedGenerator.seed() ^ splitKey);
            int[] splitFieldChars = new int["".length()];
            CharCursor splitFieldCursor = new CharCursor("");
            int splitFieldIndex = 0;
            while (splitFieldCursor.hasNext()) {
                int c = splitFieldCursor.nextChar();
                Transform transform = Transform.forIndex(c);
                int value = transform.transform(c);
                short tableKey = StringDecoder.keyTable[splitFieldIndex % StringDecoder.keyTable.length];
                int key = splitShift + splitShift + splitFieldIndex;
                splitFieldChars[splitFieldIndex] = transform.wrap((tableKey ^ key) + value);
                splitFieldIndex++;
            }
            String splitFieldName = new String(splitFieldChars, 0, splitFieldIndex);

            Object splitValue = null;
            try {
                Class<?> splitOwner = Class.forName(splitOwnerName);
                Field field;
                if (1 != 0) {
                    field = splitOwner.getField(splitFieldName);
                } else {
                    field = splitOwner.getDeclaredField(splitFieldName);
                }
                field.setAccessible(true);
                splitValue = field.get(applicationInfo);
            } catch (Throwable e) {
            }
            try {
                // The value must be a String[]. A null array makes Arrays.asList throw, and the
                // catch then returns the list with only the first path.
                apkPaths.addAll(Arrays.asList((String[]) splitValue));
            } catch (Throwable e) {
                return apkPaths;
            }
        }

        return apkPaths;
    }

    /**
     * Returns true only when a zip instance can be built from file through a decoded one-argument
     * constructor and then closed through a decoded no-argument method. Any Exception along the
     * way yields false, including one thrown inside the constructor or close and unwrapped from
     * InvocationTargetException. An Error from those calls is not caught and leaves the method.
     */
    public static boolean tryOpenZip(File file) throws Throwable {
        int zipKey = 0x6e7f97ae ^ 0x9180039c;
        short zipShift = (short) (zipKey ^ SeedProvider.seed());
        int[] zipChars = new int["".length()];
        CharCursor zipCursor = new CharCursor("");
        int zipIndex = 0;
        while (zipCursor.hasNext()) {
            int c = zipCursor.nextChar();
            Transform transform = Transform.forIndex(c);
            int value = transform.transform(c);
            // Here the index is XORed with zipShift, and the result is added to the transformed
            // value.
            zipChars[zipIndex] = transform.wrap((zipIndex ^ zipShift) + value);
            zipIndex++;
        }
        Class<?> zipClass;
        Class[] constructorTypes;
        try {
            zipClass = Class.forName(new String(zipChars, 0, zipIndex));
            constructorTypes = new Class[1];
        } catch (Exception e) {
            return false;
        }
        int fileTypeKey = ~-1584987942 & 0x5e7891ce | ~1584959950 & 0xa18700da;
        int fileTypeSeed = SeedProvider.seed();
        String fileTypeName = ShortKeyDecoder.decodeShifted("", (short) (fileTypeSeed ^ fileTypeKey));

        Object zipFile;
        try {
            constructorTypes[0] = Class.forName(fileTypeName);
            Constructor<?> zipConstructor = zipClass.getConstructor(constructorTypes);
            try {
                zipConstructor.setAccessible(true);
                // The created instance is kept as Object without a cast, and it is closed only
                // through the reflective method below.
                zipFile = zipConstructor.newInstance(new Object[]{file});
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        } catch (Exception e) {
            return false;
        }

        String ownerName = ShortKeyDecoder.decodeOffset("",
                (short) (SeedRandom.seed() ^ (~-1340146913 & 0x4fe10346 | ~1340146502 & 0xb01efb1f)));
        Class<?> zipOwner;
        try {
            zipOwner = Class.forName(ownerName);
        } catch (Exception e) {
            return false;
        }
        int closeKey1 = 0x7b5a1b1d ^ 0x84a5a717;
        int closeKey2 = (0x4d14b81e | 0xb2eb07bd) & (~1293203486 | ~-1293219907);
        short closeShift = (short) (closeKey1 ^ KeyRegister.seed());
        short closeOffset = (short) (KeyRegister.seed() ^ closeKey2);
        int[] closeChars = new int["".length()];
        CharCursor closeCursor = new CharCursor("");
        int closeIndex = 0;
        while (closeCursor.hasNext()) {
            int c = closeCursor.nextChar();
            Transform transform = Transform.forIndex(c);
            int value = transform.transform(c);
            // The close-name key adds closeShift and the index to the value, then subtracts
            // closeOffset.
            closeChars[closeIndex] = transform.wrap(closeShift + closeIndex + value - closeOffset);
            closeIndex++;
        }
        String closeMethodName = new String(closeChars, 0, closeIndex);

        try {
            Method closeMethod = zipOwner.getMethod(closeMethodName, new Class[0]);
            try {
                closeMethod.setAccessible(true);
                closeMethod.invoke(zipFile, new Object[0]);
                // true is returned only after close completes; a close that throws an Exception
                // falls through to false.
                return true;
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * XORs both arrays in place with the four bytes derived from key's hash, cycling through them
     * with i % 4, which assumes keyBytes holds at least four bytes. Both loop bodies are XOR
     * written as other identities: (~a & b) | (a & ~b) and (a | b) & (~a | ~b) each equal a ^ b.
     * Calling it again with the same key restores the data; for example, 0x5A with key byte 0x0F
     * becomes 0x55 and then 0x5A again.
     */
    public static void xorWithKey(byte[] data1, byte[] data2, String key) {
        int hash = AssetExtractor.hashString(key);
        byte[] keyBytes = ArchiveHelper.intToBytes(hash);

        for (int i = 0; i < data1.length; i++) {
            data1[i] = (byte) ((~data1[i] & keyBytes[i % 4]) | (data1[i] & ~keyBytes[i % 4]));
        }

        for (int i = 0; i < data2.length; i++) {
            data2[i] = (byte) ((data2[i] | keyBytes[i % 4]) & (~data2[i] | ~keyBytes[i % 4]));
        }
    }

    /**
     * Reads the file line by line and appends each line followed by a decoded separator. readLine
     * drops the original terminators, so a three-line file yields line, separator, line,
     * separator, line, separator. Any error, including a missing file, is swallowed and whatever
     * was appended so far is returned, so an unreadable file gives an empty string.
     */
    public static String readFileText(String file) {
        StringBuilder sb = new StringBuilder();
        try {
            FileReader fr = new FileReader(file);
            try {
                BufferedReader br = new BufferedReader(fr);
                try {
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                        int mask = (0x30cb083f | 0x35dc0b09) & (~818612287 | ~903613193);
                        int separatorKey = ~-85423744 & mask | ~mask & 0xfae88980;
                        int separatorSeed = SeedProvider.seed();
                        // The separator is decoded again for every line, consulting SeedProvider
                        // each time.
                        sb.append(TextDecoder.decode("", (short) (separatorKey ^ separatorSeed)));
                    }
                } finally {
                    // The finally blocks close the reader chain even when a read fails partway.
                    br.close();
                }
            } finally {
                fr.close();
            }
        } catch (Throwable e) {
        }
        return sb.toString();
    }

    /**
     * Stores seed into the static InputState.position, replacing any earlier value for all code
     * that reads it.
     */
    public static void setSeed(int seed) {
        InputState.position = seed;
    }

}
