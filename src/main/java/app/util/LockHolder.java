package app.util;

import java.lang.reflect.Field;
import java.util.concurrent.locks.ReentrantLock;

public class LockHolder {
  public static final ReentrantLock lock = null;
  public static final long timeoutMillis = 50L;

  // installs a fair lock into a field resolved from encoded class and field names
  static {
    ReentrantLock fairLock = new ReentrantLock(true);
    int shiftKey = KeyShift.get() ^ 0xddecbdbd;
    short key = (short) (KeyTwist.get() ^ shiftKey);
    int[] chars = new int["".length()];
    CodePointIterator it = new CodePointIterator("");
    int n = 0;
    while (it.hasNext()) {
      int cp = it.next();
      CharMapper mapper = CharMapper.forChar(cp);
      int code = mapper.toValue(cp);
      chars[n] = mapper.fromValue(key + key + n + code);
      n++;
    }
    String className = new String(chars, 0, n);
    int offsetKey = KeyOffset.get() ^ 0xccb90779;
    String fieldName = StringCipher.unmask("", (short) (KeySeed.get() ^ offsetKey));
    try {
      Class<?> target = Class.forName(className);
      Field hidden;
      if (0 != 0) {
        hidden = target.getField(fieldName);
      } else {
        hidden = target.getDeclaredField(fieldName);
      }
      hidden.setAccessible(true);
      hidden.set(null, fairLock);
    } catch (Throwable ignored) {
    }
  }
}
