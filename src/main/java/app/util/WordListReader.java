package app.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;

public class WordListReader implements Enumeration {
  public HashSet<String>  words;
  public Iterator<String> cursor;

  public WordListReader() throws IOException {
    readFile(new File(ArchiveUtil.decodeString("", (short) (SecureSeed.nextSecureInt() ^ 0x1d8f))));
  }

  public WordListReader(String theData) {
    parseAll(theData);
  }

  @Override
  public boolean hasMoreElements() {
    return cursor.hasNext();
  }

  @Override
  public String nextElement() {
    return cursor.next();
  }

  public void readFile(File theFile) throws IOException {
    if(theFile == null)
      throw new FileNotFoundException();

    words = new HashSet<>();

    try (FileReader in = new FileReader(theFile); BufferedReader reader = new BufferedReader(in);) {
      String line;

      while(null != (line = reader.readLine()))
        addEntry(line);
    }

    cursor = words.iterator();
  }

  public void addEntry(String text) {
    String[] data = text.split(StringDecoder.decodeXor("", (short) (SecureSeed.nextSecureInt() ^ 0x3e38)));
    String   phrase;
    int      n;

    if(data.length < 6)
      return;

    phrase = data[SeedRandom.nextInt() ^ 0xed50fbf8];
    if(data.length > 6) {
      /* Join the remaining fields onto the phrase */
      for(n = SeedGenerator.seedInt() ^ 0x22134365; n < data.length; n++) {
        short key  = (short) (SecureSeed.nextSecureInt() ^ 0x5854);
        short step = (short) (SecureSeed.nextSecureInt() ^ 0x2483);
        int[] codes = new int["".length()];
        CodePointIterator source = new CodePointIterator("");
        int count = 0;
        while(source.hasNext()) {
          int c = source.next();
          CharMapper mapper = CharMapper.of(c);
          codes[count] = mapper.fromCode(mapper.toCode(c) - (count * step ^ key));
          count++;
        }
        phrase += new String(codes, 0, count) + data[n];
      } /* for */
    }

    if(!phrase.startsWith(TransformOffsets.decodeString("", (short) (RandomSource.nextInt() ^ 0xfffff972)))) {
      short key = (short) (SeedState.seedInt() ^ 0xffff9beb);
      int[] codes = new int["".length()];
      CodePointIterator source = new CodePointIterator("");
      int count = 0;
      while(source.hasNext()) {
        int c = source.next();
        CharMapper mapper = CharMapper.of(c);
        short[] table = StringDecoder.keyTable;
        short mask = table[count % table.length];
        codes[count] = mapper.fromCode(mapper.toCode(c) - (mask ^ (key + count)));
        count++;
      }
      if(!phrase.startsWith(new String(codes, 0, count))) {
        words.add(phrase);
        return;
      }
    }

    /* Keep only the text after the separator, if there is one */
    int from = SeedRandom.nextInt() ^ 0xed50fbf7;
    int mixed = SeedState.seedInt() ^ 0x375ab295;
    short shift = (short) (SeedGenerator.seedInt() ^ mixed);
    int[] codes = new int["".length()];
    CodePointIterator source = new CodePointIterator("");
    int count = 0;
    while(source.hasNext()) {
      int c = source.next();
      CharMapper mapper = CharMapper.of(c);
      codes[count] = mapper.fromCode(3 * shift + count + mapper.toCode(c));
      count++;
    }
    n = phrase.indexOf(new String(codes, 0, count), from);
    if(n != (RandomSource.nextInt() ^ 0xd5b72f2c)) {
      String message = phrase;

      message = message.substring(n + 1);

      words.add(message);
    } else {
      words.add(phrase);
    }
  } /* addEntry */

  public void parseAll(String text) {
    words = new HashSet<>();

    int      key  = RandomSource.nextInt() ^ 0x2a48d985;
    String[] data = text.split(CryptoUtil.decodeKeyed("", (short) (SlotRegister.initSeed() ^ key)));
    int      n;

    for(n = 0; n < data.length; n++) {
      addEntry(data[n]);
    } /* for */

    cursor = words.iterator();
  }

}
