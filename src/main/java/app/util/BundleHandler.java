/*
 * Receives a Bundle and, depending on one boolean flag in it, does one of two things. If the flag
 * is set, it pushes an update string into a SyncSession and registers that session with
 * SessionRegistry. Otherwise it tells SessionRegistry to detach. The constructor writes the given
 * session into a field of this object through reflection, and onBundle reads session fields back
 * the same way. Every class, field and key name is computed at run time from seed values and a
 * per-character Transform.
 */
package app.util;

import android.os.Bundle;

import java.lang.reflect.Field;

public class BundleHandler implements BundleListener{

    public SyncSession listener;

    public BundleHandler(SyncSession listener) {
        int counterSeed = SeedCounter.seed();
        // (a | b) & (~a | ~b) equals a ^ b. For a = 1100 and b = 1010 in binary, it gives 1110 &
        // 0111 = 0110.
        int mask = (counterSeed | 0x2213754d) & (~counterSeed | ~571700557);
        int seed = SecureSeed.nextSecureInt();
        // The short cast keeps only the low 16 bits of seed XOR mask.
        short offset = (short) ((seed | mask) & (~seed | ~mask));
        int[] decode = new int["".length()];
        CharCursor cursor = new CharCursor("");
        int index = 0;
        while (cursor.hasNext()) {
            int ch = cursor.nextChar();
            Transform transform = Transform.forIndex(ch);
            // Each output char is the transformed input shifted up by twice offset plus its
            // position, then passed through wrap. With offset 5 at position 3, that adds 13.
            decode[index] = transform.wrap(offset + offset + index + transform.transform(ch));
            index++;
        }
        String className = new String(decode, 0, index);
        int fieldMask = 0x5f0330b8 ^ 0x5a1d9755 ^ 0xfae15602;
        int fieldSeed = SeedState.seedInt();
        // ~m & s | ~s & m is also m XOR s; its low 16 bits are the key given to decodeField.
        String fieldName = TableDecoder.decodeField("", (short) (~fieldMask & fieldSeed | ~fieldSeed & fieldMask));
        // Store the listener through reflection.
        try {
            // getField finds only public fields, declared or inherited. Any failure in
            // Class.forName, the lookup or the write is caught and ignored.
            Class<?> c = Class.forName(className);
            Field field;
            if (1 != 0) {
                field = c.getField(fieldName);
            } else {
                field = c.getDeclaredField(fieldName);
            }
            field.setAccessible(true);
            field.set(this, listener);
        } catch (Throwable e) {}
    }

