package app.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class BufferedRandomFile extends RandomAccessFile {

    public byte[] buffer;
    public int bufferLimit = -1;
    public long bufferStart;
    public long bufferPos;
    public static final int DEFAULT_BUFFER_SIZE = 8192; // 8 KiB

    public long logicalPosition; // Logical offset of the random file access.

    public BufferedRandomFile(File file) throws FileNotFoundException {
        this(file, SlotRegister.initSeed() ^ 0xd5671d46);
    }

    // bufferSize must be greater than 0.
    public BufferedRandomFile(File file, int bufferSize) throws FileNotFoundException {
        super(file, StringKeys.decode("", (short) (SeedProvider.seedInt() ^ 0xbbd1adae ^ SeedSupplier.seedInt())));
        if (bufferSize > 0) {
            buffer = new byte[bufferSize];
        } else {
            int sizeKey = SeedSource.seedInt() ^ 0xc8a53408;
            int lengthKey = SeedSupplier.seedInt() ^ 0x32ac8a14;
            int randomKey = RandomSource.nextInt();
            throw new IllegalArgumentException(FileNetUtils.decodeString("", (short) (sizeKey ^ randomKey), (short) (RandomSource.nextInt() ^ lengthKey)));
        }
    }

    private void fillBuffer() throws IOException {
        seek(logicalPosition);
        bufferLimit = super.read(buffer, 0, buffer.length);
        bufferStart = logicalPosition;
        bufferPos = 0L;
    }

    public boolean hasBuffer() {
        return null != buffer;
    }

    // Releases the buffer after closing the file.
    @Override
    public void close() throws IOException {
        super.close();
        buffer = null;
    }

    @Override
    public long getFilePointer() throws IOException {
        return logicalPosition;
    }

    /**
     * Reads a single byte from the buffer. Optimized for sequential read access
     * through the buffer.
     */
    @Override
    public int read() throws IOException {
        if (!hasBuffer()) throw new IOException(CryptoUtil.decodeScaled("", (short) (SeedRandom.nextInt() ^ 0xffffd78a), (short) (SeedRandom.nextInt() ^ 0xffff9b33)));

        // --- Refill the buffer if necessary ---
        if (bufferPos < 0 || bufferPos >= bufferLimit) { // Position outside the buffered bytes
            fillBuffer();
        } else if (logicalPosition < bufferStart || logicalPosition >= bufferStart + bufferLimit) { // File position outside the buffered window
            fillBuffer();
        }

        // --- Attempt to read from buffer ---
        int value = -1;
        if (bufferLimit > 0) {
            byte field = buffer[(int)bufferPos];
            value = field & 0xFF;
            logicalPosition++;
            bufferPos++;
        }
        // Else: nothing was read into the buffer -> return -1

        return value;
    }

    /**
     * Reads bytes into the whole array. Optimized for sequential read access
     * through the buffer.
     */
    @Override
    public int read(byte[] buf) throws IOException {
        return read(buf, 0, buf.length);
    }

    /**
     * Reads a byte-array from the buffer. Optimized for sequential read access
     * through the buffer.
     */
    @Override
    public int read(byte[] buf, int off, int len) throws IOException {
        if (hasBuffer()) {
            int result = -1;
            if (-1 == bufferLimit) {
                fillBuffer();
            }
            if (len > bufferLimit) {
                seek(logicalPosition); // Sync seek pos
                result = super.read(buf, off, len); // read of the file
                if (result > 0) {
                    logicalPosition += result;
                }
            } else {
                if (bufferPos >= 0) { // not on edge of buffer.
                    if (bufferPos + len -1< bufferLimit) {
                        if (logicalPosition < bufferStart || logicalPosition + len -1 >= bufferStart + bufferLimit) {
                            fillBuffer();
                        }
                    } else {
                        fillBuffer();
                    }
                } else {
                    fillBuffer();
                }
                if (bufferLimit > 0) {
                    len = Math.min(len, bufferLimit - (int) bufferPos); // a refill near the end holds fewer bytes
                    System.arraycopy(buffer, (int) bufferPos, buf, off, len);
                    result = len;
                    logicalPosition += len;
                    bufferPos += len;
                }
            }
            return result;
        } else {
            int key = SeedGenerator.seedInt() ^ 0xddeca9a2;
            int mask = SeedState.seedInt() ^ 0xccb948e6;
            throw new IOException(ArchiveHelper.transformString("", (short) (SeedState.seedInt() ^ key), (short) (SeedState.seedInt() ^ mask)));
        }
    }

    /**
     * Moves the file pointer to a specified position. The buffer is left intact
     * to support subsequent sequential access.
     */
    @Override
    public void seek(long position) throws IOException {
        super.seek(position);
        logicalPosition = position;
        bufferPos = position - bufferStart;
    }

}
