package com.miterio.core.util;

import com.welnotix.device.ByteCodec;

/**
 * Hex conversion; the codec itself is {@link ByteCodec}'s.
 */
public final class HexCodec {

    /**
     * @return the bytes of an even-length string of hex digits
     * @throws CryptoException when the string is not such
     */
    public static byte[] hexToBytes(String hex) throws CryptoException {
        if (hex.length() % 2 != 0 || !hex.matches("[0-9A-Fa-f]*")) {
            throw new CryptoException("not an even-length hex string");
        }
        return ByteCodec.hexToBytes(hex);
    }

    /** @return upper-case hex of the bytes */
    public static String bytesToHex(byte[] bytes) {
        return ByteCodec.bytesToHex(bytes);
    }
}