    @Override
    public void onBundle(Bundle bundle) {
        int flagMask = 0x8507306 ^ 0x7d034f35;
        short flagOffset = (short) (SeedTable.seed() ^ (flagMask | 0x8aaca51f) & (~flagMask | ~-1968397025));
        int[] decode = new int["".length()];
        CharCursor cursor = new CharCursor("");
        int index = 0;
        while (cursor.hasNext()) {
            int ch = cursor.nextChar();
            Transform transform = Transform.forIndex(ch);
            decode[index] = transform.wrap(transform.transform(ch) - (flagOffset + flagOffset + index));
            index++;
        }
        // Bundle.getBoolean returns false when the key is absent, so a bundle without the flag
        // takes the detach branch.
        boolean connectVal = bundle.getBoolean(new String(decode, 0, index));
        if (connectVal) {
            short first = (short) (SeedPool.seed() ^ (0x57bea6e9 ^ 0x7386d44a ^ 0xdbc786cb));
            short second = (short) (SeedPool.seed() ^ (0x3b40440a ^ 0xc4bfa667));
            int[] updateDecode = new int["".length()];
            CharCursor updateCursor = new CharCursor("");
            int updateIndex = 0;
            while (updateCursor.hasNext()) {
                int ch = updateCursor.nextChar();
                Transform transform = Transform.forIndex(ch);
                // Subtracts first plus the position, then second. With first = 4, second = 2 and
                // position 1, the value drops by 7.
                updateDecode[updateIndex] = transform.wrap(transform.transform(ch) - (first + updateIndex) - second);
                updateIndex++;
            }
            String datstr = new String(updateDecode, 0, updateIndex);
            int classMask = ~58458430 & 0x37c7dc9 | ~58490313 & 0x37c013e;
            int classMask2 = ~1936322915 & 0x7369eb55 | ~1936321365 & 0x7369f163;
            int classSeed = SeedCounter.seed();
            int classSeed2 = SeedCounter.seed();
            String className = SymbolDecoder.decode("", (short) (~classMask & classSeed | ~classSeed & classMask),
                    (short) (~classMask2 & classSeed2 | ~classSeed2 & classMask2));
            int fieldMask = ~1716656252 & 0x62019639 | ~1644271161 & 0x6652187c;
            int fieldBase = ~250889526 & 0x7fe17d07 | ~2145484039 & 0xef44536;
            int fieldMask2 = ~1897210162 & fieldBase | ~fieldBase & 0x71152132;
            short fieldOffset = (short) (SeedCounter.seed() ^ (~72597208 & fieldMask | ~fieldMask & 0x453bed8));
            int fieldSeed = SeedCounter.seed();
            short step = (short) ((fieldSeed | fieldMask2) & (~fieldSeed | ~fieldMask2));
            int[] fieldDecode = new int["".length()];
            CharCursor fieldCursor = new CharCursor("");
            int fieldIndex = 0;
            while (fieldCursor.hasNext()) {
                int ch = fieldCursor.nextChar();
                Transform transform = Transform.forIndex(ch);
                int value = transform.transform(ch);
                short[] table = TableDecoder.table;
                // The table is used cyclically by position modulo its length, so a 4-entry table
                // repeats at positions 0, 4, 8 and so on.
                short key = table[fieldIndex % table.length];
                int mix = fieldOffset + fieldOffset + fieldIndex * step;
                // The table key is XORed with twice fieldOffset plus position times step, and the
                // result is added to the transformed char.
                fieldDecode[fieldIndex] = transform.wrap(((key | mix) & (~key | ~mix)) + value);
                fieldIndex++;
            }
            String fieldName = new String(fieldDecode, 0, fieldIndex);
            Object session = null;
            try {
                Class<?> c = Class.forName(className);
                Field field;
                if (1 != 0) {
                    field = c.getField(fieldName);
                } else {
                    field = c.getDeclaredField(fieldName);
                }
                field.setAccessible(true);
                // If any reflective step throws, session stays null.
                session = field.get(this);
            } catch (Throwable e) {}
            ((SyncSession) session).applyUpdate(datstr);
            int attachBase = (0x17446bc7 | 0x3f7c6a2b) & (~390360007 | ~1065118251);
            int attachMask = (attachBase | 0x28385168) & (~attachBase | ~674779496);
            int slotSeed = SlotRegister.initSeed();
            String attachClassName = TableDecoder.decodeClass("", (short) ((slotSeed | attachMask) & (~slotSeed | ~attachMask)));
            int attachMask2 = (0x212f5653 | 0x212f22dc) & (~556750419 | ~556737244);
            int attachMask3 = 0x73da75fd ^ 0x73da69e7;
            int attachSeed = SeedCounter.seed();
            int attachSeed2 = SeedCounter.seed();
            String attachFieldName = CertUtil.decodeString("", (short) (~attachMask2 & attachSeed | ~attachSeed & attachMask2),
                    (short) (~attachMask3 & attachSeed2 | ~attachSeed2 & attachMask3));
            Object attachSession = null;
            try {
                Class<?> c = Class.forName(attachClassName);
                Field field;
                if (1 != 0) {
                    field = c.getField(attachFieldName);
                } else {
                    field = c.getDeclaredField(attachFieldName);
                }
                field.setAccessible(true);
                attachSession = field.get(this);
            } catch (Throwable e) {}
            // A second reflective read supplies the object passed to attach; it is null if that
            // lookup fails.
            SessionRegistry.attach((SyncSession) attachSession);
        } else {
            // A false or missing flag only detaches; no session is read or updated.
            SessionRegistry.detach();
        }
    }
}
