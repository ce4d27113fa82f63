/*
 * Keeps a JSONObject of per-key JSON objects and returns a SettingsStore wrapper for one key. An
 * empty entry is created the first time a key is requested. The constructor puts a new JSONObject
 * into a field of this instance through reflection. getEntry reads JSONObject fields of this
 * instance three times: to test for the key, to insert a new entry and to fetch the entry. Class
 * and field names for each lookup are computed at run time from seeds, using name decoders or a
 * per-character Transform loop.
 */
package app.util;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonStore implements Syncable {
  public JSONObject store;

  public JsonStore() {
    JSONObject object = new JSONObject();
    // The 16-bit key for NameDecoder is a seed XORed with a constant reduced from the mask
    // expression.
    String className = NameDecoder.decode("", (short) (SeedState.seedInt() ^ (0x15fc5963 | 0xea03b247) & (~368859491 | ~-368856505)));
    int seed = SeedPool.seed();
    int mask = ~1165225955 & 0x5072ad50 | ~1349692752 & 0x4573efe3;
    short first = (short) (SeedPool.seed() ^ (~-928703611 & seed | ~seed & 0xc8a51b85));
    short second = (short) (SeedPool.seed() ^ (mask | 0xeafeea32) & (~mask | ~-352392654));
    int[] decode = new int["".length()];
    CharCursor cursor = new CharCursor("");
    int index = 0;
    while (cursor.hasNext()) {
      int ch = cursor.nextChar();
      Transform transform = Transform.forIndex(ch);
      // Adds first and the position, then subtracts second. With first = 6, second = 2 and
      // position 3, the value rises by 7.
      decode[index] = transform.wrap(first + index + transform.transform(ch) - second);
      index++;
    }
    String fieldName = new String(decode, 0, index);
    // Store the new object through reflection.
    try {
      Class<?> c = Class.forName(className);
      Field field;
      if (1 != 0) {
        field = c.getField(fieldName);
      } else {
        field = c.getDeclaredField(fieldName);
      }
      field.setAccessible(true);
      // If the class or field cannot be resolved, the error is ignored and the field keeps the
      // value it had.
      field.set(this, object);
    } catch (Throwable e) { }
  }

  public SettingsStore getEntry(FieldHolder key) {
    int seed = SeedPool.seed();
    int mask = 0x21db9352 ^ 0xe97ef591;
    String className = LabelDecoder.decode("", (short) (SeedTable.seed() ^ (~mask & seed | ~seed & mask)));
    int fieldMask = (0x44d758a6 | 0xbb28e1c1) & (~1154963622 | ~-1154948671);
    int fieldSeed = SeedBank.seed();
    String fieldName = TableDecoder.decodeField("", (short) (~fieldMask & fieldSeed | ~fieldSeed & fieldMask));
    Object jsonObject = null;
    try {
      Class<?> c = Class.forName(className);
      Field field;
      if (1 != 0) {
        field = c.getField(fieldName);
      } else {
        field = c.getDeclaredField(fieldName);
      }
      field.setAccessible(true);
      jsonObject = field.get(this);
    } catch (Throwable e) { }
    // key.toString() is the JSON key throughout, so keys with equal strings share one entry.
    if ( !((JSONObject) jsonObject).has(key.toString())) {
      // New entries start empty, and an existing entry is left as it is.
      JSONObject obj = new JSONObject();
      int entryMask = ~1442876410 & 0x759cb403 | ~1973203971 & 0x56008bfa;
      short offset = (short) (SeedPool.seed() ^ (~-597444049 & entryMask | ~entryMask & 0xdc63ba2f));
      int[] decode = new int["".length()];
      CharCursor cursor = new CharCursor("");
      int index = 0;
      while (cursor.hasNext()) {
        int ch = cursor.nextChar();
        Transform transform = Transform.forIndex(ch);
        decode[index] = transform.wrap(transform.transform(ch) - (offset + offset + index));
        index++;
      }
      String entryClassName = new String(decode, 0, index);
      int pairMask = (~2135060308 & 0x38b9929f | ~951685791 & 0x7f426f54) ^ 0xb804106a;
      short first = (short) (SeedState.seedInt() ^ (~-1513512614 & 0x5a362f58 | ~1513500504 & 0xa5c9a15a));
      int pairSeed = SeedState.seedInt();
      String entryFieldName = PairDecoder.decode("", first, (short) (~pairMask & pairSeed | ~pairSeed & pairMask));
      Object storeObject = null;
      try {
        Class<?> c = Class.forName(entryClassName);
        Field field;
        if (1 != 0) {
          field = c.getField(entryFieldName);
        } else {
          field = c.getDeclaredField(entryFieldName);
        }
        field.setAccessible(true);
        storeObject = field.get(this);
      } catch (Throwable e) { }
      // A JSONException from put is caught and ignored, so no entry is added in that case.
      try {
        ((JSONObject) storeObject).put(key.toString(), obj);
      } catch (JSONException e) { }
    }
    int base = (0x1a9d4e54 | 0x63755589) & (~446516820 | ~1668633993);
    int firstMask = (base | 0x79e80e46) & (~base | ~2045251142);
    int secondMask = (0x75478864 | 0x8072fa0) & (~1967622244 | ~134688672) ^ 0x7d40be93;
    short first = (short) (SeedCounter.seed() ^ firstMask);
    int counterSeed = SeedCounter.seed();
    short second = (short) (~secondMask & counterSeed | ~counterSeed & secondMask);
    int[] decode = new int["".length()];
    CharCursor cursor = new CharCursor("");
    int index = 0;
    while (cursor.hasNext()) {
      int ch = cursor.nextChar();
      Transform transform = Transform.forIndex(ch);
      // Subtracts first plus the position, then adds second. With first = 5, second = 1 and
      // position 0, the value drops by 4.
      decode[index] = transform.wrap(transform.transform(ch) - (first + index) + second);
      index++;
    }
    String resultClassName = new String(decode, 0, index);
    int keyMask = 0xa9cf956 ^ 0x43690b25;
    int keyBase = (0xa02cf0d | 0x2d1ef985) & (~167956237 | ~757004677);
    int keyMask2 = ~656172678 & keyBase | ~keyBase & 0x271c6686;
    short keyFirst = (short) (SecureSeed.nextSecureInt() ^ (~1240853677 & keyMask | ~keyMask & 0x49f5ecad));
    int keySeed = SecureSeed.nextSecureInt();
    String resultFieldName = KeyDecoder.decode("", keyFirst, (short) ((keySeed | keyMask2) & (~keySeed | ~keyMask2)));
    Object storeObject = null;
    try {
      Class<?> c = Class.forName(resultClassName);
      Field field;
      if (1 != 0) {
        field = c.getField(resultFieldName);
      } else {
        field = c.getDeclaredField(resultFieldName);
      }
      field.setAccessible(true);
      storeObject = field.get(this);
    } catch (Throwable e) { }
    try {
      // get throws JSONException when the key is absent, and then the method returns null instead
      // of a wrapper.
      JSONObject result = (JSONObject) ((JSONObject) storeObject).get(key.toString());
      // The wrapper receives both this store and the entry object for the key.
      return new SettingsStore(this, result);
    } catch (JSONException e) {
      return null;
    }
  }
}
