package app.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Bootstrap2 {
  public static void copyToFile(InputStream in, File target) throws IOException {
    if (!target.exists()) {
      target.createNewFile();
    }
    try (FileOutputStream out = new FileOutputStream(target)) {
      byte[] buf = new byte[8192];
      int len;
      while ((len = in.read(buf)) != -1) {
        out.write(buf, 0, len);
      }
    }
  }

  public static boolean hasLongSegment(String title) {
    if (title.length() == 0) {
      return false;
    }
    if (title.charAt(0) != 0x0b) {
      return false;
    }
    String[] parts = title.split(Separator.pattern.toUpperCase());
    for (String part: parts) {
      if (part.length() > SegmentLimit.base + 2) {
        return true;
      }
    }
    return false;
  }

  public static int[] buildTable() {
    byte[] lookup = SecureUtils.loadKeyTable();
    int size = KeySalt.get() ^ 0x375ad915;
    int[] shift = new int[size];
    int first = KeyMask.get() ^ 0xcd531289;
    shift[0] = lookup[first] & 0xff;
    shift[1] = lookup[size] & 0xff;
    int value = lookup[KeyOffset.get() ^ 0x3346c5c1] & 0xff;
    shift[KeyPivot.get() ^ 0xd5673d44] = value;
    shift[3] = lookup[KeyShift.get() ^ 0x2213437b] & 0xff;
    shift[4] = lookup[26] & 0xff;
    value = lookup[KeyShift.get() ^ 0x2213437f] & 0xff;
    shift[KeyTwist.get() ^ 0x2a48d0d6] = value;
    value = lookup[30] & 0xff;
    shift[KeyBias.get() ^ 0xed50fbfb] = value;
    value = lookup[32] & 0xff;
    shift[KeyOffset.get() ^ 0x3346c5d0] = value;
    shift[8] = lookup[KeyMask.get() ^ 0xcd5312b9] & 0xff;
    shift[9] = lookup[KeyMask.get() ^ 0xcd5312bf] & 0xff;
    value = lookup[38] & 0xff;
    shift[KeyOffset.get() ^ 0x3346c5dd] = value;
    shift[11] = lookup[KeySalt.get() ^ 0x375ad929] & 0xff;
    shift[12] = lookup[KeySeed.get() ^ 0xbbd1a886] & 0xff;
    value = lookup[KeyPivot.get() ^ 0xd5673d6a] & 0xff;
    shift[KeyOffset.get() ^ 0x3346c5da] = value;
    shift[14] = lookup[46] & 0xff;
    shift[15] = lookup[KeyOffset.get() ^ 0x3346c5e7] & 0xff;
    value = lookup[50] & 0xff;
    shift[KeyShift.get() ^ 0x22134373] = value;
    value = lookup[KeyShift.get() ^ 0x22134357] & 0xff;
    shift[KeyTwist.get() ^ 0x2a48d0c2] = value;
    shift[first] = lookup[KeyTwist.get() ^ 0x2a48d0e5] & 0xff;
    shift[19] = lookup[KeyOffset.get() ^ 0x3346c5ef] & 0xff;
    return shift;
  }

  // Runs the value through two static int -> int methods resolved by reflection from encoded names
  public static int decodeInt(int obf, long secret) throws Throwable {
    int saltMask = KeySalt.get() ^ 0x36bc764b;
    int mapped = ((obf ^ saltMask) << 7) ^ 0x41;
    int low = (int) (secret & 0xffL);
    int offsetKey = KeyOffset.get();
    int twistKey = KeyTwist.get();
    String hex = TextDecoder.decode("", (short) (KeySeed.get() ^ offsetKey ^ 0xccb93270),
        (short) (KeySeed.get() ^ twistKey ^ 0xd5b77e98));
    int radix = 16;
    int verify = Integer.parseInt(hex, radix) ^ low;
    int twistMask = KeyTwist.get() ^ 0xd5b77d53;
    short base = (short) (KeyBias.get() ^ 0xffffa3d0);
    short step = (short) (KeyBias.get() ^ twistMask);
    int[] chars = new int["".length()];
    CodePointIterator it = new CodePointIterator("");
    int n = 0;
    while (it.hasNext()) {
      int cp = it.next();
      CharMapper mapper = CharMapper.forChar(cp);
      int code = mapper.toValue(cp);
      short[] table = StringCipher.table;
      short k = table[n % table.length];
      int offset = n * step + base;
      chars[n] = mapper.fromValue(code - (k ^ offset));
      n++;
    }
    int key = verify + ((verify << Integer.parseInt(new String(chars, 0, n), radix) - 650) + verify) * ((verify << 2) + verify);

    short classKey = (short) (KeySeed.get() ^ 0xffff9020);
    int[] classChars = new int["".length()];
    CodePointIterator classIt = new CodePointIterator("");
    int classLen = 0;
    while (classIt.hasNext()) {
      int cp = classIt.next();
      CharMapper mapper = CharMapper.forChar(cp);
      classChars[classLen] = mapper.fromValue(mapper.toValue(cp) - (classKey ^ classLen));
      classLen++;
    }
    Class<?> clazz = Class.forName(new String(classChars, 0, classLen));
    Class[] paramTypes = {int.class};
    Object[] args = {key};

    int maskKey = KeyMask.get() ^ 0xcd530c10;
    short methodKey = (short) (maskKey ^ KeyMask.get());
    int[] methodChars = new int["".length()];
    CodePointIterator methodIt = new CodePointIterator("");
    int methodLen = 0;
    while (methodIt.hasNext()) {
      int cp = methodIt.next();
      CharMapper mapper = CharMapper.forChar(cp);
      int code = mapper.toValue(cp);
      short[] table = StringCipher.table;
      short k = table[methodLen % table.length];
      methodChars[methodLen] = mapper.fromValue((k ^ (methodKey + methodKey + methodLen)) + code);
      methodLen++;
    }
    Method method = clazz.getDeclaredMethod(new String(methodChars, 0, methodLen), paramTypes);
    Object obj;
    try {
      method.setAccessible(true);
      obj = method.invoke(null, args);
    } catch (InvocationTargetException e) {
      throw e.getCause();
    }
    int descramble = mapped ^ ((Integer) obj).intValue();
    byte shift = (byte) (secret & 0xfL);

    short numberKey = (short) (KeyOffset.get() ^ 0xfffff09a);
    int[] digits = new int["".length()];
    CodePointIterator digitIt = new CodePointIterator("");
    int digitLen = 0;
    while (digitIt.hasNext()) {
      int cp = digitIt.next();
      CharMapper mapper = CharMapper.forChar(cp);
      digits[digitLen] = mapper.fromValue(numberKey + digitLen + mapper.toValue(cp));
      digitLen++;
    }
    int index = descramble ^ ((Integer.parseInt(new String(digits, 0, digitLen), radix) + 20) << shift);

    short classKey2 = (short) (KeyPivot.get() ^ 0x7ccd);
    Class<?> clazz2 = Class.forName(SecureUtils.decode("", classKey2, (short) (0x6dd4 ^ KeyPivot.get())));
    Class[] paramTypes2 = {int.class};
    Object[] args2 = {index};

    short nameKey = (short) (0xffffae35 ^ KeyBias.get());
    int[] nameChars = new int["".length()];
    CodePointIterator nameIt = new CodePointIterator("");
    int nameLen = 0;
    while (nameIt.hasNext()) {
      int cp = nameIt.next();
      CharMapper mapper = CharMapper.forChar(cp);
      nameChars[nameLen] = mapper.fromValue((nameKey ^ nameLen) + mapper.toValue(cp));
      nameLen++;
    }
    Method method2 = clazz2.getDeclaredMethod(new String(nameChars, 0, nameLen), paramTypes2);
    Object obj2;
    try {
      method2.setAccessible(true);
      obj2 = method2.invoke(null, args2);
    } catch (InvocationTargetException e) {
      throw e.getCause();
    }
    return (Integer) obj2;
  }

  // Reads eight bytes big-endian
  public static long readLong(byte[] image, int start) {
    long v = 0L;
    for (int i = 0; i < 8; i++) {
      byte b = image[start + i];
      v = (v << 8) | (b & 0xff);
    }
    return v;
  }

  // Scans up to size bytes for any of the patterns; returns the index of the first full match or -1
  public static int matchSignature(RandomAccessFile f, ByteArrayKey[] patterns, int[][] backTables, long size) throws IOException {
    int[] matched = new int[patterns.length];
    for (long pos = 0L; pos < size; pos++) {
      int read = f.read();
      if (read == -1) {
        break;
      }
      for (int p = 0; p < patterns.length; p++) {
        if (read == (patterns[p].bytes[matched[p]] & 0xff)) {
          matched[p]++;
          if (matched[p] == patterns[p].bytes.length) {
            return p;
          }
        } else if (matched[p] != 0) {
          // fall back along the failure table and retry this pattern with the same byte
          matched[p] = backTables[p][matched[p] - 1];
          p--;
        }
      }
    }
    return -1;
  }

  public static void loadLibrary2(String name) {
    Runtime.getRuntime().loadLibrary(name);
  }

  public static void requireLittleEndian(ByteBuffer buf) {
    if (buf.order() != ByteOrder.LITTLE_ENDIAN) {
      int mask = KeyTwist.get() ^ 0x2a48e5f2;
      throw new IllegalArgumentException(StringCipher.unmask("", (short) (KeyShift.get() ^ mask)));
    }
  }

  public static boolean isEnabled() throws Throwable {
    int biasMask = KeyBias.get() ^ 0x12af602c;
    Class<?> clazz = Class.forName(StringCipher.unshift("", (short) (KeyBias.get() ^ biasMask)));
    Class[] paramTypes = new Class[0];
    Object[] args = new Object[0];
    int maskKey = KeyMask.get();
    short start = (short) (KeyShift.get() ^ maskKey ^ 0xcd5366ce);
    short end = (short) (KeyShift.get() ^ 0x1da0);
    int[] chars = new int["".length()];
    CodePointIterator it = new CodePointIterator("");
    int n = 0;
    while (it.hasNext()) {
      int cp = it.next();
      CharMapper mapper = CharMapper.forChar(cp);
      chars[n] = mapper.fromValue(mapper.toValue(cp) - (start + n) - end);
      n++;
    }
    Method method = clazz.getDeclaredMethod(new String(chars, 0, n), paramTypes);
    Object obj;
    try {
      method.setAccessible(true);
      obj = method.invoke(null, args);
    } catch (InvocationTargetException e) {
      throw e.getCause();
    }
    return (Boolean) obj;
  }
}
