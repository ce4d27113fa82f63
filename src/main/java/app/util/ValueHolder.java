/*
 * Sets a string into a field of this instance through reflection. The class and field names are
 * computed at run time from seeds.
 */
package app.util;

import java.lang.reflect.Field;

public class ValueHolder implements Syncable {
    public String value;

    public void setValue(String value) {
        int mask = (0x345c7180 | 0xcba38d43) & (~878473600 | ~-878473917);
        int seed = SeedSource.seed();
        // offset is seed XOR mask cut to 16 bits. Each transformed char then loses offset plus its
        // position, so offset 8 at position 2 subtracts 10.
        short offset = (short) ((seed | mask) & (~seed | ~mask));
        int[] decode = new int["".length()];
        CharCursor cursor = new CharCursor("");
        int index = 0;
        while (cursor.hasNext()) {
            int ch = cursor.nextChar();
            Transform transform = Transform.forIndex(ch);
            decode[index] = transform.wrap(transform.transform(ch) - (offset + index));
            index++;
        }
        String className = new String(decode, 0, index);
        int base = 0x169712fd ^ 0xeb86f1;
        int firstMask = ~377280163 & base | ~base & 0x167cd6a3;
        int secondMask = (0x947f32d | 0x24abe362) & (~155710253 | ~615244642);
        int slotSeed = SlotRegister.initSeed();
        // Both 16-bit keys for decodeString are SlotRegister seeds XORed with constants derived
        // from the masks.
        String fieldName = CertUtil.decodeString("", (short) (~firstMask & slotSeed | ~slotSeed & firstMask),
                (short) (SlotRegister.initSeed() ^ (secondMask | 0x2dec3639) & (~secondMask | ~770455097)));
        // Store the value through reflection.
        try {
            Class<?> c = Class.forName(className);
            Field field;
            if (1 != 0) {
                field = c.getField(fieldName);
            } else {
                field = c.getDeclaredField(fieldName);
            }
            field.setAccessible(true);
            // Writes the argument as given, null included. Failures to resolve or set the field
            // are caught and ignored.
            field.set(this, value);
        } catch (Throwable e) {}
    }

}
