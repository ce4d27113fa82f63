/*
 * Keeps a running CRC32, an EntryRegistry and a JSONObject store for a session, and applies text
 * updates to them. The constructor creates the three objects and assigns each one to a public
 * field found by reflective name lookup. applyUpdate reads them back the same way before every
 * use. An update checksums the given text, resets the CRC, formats the checksum into a key, and
 * stops unless the registry's map holds that key. For a matching entry it makes sure the store has
 * a JSONObject under the entry's name, then passes that object and the entry's label to
 * JsonStore2.ensureObject.
 */
package app.util;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.zip.CRC32;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances share state only through the three public fields below. Nothing in this class writes
 * them directly, so their values depend on the constructor's reflective assignments succeeding.
 */
public class SyncSession implements MarkerInterface {
    // Public and kept under these names: they are written and read through reflective field lookup.
    public EntryRegistry ZD;
    /**
     * Stays null until a reflective set assigns it, because no line writes it by name.
     */
    public JSONObject uD;
    /**
     * Holds a CRC32 whose running state applyUpdate feeds, reads and resets on each call, when the
     * reflective lookups reach this field.
     */
    public CRC32 vD;

    /**
     * Builds each object first, then derives a class name and a field name and stores the object
     * with Field.set. The three blocks are independent, so one failed assignment leaves its field
     * null without stopping the others.
     */
    public SyncSession() {
        CRC32 crc = new CRC32();
        int crcClassMask = (0x79b5aa97 | 0x3e90fa78) & (~2041948823 | ~1049688696);
        int crcClassStep = ~-1587379605 & 0x5e9d7f52 | ~1587380050 & 0xa162826b;
        // The key and offset come from BaseSeed values combined with constants and truncated to
        // short, so only their low 16 bits reach the loop below.
        short crcClassKey = (short) (BaseSeed.nextSeed() ^ (crcClassMask | 0xb8dacd65) & (~crcClassMask | ~-1193620123));
        int crcClassSeed = BaseSeed.nextSeed();
        short crcClassOffset = (short) (crcClassSeed ^ crcClassStep);
        int[] crcClassChars = new int["".length()];
        CodePointIterator crcClassReader = new CodePointIterator("");
        int crcClassLength = 0;
        // For each code point, its Transform maps it to a working value. The key plus the current
        // index is subtracted, the offset is added, and reverse maps the result back. At index 3
        // the shift is key + 3 less the offset, so equal input characters at different positions
        // decode differently.
        while (crcClassReader.hasNext()) {
            int codePoint = crcClassReader.next();
            Transform transform = Transform.forIndex(codePoint);
            crcClassChars[crcClassLength] = transform.reverse(
                    transform.transform(codePoint) - (crcClassKey + crcClassLength) + crcClassOffset);
            crcClassLength++;
        }
        // Only the first crcClassLength ints form the name. The String constructor treats each one
        // as a code point and throws IllegalArgumentException for an invalid one, outside any try.
        String crcClassName = new String(crcClassChars, 0, crcClassLength);
        int crcFieldMask = 0x2dd1b0dc ^ 0x2dd1db76;
        int crcFieldSeed = SaltSeed.nextSeed();
        String crcFieldName = KeyedDecoder.decode("", (short) (crcFieldMask ^ crcFieldSeed),
                (short) (SaltSeed.nextSeed() ^ (~114830041 & 0x6d8376d | ~114833261 & 0x6d82ad9)));
        try {
            // Class.forName loads the class by its binary name. A ClassNotFoundException is
            // swallowed by the catch below, which leaves the CRC field unassigned.
            Class<?> clazz = Class.forName(crcClassName);
            Field field;
            if (true) {
                // getField searches only public members, including inherited ones. An unknown name
                // throws NoSuchFieldException, which the catch absorbs.
                field = clazz.getField(crcFieldName);
            } else {
                field = clazz.getDeclaredField(crcFieldName);
            }
            // For a public field setAccessible changes nothing. If it throws, for instance under
            // module access rules, the catch skips the assignment.
            field.setAccessible(true);
            // With this as the target, an instance field must belong to a class this object is an
            // instance of. A static field ignores the target, and a value of the wrong type throws
            // IllegalArgumentException.
            field.set(this, crc);
        } catch (Throwable t) {
        }

        // Follows the same pattern as the CRC block. The decode loop subtracts the key plus the
        // index with no extra offset, and the key comes from SeedGenerator2.
        EntryRegistry registry = new EntryRegistry();
        int registryClassMask = (0xb7ae4cc | 0xf3c0021) & (~192603340 | ~255590433);
        int registryClassStep = ~-71751519 & registryClassMask | ~registryClassMask & 0xfbb928a1;
        int registryClassSeed = SeedGenerator2.nextSeedShort();
        short registryClassKey = (short) (registryClassStep ^ registryClassSeed);
        int[] registryClassChars = new int["".length()];
        CodePointIterator registryClassReader = new CodePointIterator("");
        int registryClassLength = 0;
        while (registryClassReader.hasNext()) {
            int codePoint = registryClassReader.next();
            Transform transform = Transform.forIndex(codePoint);
            int value = transform.transform(codePoint);
            registryClassChars[registryClassLength] = transform.reverse(value - (registryClassKey + registryClassLength));
            registryClassLength++;
        }
        String registryClassName = new String(registryClassChars, 0, registryClassLength);
        int registryFieldMask = (0x376334b6 | 0x76d4f972) & (~929248438 | ~1993668978);
        int registryFieldKey = ~1102550027 & registryFieldMask | ~registryFieldMask & 0x41b7940b;
        int registryFieldStepMask = ~1782188946 & 0x5eebe449 | ~1592517705 & 0x6a3a0b92;
        int registryFieldStep = (registryFieldStepMask | 0x34d1eea2) & (~registryFieldStepMask | ~886173346);
        int registryFieldSeed = SaltSeed.nextSeed();
        int registryFieldSalt = SaltSeed.nextSeed();
        // Decoding of the field name is delegated to SaltedDecoder with two short keys, each a
        // SaltSeed value XORed with a derived constant.
        String registryFieldName = SaltedDecoder.decode("", (short) (registryFieldKey ^ registryFieldSeed),
                (short) (registryFieldSalt ^ registryFieldStep));
        try {
            Class<?> clazz = Class.forName(registryClassName);
            Field field;
            if (true) {
                field = clazz.getField(registryFieldName);
            } else {
                field = clazz.getDeclaredField(registryFieldName);
            }
            field.setAccessible(true);
            field.set(this, registry);
        } catch (Throwable t) {
        }

        // The store starts empty. applyUpdate later adds one child object per entry name.
        JSONObject entries = new JSONObject();
        int entriesClassMask = 0x5fddbe40 ^ 0x6bb21b3c ^ 0x346fe5f1;
        int entriesClassSeed = SaltSeed.nextSeed();
        String entriesClassName = MixedDecoder.decodeStepped("", (short) (entriesClassMask ^ entriesClassSeed),
                (short) (SaltSeed.nextSeed() ^ (~1566140604 & 0x5d591724 | ~1566119716 & 0x5d5968bc)));
        int entriesFieldMask = ~26839024 & 0x5447a82c | ~1413982252 & 0x19987f0;
        int entriesFieldKey = ~1440620743 & entriesFieldMask | ~entriesFieldMask & 0x55de20c7;
        int entriesFieldStep = ~423932259 & 0xc2df17f | ~204337535 & 0x1944b163;
        int entriesFieldSeed = SaltSeed.nextSeed();
        // Both names here come from helper decoders, MixedDecoder.decodeStepped and
        // ArchiveHelper.decodeName, rather than from an inline loop.
        String entriesFieldName = ArchiveHelper.decodeName("", (short) (entriesFieldKey ^ entriesFieldSeed),
                (short) (SaltSeed.nextSeed() ^ (~359207142 & entriesFieldStep | ~entriesFieldStep & 0x156910e6)));
        try {
            Class<?> clazz = Class.forName(entriesClassName);
            Field field;
            if (true) {
                field = clazz.getField(entriesFieldName);
            } else {
                field = clazz.getDeclaredField(entriesFieldName);
            }
            field.setAccessible(true);
            field.set(this, entries);
        } catch (Throwable t) {
        }
    }

