package com.miterio.core.util;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.CRC32;

/**
 * Digest and checksum of data exchanged with the GSS server.
 */
public final class ChecksumUtil {

    /** @return the SHA-256 digest of the data */
    public static byte[] digest(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** @return the CRC-32 of the data as an 8-byte big-endian long; its last 4 bytes are the CRC */
    public static byte[] checksum(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return ByteBuffer.allocate(8).putLong(crc.getValue()).array();
    }
}
