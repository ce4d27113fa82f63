package app.util;

import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

public class DecryptingInputStream extends CipherInputStream {
  public DecryptingInputStream(InputStream in, Cipher cipher) {
    super(in, cipher);
  }

  // reports what the underlying stream has available
  public int available() throws IOException {
    return in.available();
  }
}
