/*
 * Wraps a JSONObject for a SyncSession and adds named child objects to it on demand. The
 * constructor keeps the session in parent and stores the JSON object on this instance through a
 * field found by reflection. ensureObject reads that object back the same way; if the key is
 * already present it does nothing, otherwise it puts a new empty JSONObject under that key.
 * Calling ensureObject again with the same name has no effect, so an existing child and its
 * contents are kept.
 */
package app.util;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonStore2 {

    public JSONObject json;
    public final SyncSession parent;

    public JsonStore2(SyncSession outer, JSONObject json) {
        parent = outer;
        int mixSeed = MixSeed.seedInt();
        int baseMask = (0x61c5565e | 0x569fdeb0) & (~1640322654 | ~1453317808);
        // ~m & s | ~s & m is XOR, so classMask is mixSeed XOR baseMask.
        int classMask = ~baseMask & mixSeed | ~mixSeed & baseMask;
        int shiftSeed = ShiftSeed.seedInt();
        int stepMask = 0x180d40f ^ 0xd4e79543;
        int padSeed = PadSeed.seedInt();
        // Both keys mix PadSeed with other seeds, so the decoded class name depends on three seed
        // sources.
        String className = CryptoUtil.decodeKeyedPair("", (short) ((padSeed | classMask) & (~padSeed | ~classMask)), (short) (PadSeed.seedInt() ^ (~stepMask & shiftSeed | ~shiftSeed & stepMask)));
        int fieldBase = ~114260970 & 0x6097bced | ~1620557037 & 0x6cf7bea;
        int fieldMask = ~-1717097171 & fieldBase | ~fieldBase & 0x99a72d2d;
        int fieldSeed = MaskSeed.seedInt();
        String fieldName = KeyedText.decode("", (short) ((fieldSeed | fieldMask) & (~fieldSeed | ~fieldMask)));
        try {
            Class<?> owner = Class.forName(className);
            Field field;
            if (1 != 0) {
                field = owner.getField(fieldName);
            } else {
                field = owner.getDeclaredField(fieldName);
            }
            // Any failure in this reflective store is discarded, and the constructor still
            // returns.
            field.setAccessible(true);
            field.set(this, json);
        } catch (Throwable e) {}
    }

    public void ensureObject(String name) {
        int classMask = BaseSeed.seedInt() ^ (~-262876830 & 0x4b850189 | ~1267007881 & 0xf054d162);
        String className = StringTable.decodeClassName("", (short) (ShiftSeed.seedInt() ^ classMask));
        int baseMask = 0x4e54e020 ^ 0xd585add;
        int fieldMask = ~1124903753 & baseMask | ~baseMask & 0x430cab49;
        int fieldSeed = ShiftSeed.seedInt();
        String fieldName = StringTable.decodeMemberName("", (short) ((fieldSeed | fieldMask) & (~fieldSeed | ~fieldMask)));
        Object current = null;
        try {
            Class<?> owner = Class.forName(className);
            Field field;
            if (1 != 0) {
                field = owner.getField(fieldName);
            } else {
                field = owner.getDeclaredField(fieldName);
            }
            field.setAccessible(true);
            current = field.get(this);
        } catch (Throwable e) {}
        // Any existing key stops here, whatever its value type, so a non-object value under name
        // is not replaced.
        if (((JSONObject) current).has(name)) {
            return;
        }
        int stepMask = ~-471266197 & 0x1c16c6e2 | ~471254754 & 0xe3e90c6b;
        short offsetKey = (short) (MaskSeed.seedInt() ^ (~-1988723816 & 0x7689fd64 | ~1988754788 & 0x89767b98));
        int stepSeed = MaskSeed.seedInt();
        short step = (short) ((stepSeed | stepMask) & (~stepSeed | ~stepMask));
        int[] chars = new int["".length()];
        CharIterator iterator = new CharIterator("");
        int index = 0;
        while (iterator.hasNext()) {
            int ch = iterator.nextChar();
            CharCodec codec = CharCodec.forChar(ch);
            // The offset is lowered by offsetKey + index, written as (a & b) + (a | b), and then
            // by step.
            chars[index] = codec.fromOffset(codec.toOffset(ch) - ((offsetKey & index) + (offsetKey | index)) - step);
            index = (index & 1) + (index | 1);
        }
        String storeClassName = new String(chars, 0, index);
        int firstMask = 0x25f8f832 ^ 0x6c5a9137;
        int secondMask = 0x25110682 ^ 0xdaeeab04;
        short firstKey = (short) (BaseSeed.seedInt() ^ (firstMask | 0xb65da6b7) & (~firstMask | ~-1235376457));
        int secondSeed = BaseSeed.seedInt();
        String storeFieldName = StringDecoder.decodeWide("", firstKey, (short) ((secondSeed | secondMask) & (~secondSeed | ~secondMask)));
        Object store = null;
        try {
            Class<?> owner = Class.forName(storeClassName);
            Field field;
            if (1 != 0) {
                field = owner.getField(storeFieldName);
            } else {
                field = owner.getDeclaredField(storeFieldName);
            }
            field.setAccessible(true);
            // The object that receives the new child comes from a second reflective lookup with
            // its own decoded names, separate from the one tested by has.
            store = field.get(this);
        } catch (Throwable e) {}
        // has returned false just above, so put adds a new key; any JSONException is discarded.
        try {
            ((JSONObject) store).put(name, new JSONObject());
        } catch (JSONException e) {}
    }
}