    /**
     * Processes one piece of text. Its CRC32 becomes the lookup key, and only a known key leads to
     * any change in the JSON store. Each step reads a field afresh by reflection, so a failed
     * lookup leaves the local null and the cast and call that follow throw NullPointerException. A
     * null s also throws there, from s.getBytes().
     */
    public void applyUpdate(String s) {
        int crcClassMask = (~527126625 & 0x519fb245 | ~1369420357 & 0x1f6b5061) ^ 0xb10b65db;
        int crcClassSeed = MaskSeed.nextSeed();
        String crcClassName = SingleDecoder.decode("", (short) (crcClassMask ^ crcClassSeed));
        int crcFieldMask = (0x545a765c | 0xaba5bfbd) & (~1415214684 | ~-1415200835);
        int crcFieldSeed = MaskSeed.nextSeed();
        String crcFieldName = MixedDecoder.decodeSingle("", (short) (crcFieldMask ^ crcFieldSeed));
        Object crcValue = null;
        try {
            Class<?> clazz = Class.forName(crcClassName);
            Field field;
            if (true) {
                field = clazz.getField(crcFieldName);
            } else {
                field = clazz.getDeclaredField(crcFieldName);
            }
            field.setAccessible(true);
            crcValue = field.get(this);
        } catch (Throwable t) {
        }
        ((CRC32) crcValue).update(s.getBytes());

        // The CRC has just been fed s.getBytes() in the platform default charset and is now read
        // back for its value. That read must come before the reset below, since after a reset
        // getValue is 0.
        String checksumClassName = StringDecoder.decode("", (short) (BaseSeed.nextSeed() ^ (0x17058061 ^ 0xe8fa1973)));
        int checksumFieldMask = (0x510df8e9 | 0x510dd7e9) & (~1359870185 | ~1359861737);
        int checksumFieldSeed = SaltSeed.nextSeed();
        String checksumFieldName = OffsetDecoder.decode("", (short) (checksumFieldMask ^ checksumFieldSeed),
                (short) (SaltSeed.nextSeed() ^ ((0x20ae3822 | 0x5a53e8b2) & (~548288546 | ~1515448498) ^ 0x7afdfb5c)));
        Object checksumValue = null;
        try {
            Class<?> clazz = Class.forName(checksumClassName);
            Field field;
            if (true) {
                field = clazz.getField(checksumFieldName);
            } else {
                field = clazz.getDeclaredField(checksumFieldName);
            }
            field.setAccessible(true);
            checksumValue = field.get(this);
        } catch (Throwable t) {
        }
        // getValue returns the unsigned 32-bit CRC in a long, and the int cast keeps those 32
        // bits. ByteBuffer.getInt reads big-endian, so the result depends on the byte order
        // intToByteArrayLE writes. For text "abc", whose CRC is 0x352441C2, a little-endian array
        // would read back as 0xC2412435.
        int checksum = ByteBuffer.wrap(ArchiveHelper.intToByteArrayLE((int) ((CRC32) checksumValue).getValue())).getInt();

        // The reset key comes from SaltSeed. This loop adds the index XOR the key to the
        // transformed value instead of subtracting a shift, so index 0 adds the key itself.
        short resetClassKey = (short) (SaltSeed.nextSeed() ^ (0x79d7d0ad ^ 0x430d98e ^ 0x7de7304d));
        int[] resetClassChars = new int["".length()];
        CodePointIterator resetClassReader = new CodePointIterator("");
        int resetClassLength = 0;
        while (resetClassReader.hasNext()) {
            int codePoint = resetClassReader.next();
            Transform transform = Transform.forIndex(codePoint);
            int value = transform.transform(codePoint);
            int mask = resetClassLength ^ resetClassKey;
            resetClassChars[resetClassLength] = transform.reverse(mask + value);
            resetClassLength++;
        }
        String resetClassName = new String(resetClassChars, 0, resetClassLength);
        int resetFieldMask = 0x522c1332 ^ 0xadd3d441;
        int resetFieldSeed = BaseSeed.nextSeed();
        String resetFieldName = TextDecoder.decodeName("", (short) (resetFieldSeed ^ resetFieldMask));
        Object resetValue = null;
        try {
            Class<?> clazz = Class.forName(resetClassName);
            Field field;
            if (true) {
                field = clazz.getField(resetFieldName);
            } else {
                field = clazz.getDeclaredField(resetFieldName);
            }
            field.setAccessible(true);
            // The reset makes every call checksum only its own text rather than all text seen so
            // far. It happens before the registry check, so it runs even when the key is unknown.
            resetValue = field.get(this);
        } catch (Throwable t) {
        }
        ((CRC32) resetValue).reset();

        // The registry key is built from the checksum of the given text.
        Object[] formatArgs = {checksum};
        // The format string is decoded from a FormatSeed value. The boxed checksum in formatArgs
        // is its only argument, so each checksum maps to one fixed key.
        int formatMask = (~310162 & 0x73a74b9a | ~1940343706 & 0x4bb92) ^ 0x73a39282;
        int formatSeed = FormatSeed.nextSeed();
        String key = String.format(TextDecoder.decodeFormat("", (short) (formatSeed ^ formatMask)), formatArgs);

        int lookupClassMask = (0x696224fc | 0x969dee96) & (~1768039676 | ~-1768034666);
        int lookupClassStep = ~-823252375 & 0x31119e1c | ~823238172 & 0xceee2a69;
        int lookupClassSeed = BaseSeed.nextSeed();
        int lookupClassSalt = BaseSeed.nextSeed();
        String lookupClassName = MixedDecoder.decodeDouble("", (short) (lookupClassMask ^ lookupClassSeed),
                (short) (lookupClassStep ^ lookupClassSalt));
        String lookupFieldName = MaskDecoder.decode("",
                (short) (MaskSeed.nextSeed() ^ (~-1198187178 & 0x476adc4e | ~1198185550 & 0xb8951d56)));
        Object lookupValue = null;
        try {
            Class<?> clazz = Class.forName(lookupClassName);
            Field field;
            if (true) {
                field = clazz.getField(lookupFieldName);
            } else {
                field = clazz.getDeclaredField(lookupFieldName);
            }
            field.setAccessible(true);
            lookupValue = field.get(this);
        } catch (Throwable t) {
        }
        // loadMapField's map must contain the exact formatted key. Otherwise the method returns
        // with the CRC already reset and the store untouched.
        if (!((EntryRegistry) lookupValue).loadMapField().containsKey(key)) {
            return;
        }

        int entryClassMask = (0x7b6f6629 | 0x12d657ac) & (~2070898217 | ~316037036);
        int entryClassStep = (entryClassMask | 0x69b93fdd) & (~entryClassMask | ~1773748189);
        int entryClassSeed = StepSeed.nextSeed();
        short entryClassKey = (short) (entryClassSeed ^ entryClassStep);
        int[] entryClassChars = new int["".length()];
        CodePointIterator entryClassReader = new CodePointIterator("");
        int entryClassLength = 0;
        while (entryClassReader.hasNext()) {
            int codePoint = entryClassReader.next();
            Transform transform = Transform.forIndex(codePoint);
            int value = transform.transform(codePoint);
            // The shift is three times the key plus the index, so with key k, index 1 subtracts 3k
            // + 1.
            int shift = entryClassKey + entryClassKey + entryClassKey + entryClassLength;
            entryClassChars[entryClassLength] = transform.reverse(value - shift);
            entryClassLength++;
        }
        String entryClassName = new String(entryClassChars, 0, entryClassLength);
        int entryFieldMask = (0x38bf42f | 0x6768ce69) & (~59503663 | ~1734921833);
        int entryFieldStep = ~-1692610246 & entryFieldMask | ~entryFieldMask & 0x9b1cd13a;
        int entryFieldSeed = SeedGenerator2.nextSeedShort();
        short entryFieldKey = (short) (entryFieldSeed ^ entryFieldStep);
        int[] entryFieldChars = new int["".length()];
        CodePointIterator entryFieldReader = new CodePointIterator("");
        int entryFieldLength = 0;
        while (entryFieldReader.hasNext()) {
            int codePoint = entryFieldReader.next();
            Transform transform = Transform.forIndex(codePoint);
            int value = transform.transform(codePoint);
            // This loop doubles the key instead, so index 2 subtracts 2k + 2.
            int doubledKey = entryFieldKey + entryFieldKey;
            entryFieldChars[entryFieldLength] = transform.reverse(value - (doubledKey + entryFieldLength));
            entryFieldLength++;
        }
        String entryFieldName = new String(entryFieldChars, 0, entryFieldLength);
        Object entryValue = null;
        try {
            Class<?> clazz = Class.forName(entryClassName);
            Field field;
            if (true) {
                field = clazz.getField(entryFieldName);
            } else {
                field = clazz.getDeclaredField(entryFieldName);
            }
            field.setAccessible(true);
            entryValue = field.get(this);
        } catch (Throwable t) {
        }
        // The value under the key must be a ReflectiveHolder, or the cast throws
        // ClassCastException. A null value stored under the key would make getName throw
        // NullPointerException.
        ReflectiveHolder entry = (ReflectiveHolder) ((EntryRegistry) entryValue).loadMapField().get(key);
        // The entry's name is the key into the JSON store, both for the existence check and for
        // the child object created below.
        String name = entry.getName();

        int storeClassMask = (0x71fe659e | 0x8e01f1d7) & (~1912497566 | ~-1912475177);
        int storeClassStep = 0x71ddceaa ^ 0xd0ccded;
        int storeClassSeed = OffsetSeed.nextSeed();
        short storeClassKey = (short) (storeClassSeed ^ storeClassMask);
        short storeClassOffset = (short) (OffsetSeed.nextSeed() ^ (~-2094090490 & storeClassStep | ~storeClassStep & 0x832eb706));
        int[] storeClassChars = new int["".length()];
        CodePointIterator storeClassReader = new CodePointIterator("");
        int storeClassLength = 0;
        while (storeClassReader.hasNext()) {
            int codePoint = storeClassReader.next();
            Transform transform = Transform.forIndex(codePoint);
            int value = transform.transform(codePoint);
            // The key, the index and the offset are all subtracted here.
            storeClassChars[storeClassLength] = transform.reverse(value - (storeClassKey + storeClassLength) - storeClassOffset);
            storeClassLength++;
        }
        String storeClassName = new String(storeClassChars, 0, storeClassLength);
        int storeFieldKey = 0x93fed38 ^ 0x93fee0c;
        int storeFieldStep = (~1128607795 & 0x77c466a4 | ~2009360036 & 0x43453033) ^ 0x34815738;
        int storeFieldSeed = SaltSeed.nextSeed();
        int storeFieldSalt = SaltSeed.nextSeed();
        String storeFieldName = PairDecoder.decode("", (short) (storeFieldKey ^ storeFieldSeed),
                (short) (storeFieldSalt ^ storeFieldStep));
        Object storeValue = null;
        try {
            Class<?> clazz = Class.forName(storeClassName);
            Field field;
            if (true) {
                field = clazz.getField(storeFieldName);
            } else {
                field = clazz.getDeclaredField(storeFieldName);
            }
            field.setAccessible(true);
            storeValue = field.get(this);
        } catch (Throwable t) {
        }
        // Creates an empty object for the entry's name when none is stored yet.
        if (!((JSONObject) storeValue).has(name)) {
            // The new child is empty. JsonStore2.ensureObject receives it later through the read
            // below.
            JSONObject object = new JSONObject();
            int putClassStep = 0x1fae3018 ^ 0x3d518689 ^ 0xdd003875;
            short putClassKey = (short) (BaseSeed.nextSeed() ^ (0x64317361 ^ 0x9bce967c));
            int putClassSeed = BaseSeed.nextSeed();
            short putClassMultiplier = (short) (putClassSeed ^ putClassStep);
            int[] putClassChars = new int["".length()];
            CodePointIterator putClassReader = new CodePointIterator("");
            int putClassLength = 0;
            while (putClassReader.hasNext()) {
                int codePoint = putClassReader.next();
                Transform transform = Transform.forIndex(codePoint);
                int value = transform.transform(codePoint);
                short[] keyTable = StringDecoder.keyTable;
                // The shift mixes a repeating StringDecoder.keyTable entry with the key and the
                // multiplier. The % wraps the index, so index 5 with a four-entry table uses entry
                // 1. Because + binds tighter than ^, the table value is XORed with 2 * key + index
                // * multiplier.
                int mask = keyTable[putClassLength % keyTable.length] ^ putClassKey + putClassKey + putClassLength * putClassMultiplier;
                putClassChars[putClassLength] = transform.reverse(mask + value);
                putClassLength++;
            }
            String putClassName = new String(putClassChars, 0, putClassLength);
            int putFieldMask = (0x2c5806ac | 0x34221ece) & (~743966380 | ~874651342);
            short putFieldKey = (short) (OffsetSeed.nextSeed() ^ (~-410669719 & putFieldMask | ~putFieldMask & 0xe785ad69));
            int[] putFieldChars = new int["".length()];
            CodePointIterator putFieldReader = new CodePointIterator("");
            int putFieldLength = 0;
            while (putFieldReader.hasNext()) {
                int codePoint = putFieldReader.next();
                Transform transform = Transform.forIndex(codePoint);
                int value = transform.transform(codePoint);
                putFieldChars[putFieldLength] = transform.reverse(value - (putFieldKey + putFieldLength));
                putFieldLength++;
            }
            String putFieldName = new String(putFieldChars, 0, putFieldLength);
            Object putValue = null;
            try {
                Class<?> clazz = Class.forName(putClassName);
                Field field;
                if (true) {
                    field = clazz.getField(putFieldName);
                } else {
                    field = clazz.getDeclaredField(putFieldName);
                }
                field.setAccessible(true);
                putValue = field.get(this);
            } catch (Throwable t) {
            }
            // A JSONException from put is ignored, leaving the name absent. The later get then
            // throws JSONException, and the method ends without calling ensureObject.
            try {
                ((JSONObject) putValue).put(name, object);
            } catch (JSONException e) {
            }
        }

        int readClassKeyMask = 0x280a2492 ^ 0xd7f5892e;
        int readClassStep = (~2070394335 & 0x57a07c6d | ~1470135405 & 0x7b67b5df) ^ 0xd3382d7d;
        short readClassKey = (short) (BaseSeed.nextSeed() ^ readClassKeyMask);
        int readClassSeed = BaseSeed.nextSeed();
        String readClassName = SaltedDecoder.decode("", readClassKey, (short) (readClassSeed ^ readClassStep));
        short readFieldKey = (short) (MaskSeed.nextSeed() ^ (0x60a7cda ^ 0xf9f5daa7));
        short readFieldMultiplier = (short) (MaskSeed.nextSeed() ^ (0x52050299 ^ 0x63dc9a96 ^ 0xce265054));
        int[] readFieldChars = new int["".length()];
        CodePointIterator readFieldReader = new CodePointIterator("");
        int readFieldLength = 0;
        while (readFieldReader.hasNext()) {
            int codePoint = readFieldReader.next();
            Transform transform = Transform.forIndex(codePoint);
            // The index times the multiplier, XORed with the key, is added. Multiplication applies
            // first, so index 2 adds (2m) ^ k.
            readFieldChars[readFieldLength] = transform.reverse(
                    (readFieldLength * readFieldMultiplier ^ readFieldKey) + transform.transform(codePoint));
            readFieldLength++;
        }
        String readFieldName = new String(readFieldChars, 0, readFieldLength);
        Object readValue = null;
        try {
            Class<?> clazz = Class.forName(readClassName);
            Field field;
            if (true) {
                field = clazz.getField(readFieldName);
            } else {
                field = clazz.getDeclaredField(readFieldName);
            }
            field.setAccessible(true);
            readValue = field.get(this);
        } catch (Throwable t) {
        }
        try {
            // get throws JSONException when the name is missing, ending the method quietly. A
            // value that is not a JSONObject throws ClassCastException, which is not caught.
            JSONObject object = (JSONObject) ((JSONObject) readValue).get(entry.getName());
            // JsonStore2 runs only once a JSONObject sits under the entry's name. It receives this
            // session and that object, and ensureObject gets the entry's label as its argument.
            new JsonStore2(this, object).ensureObject(entry.getLabel());
        } catch (JSONException e) {
        }
    }
}
