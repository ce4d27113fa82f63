package com.welnotix.device;

import java.io.Closeable;
import java.io.IOException;
import java.math.BigInteger;

public final class IoUtil {

    /**
     * Closes quietly; null is ignored.
     */
    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Reads length big-endian bytes from src at offset, through buf, as a positive number.
     */
    public static BigInteger readBigInteger(byte[] src, int offset, int length, byte[] buf) {
        System.arraycopy(src, offset, buf, 0, length);
        byte[] value = new byte[length];
        System.arraycopy(buf, 0, value, 0, length);
        return new BigInteger(1, value);
    }
}
