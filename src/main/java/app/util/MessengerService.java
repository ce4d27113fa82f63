/*
 * A bound service that answers each onBind with a new Messenger whose handler is a ReplyHandler
 * for this service. Before returning the binder, it stores the Messenger on this instance through
 * a field named by decoded strings, so each bind replaces the previously stored one.
 */
package app.util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

import java.lang.reflect.Field;

public class MessengerService extends Service {

    public Messenger messenger;

    @Override
    public IBinder onBind(Intent intent) {
        Messenger messenger = new Messenger(new ReplyHandler(this));
        int classMask = ~-1193316613 & 0x4720f11f | ~1193341215 & 0xb8df6efb;
        int maskSeed = MaskSeed.seedInt();
        int stepBase = 0x67d48c75 ^ 0x757b9d76;
        int stepMask = (maskSeed | stepBase) & (~maskSeed | ~stepBase);
        int offsetSeed = OffsetSeed.seedInt();
        int stepSeed = OffsetSeed.seedInt();
        // The second key is stepSeed XOR stepMask, where stepMask is itself MaskSeed XOR a
        // constant.
        String className = StringDecoder.decodeWide("", (short) ((offsetSeed | classMask) & (~offsetSeed | ~classMask)), (short) (~stepMask & stepSeed | ~stepSeed & stepMask));
        int fieldMask = SaltSeed.seedInt() ^ 0xd5b7057d;
        int seed = SeedGenerator.seedInt();
        int secondBase = 0x7a73b47 ^ 0xda4b8726;
        int secondMask = (seed | secondBase) & (~seed | ~secondBase);
        int mixSeed = MixSeed.seedInt();
        int secondSeed = MixSeed.seedInt();
        String fieldName = TextCipher.decode("", (short) ((mixSeed | fieldMask) & (~mixSeed | ~fieldMask)), (short) (~secondMask & secondSeed | ~secondSeed & secondMask));
        try {
            Class<?> owner = Class.forName(className);
            Field field;
            if (1 != 0) {
                field = owner.getField(fieldName);
            } else {
                field = owner.getDeclaredField(fieldName);
            }
            field.setAccessible(true);
            // A failed store is discarded, and the binder is still returned.
            field.set(this, messenger);
        } catch (Throwable t) {}
        return messenger.getBinder();
    }
}
