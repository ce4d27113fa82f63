/*
 * Reads one record from an OrderedInputStream, keeping a name offset and a value and discarding
 * the other fields.
 */
package app.util;

import java.io.IOException;

public class Header {

  public final int nameOffset;
  public final long value;

  public Header(OrderedInputStream ins) throws IOException {
    nameOffset = ins.readInt();
    // The field order depends on the stream's offset width.
    if (ins.getWideOffsets()) {
      // Both layouts skip two bytes and a short. They differ in where the value sits and in
      // whether the remaining skipped field is a long or an int.
      ins.readByte();
      ins.readByte();
      ins.readShort();
      value = ins.readOffset();
      ins.readLong();
    } else {
     value = ins.readOffset();
     ins.readInt();
     ins.readByte();
     ins.readByte();
     ins.readShort();
    }
  }
}
