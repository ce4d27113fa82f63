package app.util;

import java.util.Arrays;

public class ByteArrayKey implements Comparable {
  public final byte[] bytes;

  public ByteArrayKey(byte[] bytes) {
    this.bytes = bytes;
  }

  public int compareTo(Object b) {
    return compareContents((ByteArrayKey) b);
  }

  public boolean equals(Object b) {
    return Arrays.equals(bytes, ((ByteArrayKey) b).bytes);
  }

  public int hashCode() {
    return Arrays.hashCode(bytes);
  }

  // orders by length first, then byte by byte
  public int compareContents(ByteArrayKey b) {
    int len = bytes.length - b.bytes.length;
    if (len != 0) {
      return len;
    } else {
      for (int i = 0; i < bytes.length; i++) {
        int diff = bytes[i] - b.bytes[i];
        if (diff != 0) {
          return diff;
        }
      }
      return 0;
    }
  }

  public String toString() {
    StringBuilder hex = new StringBuilder(bytes.length * 2);
    for (byte b: bytes) {
      int pivotKey = KeyPivot.get() ^ 0x2a989900;
      short start = (short) (KeySeed.get() ^ 0xffffd15a);
      short end = (short) (KeySeed.get() ^ pivotKey);
      int[] chars = new int["".length()];
      CodePointIterator it = new CodePointIterator("");
      int n = 0;
      while (it.hasNext()) {
        int cp = it.next();
        CharMapper mapper = CharMapper.forChar(cp);
        chars[n] = mapper.fromValue(start + n + mapper.toValue(cp) - end);
        n++;
      }
      hex.append(String.format(new String(chars, 0, n), b));
    }
    return hex.toString();
  }
}
