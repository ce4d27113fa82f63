package app.util;

import java.io.IOException;
import java.util.Arrays;

public class StringTable {
  public byte[] data;

  public StringTable(byte[] data) {
    this.data = data;
  }

  // Reads the zero-terminated string starting at offset
  public String readString(int offset) throws IOException {
    if (offset < data.length) {
      int end = data.length;
      for (int i = offset; i < data.length; i++) {
        if (data[i] == 0) {
          end = i;
          break;
        }
      }
      return new String(Arrays.copyOfRange(data, offset, end));
    } else {
      return null;
    }
  }
}
