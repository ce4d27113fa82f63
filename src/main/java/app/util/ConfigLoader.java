/*
 * Returns a ServiceHandle held in a static field, reading it through reflection. Both the class
 * and field names are computed from seeds and a per-character Transform.
 */
package app.util;

import java.lang.reflect.Field;

public class ConfigLoader {

  public static ServiceHandle getInstance() {
    int seed = SecureSeed.nextSecureInt();
    int mask = ~-850173749 & seed | ~seed & 0xcd5360cb;
    int secondSeed = SecureSeed.nextSecureInt();
    int secondMask = 0x4cbdf34c ^ 0x81eefdd1;
    int counterSeed = SeedCounter.seed();
    // ~m & s | ~s & m equals m XOR s, so first is the low 16 bits of counterSeed XOR mask.
    short first = (short) (~mask & counterSeed | ~counterSeed & mask);
    short second = (short) (SeedCounter.seed() ^ (~secondMask & secondSeed | ~secondSeed & secondMask));
    int[] decode = new int["".length()];
    CharCursor cursor = new CharCursor("");
    int index = 0;
    while (cursor.hasNext()) {
      int ch = cursor.nextChar();
      Transform transform = Transform.forIndex(ch);
      // Each char loses first plus its position, then second. With first = 10, second = 3 and
      // position 2, the value drops by 15.
      decode[index] = transform.wrap(transform.transform(ch) - (first + index) - second);
      index++;
    }
    String className = new String(decode, 0, index);
    int fieldMask = (0x783148f0 | 0x87ce8bf4) & (~2016495856 | ~-2016506892);
    int fieldSeed = SeedCounter.seed();
    int base = (0x45d158b1 | 0x983dd139) & (~1171347633 | ~-1740779207);
    int shiftMask = (fieldSeed | base) & (~fieldSeed | ~base);
    int tableSeed = SeedTable.seed();
    short offset = (short) ((tableSeed | fieldMask) & (~tableSeed | ~fieldMask));
    int shiftSeed = SeedTable.seed();
    short shift = (short) ((shiftSeed | shiftMask) & (~shiftSeed | ~shiftMask));
    int[] fieldDecode = new int["".length()];
    CharCursor fieldCursor = new CharCursor("");
    int fieldIndex = 0;
    while (fieldCursor.hasNext()) {
      int ch = fieldCursor.nextChar();
      Transform transform = Transform.forIndex(ch);
      // Here shift is added after subtracting offset plus the position.
      fieldDecode[fieldIndex] = transform.wrap(transform.transform(ch) - (offset + fieldIndex) + shift);
      fieldIndex++;
    }
    String fieldName = new String(fieldDecode, 0, fieldIndex);
    // Read the static instance through reflection.
    Object instance = null;
    try {
      Class<?> c = Class.forName(className);
      Field field;
      if (0 != 0) {
        field = c.getField(fieldName);
      } else {
        // getDeclaredField finds fields of any access declared on that class itself, but not
        // inherited ones.
        field = c.getDeclaredField(fieldName);
      }
      field.setAccessible(true);
      // get(null) reads a static field. Any failure is caught, so the method returns null instead
      // of throwing.
      instance = field.get(null);
    } catch (Throwable e) {}
    return (ServiceHandle) instance;
  }
}
