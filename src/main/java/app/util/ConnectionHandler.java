/*
 * Handles messages on the main thread; for message code 2 it releases a shared service binding and
 * hands the message's Bundle to a listener. The constructor does not assign its parameters
 * directly: it decodes class and field names and stores connection and target through reflection
 * on this instance, and handleMessage later reads them back the same way. For code 2 it decrements
 * MessengerHolder.connectionCount under MessengerHolder.lock. Only the call that brings the count
 * to zero unbinds the stored ServiceConnection, using a Context fetched reflectively, and clears
 * MessengerHolder.messenger. Every other message code goes to the base Handler.
 */
package app.util;

import android.content.Context;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ConnectionHandler extends Handler {
    public BundleListener target;
    public ServiceConnection connection;

    public ConnectionHandler(ServiceConnection connection, BundleListener target) {
        // Bound to the main Looper, so handleMessage runs on the main thread whichever thread
        // sends the message.
        super(Looper.getMainLooper());
        int baseMask = (0x112d88ba | 0x7f64d24b) & (~288196794 | ~2137313867);
        int keyMask = (baseMask | 0x91b6bff9) & (~baseMask | ~-1850294279);
        int stepMask = 0x573078dd ^ 0xa8cfd4aa;
        int keySeed = BaseSeed.seedInt();
        // (s | m) & (~s | ~m) is XOR, so key is the low 16 bits of keySeed XOR keyMask.
        short key = (short) ((keySeed | keyMask) & (~keySeed | ~keyMask));
        int stepSeed = BaseSeed.seedInt();
        short step = (short) (~stepMask & stepSeed | ~stepSeed & stepMask);
        int[] chars = new int["".length()];
        CharIterator iterator = new CharIterator("");
        int index = 0;
        while (iterator.hasNext()) {
            int ch = iterator.nextChar();
            CharCodec codec = CharCodec.forChar(ch);
            int offset = codec.toOffset(ch);
            short[] keys = StringTable.keys;
            // The table key cycles with the index, so positions beyond keys.length reuse earlier
            // entries.
            short tableKey = keys[index % keys.length];
            int shift = index * step;
            // (a & b) + (a | b) equals a + b, so mix is index*step + key; it is then XORed with
            // the table key before being subtracted.
            int mix = (shift & key) + (shift | key);
            chars[index] = codec.fromOffset(offset - (~mix & tableKey | ~tableKey & mix));
            index++;
        }
        String connectionClassName = new String(chars, 0, index);
        int fieldSeed = ShiftSeed.seedInt();
        int fieldMask = (0x61f83b5 | 0x2c871c0d) & (~102728629 | ~747052045);
        short fieldKey = (short) (MixSeed.seedInt() ^ (~fieldMask & fieldSeed | ~fieldSeed & fieldMask));
        int[] fieldChars = new int["".length()];
        CharIterator fieldIterator = new CharIterator("");
        int fieldIndex = 0;
        while (fieldIterator.hasNext()) {
            int ch = fieldIterator.nextChar();
            CharCodec codec = CharCodec.forChar(ch);
            fieldChars[fieldIndex] = codec.fromOffset(codec.toOffset(ch) - (~fieldIndex & fieldKey | ~fieldKey & fieldIndex));
            // (i & 1) + (i | 1) equals i + 1, a plain increment.
            fieldIndex = (fieldIndex & 1) + (fieldIndex | 1);
        }
        String connectionFieldName = new String(fieldChars, 0, fieldIndex);
        try {
            // The class lookup, the field lookup and the set share one try, and any Throwable is
            // discarded, so a failed lookup leaves that value unstored while the constructor still
            // returns normally.
            Class<?> owner = Class.forName(connectionClassName);
            Field field;
            if (1 != 0) {
                // getField finds only public fields, including inherited ones.
                field = owner.getField(connectionFieldName);
            } else {
                field = owner.getDeclaredField(connectionFieldName);
            }
            field.setAccessible(true);
            field.set(this, connection);
        } catch (Throwable e) {}
        int targetMask = (0x6add4217 | 0x6add1429) & (~1792885271 | ~1792873513);
        short targetKey = (short) (SeedGenerator.seedInt() ^ targetMask);
        int[] targetChars = new int["".length()];
        CharIterator targetIterator = new CharIterator("");
        int targetIndex = 0;
        while (targetIterator.hasNext()) {
            int ch = targetIterator.nextChar();
            CharCodec codec = CharCodec.forChar(ch);
            int offset = codec.toOffset(ch);
            short[] keys = StringTable.keys;
            // Addition binds tighter than XOR, so mix is keys[i] XOR (2*targetKey + targetIndex);
            // here the offset is increased by mix rather than decreased.
            int mix = keys[targetIndex % keys.length] ^ targetKey + targetKey + targetIndex;
            // (mix & offset) + (mix | offset) is mix + offset.
            targetChars[targetIndex] = codec.fromOffset((mix & offset) + (mix | offset));
            // increments the index by carry propagation
            int carry = 1;
            while (carry != 0) {
                int sum = targetIndex ^ carry;
                carry = (targetIndex & carry) << 1;
                targetIndex = sum;
            }
        }
        String targetClassName = new String(targetChars, 0, targetIndex);
        // The field name for target comes from StringTable.decodeFieldName with a seed-derived
        // key, not from an inline loop.
        String targetFieldName = StringTable.decodeFieldName("", (short) (MixSeed.seedInt() ^ (0x64d31e3e ^ 0x9b2cbb45)));
        try {
            Class<?> owner = Class.forName(targetClassName);
            Field field;
            if (1 != 0) {
                field = owner.getField(targetFieldName);
            } else {
                field = owner.getDeclaredField(targetFieldName);
            }
            field.setAccessible(true);
            // Same pattern as for connection; this is the value handleMessage later casts to
            // BundleListener.
            field.set(this, target);
        } catch (Throwable e) {}
    }

    @Override
    public void handleMessage(Message message) {
        // Only what == 2 gets custom handling.
        switch (message.what) {
            case 2:
                {
                    // Holding the lock keeps the decrement, the zero test and the clearing of the
                    // messenger together, so two messages handled at once cannot both act on one
                    // count value.
                    synchronized (MessengerHolder.lock) {
                        MessengerHolder.connectionCount--;
                        // Only the message that makes the count exactly zero tears down the
                        // binding; earlier ones just pass their Bundle on.
                        if (MessengerHolder.connectionCount == 0) {
                            try {
                                int keyMask = (~1377066599 & 0x6c7753be | ~1819759550 & 0x52145e67) ^ 0xc19cc6ce;
                                int keySeed = MaskSeed.seedInt();
                                short key = (short) (~keyMask & keySeed | ~keySeed & keyMask);
                                short step = (short) (MaskSeed.seedInt() ^ (0x5a37177a | 0xa5c896d1) & (~1513559930 | ~-1513580847));
                                int[] chars = new int["".length()];
                                CharIterator iterator = new CharIterator("");
                                int index = 0;
                                while (iterator.hasNext()) {
                                    int ch = iterator.nextChar();
                                    CharCodec codec = CharCodec.forChar(ch);
                                    // The subtracted amount is index*step XOR key, because
                                    // multiplication binds before XOR.
                                    chars[index] = codec.fromOffset(codec.toOffset(ch) - (index * step ^ key));
                                    index++;
                                }
                                // A static no-argument method of this class is invoked with a null
                                // receiver to obtain the Context used for unbinding.
                                Class<?> contextOwner = Class.forName(new String(chars, 0, index));
                                Class<?>[] parameterTypes = new Class[0];
                                Object[] arguments = new Object[0];
                                int methodMask = (0x3cf0f243 | 0x38214da9) & (~1022423619 | ~941706665) ^ 0xfb2e551c;
                                int methodSeed = SaltSeed.seedInt();
                                Method declaredMethod = contextOwner.getDeclaredMethod(NameCipher.decodeMethodName("",
                                        (short) (~methodMask & methodSeed | ~methodSeed & methodMask)), parameterTypes);
                                Object result;
                                try {
                                    declaredMethod.setAccessible(true);
                                    result = declaredMethod.invoke(null, arguments);
                                } catch (InvocationTargetException e) {
                                    // The wrapped exception is rethrown so the outer catch sees
                                    // the method's own failure.
                                    throw e.getCause();
                                }
                                Context context = (Context) result;
                                int classMask = ~-2054357791 & 0x7a731bcd | ~2054364109 & 0x858cfce1;
                                int classSeed = MixSeed.seedInt();
                                short classKey = (short) ((classSeed | classMask) & (~classSeed | ~classMask));
                                int[] classChars = new int["".length()];
                                CharIterator classIterator = new CharIterator("");
                                int classIndex = 0;
                                while (classIterator.hasNext()) {
                                    int ch = classIterator.nextChar();
                                    CharCodec codec = CharCodec.forChar(ch);
                                    int offset = codec.toOffset(ch);
                                    short[] keys = StringTable.keys;
                                    classChars[classIndex] = codec.fromOffset(offset - (keys[classIndex % keys.length] ^ classKey + classIndex));
                                    int carry = 1;
                                    while (carry != 0) {
                                        int sum = classIndex ^ carry;
                                        carry = (classIndex & carry) << 1;
                                        classIndex = sum;
                                    }
                                }
                                String connectionClassName = new String(classChars, 0, classIndex);
                                int fieldMask = (0x513964e6 | 0x51394ca0) & (~1362715878 | ~1362709664);
                                int fieldSeed = SeedGenerator.seedInt();
                                short fieldKey = (short) (~fieldMask & fieldSeed | ~fieldSeed & fieldMask);
                                int[] fieldChars = new int["".length()];
                                CharIterator fieldIterator = new CharIterator("");
                                int fieldIndex = 0;
                                while (fieldIterator.hasNext()) {
                                    int ch = fieldIterator.nextChar();
                                    CharCodec codec = CharCodec.forChar(ch);
                                    int offset = codec.toOffset(ch);
                                    // shift starts at 2*fieldKey, and the carry loop adds fieldKey
                                    // once more, giving 3*fieldKey; for fieldKey 5, shift is 10
                                    // and then 15.
                                    int shift = (fieldKey & fieldKey) + (fieldKey | fieldKey);
                                    int carry = fieldKey;
                                    while (carry != 0) {
                                        int sum = shift ^ carry;
                                        carry = (shift & carry) << 1;
                                        shift = sum;
                                    }
                                    // This loop adds shift and the index to the offset, the
                                    // opposite direction from the subtracting loops.
                                    fieldChars[fieldIndex] = codec.fromOffset(shift + fieldIndex + offset);
                                    fieldIndex = (fieldIndex & 1) + (fieldIndex | 1);
                                }
                                String connectionFieldName = new String(fieldChars, 0, fieldIndex);
                                Object connectionValue = null;
                                try {
                                    Class<?> owner = Class.forName(connectionClassName);
                                    Field field;
                                    if (1 != 0) {
                                        field = owner.getField(connectionFieldName);
                                    } else {
                                        field = owner.getDeclaredField(connectionFieldName);
                                    }
                                    field.setAccessible(true);
                                    // Reads back the ServiceConnection that the constructor stored
                                    // on this instance.
                                    connectionValue = field.get(this);
                                } catch (Throwable e) {}
                                // Inside the outer try, so failing to fetch the Context or read
                                // the connection skips the unbind.
                                context.unbindService((ServiceConnection) connectionValue);
                            } catch (Throwable e) {}
                            // Runs whether or not unbinding succeeded, as long as the count
                            // reached zero.
                            MessengerHolder.messenger = null;
                        }
                    }
                    // message.obj must be a Bundle, otherwise this cast throws.
                    Bundle bundle = (Bundle) message.obj;
                    int baseMask = 0x2efe3c69 ^ 0x55f9084d;
                    int keyMask = ~-2064075256 & baseMask | ~baseMask & 0x84f8b608;
                    int stepMask = 0xe352f52 ^ 0x6e3e217b ^ 0x9ff4d858;
                    int keySeed = MixSeed.seedInt();
                    short key = (short) ((keySeed | keyMask) & (~keySeed | ~keyMask));
                    int stepSeed = MixSeed.seedInt();
                    short step = (short) ((stepSeed | stepMask) & (~stepSeed | ~stepMask));
                    int[] chars = new int["".length()];
                    CharIterator iterator = new CharIterator("");
                    int index = 0;
                    while (iterator.hasNext()) {
                        int ch = iterator.nextChar();
                        CharCodec codec = CharCodec.forChar(ch);
                        int offset = codec.toOffset(ch);
                        int shift = (key & index) + (key | index);
                        // Each character offset is raised by key + index and then lowered by step.
                        chars[index] = codec.fromOffset((shift & offset) + (shift | offset) - step);
                        index = (index & 1) + (index | 1);
                    }
                    String listenerClassName = new String(chars, 0, index);
                    int fieldMask = (0x7e3baeb1 | 0x6398ce7) & (~2117840561 | ~104434919) ^ 0x87fdef6f;
                    int fieldSeed = MixSeed.seedInt();
                    short fieldKey = (short) ((fieldSeed | fieldMask) & (~fieldSeed | ~fieldMask));
                    int[] fieldChars = new int["".length()];
                    CharIterator fieldIterator = new CharIterator("");
                    int fieldIndex = 0;
                    while (fieldIterator.hasNext()) {
                        int ch = fieldIterator.nextChar();
                        CharCodec codec = CharCodec.forChar(ch);
                        int offset = codec.toOffset(ch);
                        // shift is 2*fieldKey, and the carry loop adds fieldIndex, so character i
                        // moves up by 2*fieldKey + i; for fieldKey 3 and index 2 that is 8.
                        int shift = fieldKey + fieldKey;
                        int carry = fieldIndex;
                        while (carry != 0) {
                            int sum = shift ^ carry;
                            carry = (shift & carry) << 1;
                            shift = sum;
                        }
                        fieldChars[fieldIndex] = codec.fromOffset((shift & offset) + (shift | offset));
                        // Increments fieldIndex by one through carry propagation.
                        int increment = 1;
                        while (increment != 0) {
                            int sum = fieldIndex ^ increment;
                            increment = (fieldIndex & increment) << 1;
                            fieldIndex = sum;
                        }
                    }
                    String listenerFieldName = new String(fieldChars, 0, fieldIndex);
                    Object listener = null;
                    try {
                        Class<?> owner = Class.forName(listenerClassName);
                        Field field;
                        if (1 != 0) {
                            field = owner.getField(listenerFieldName);
                        } else {
                            field = owner.getDeclaredField(listenerFieldName);
                        }
                        field.setAccessible(true);
                        // Reads back the value stored from the constructor's target argument,
                        // which is then used as a BundleListener.
                        listener = field.get(this);
                    } catch (Throwable e) {}
                    ((BundleListener) listener).onBundle(bundle);
                    break;
                }
            default:
                // Lets the base Handler process any other message code.
                super.handleMessage(message);
                break;
        }
    }
}
