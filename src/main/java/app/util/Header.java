package app.util;

import java.io.IOException;

public class Header {

  public final int version;
  public final long timestamp;

  public Header(OrderedInputStream ins) throws IOException {
    version = ins.readInt();
    // The field order depends on the stream's offset width.
    if (ins.getWideOffsets()) {
      ins.readByte();
      ins.readByte();
      ins.readShort();
      timestamp = ins.readOffset();
      ins.readLong();
    } else {
     timestamp = ins.readOffset();
     ins.readInt();
     ins.readByte();
     ins.readByte();
     ins.readShort();
    }
  }
}
