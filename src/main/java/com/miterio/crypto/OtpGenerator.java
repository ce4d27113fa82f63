/*
 * Produces a numeric one-time code from an HMAC-SHA1 of a message, keyed by the two key parts
 * joined together. Dynamic truncation picks four hash bytes, and the value is reduced to digCount
 * decimal digits with leading zeros. hmacSha1 wraps Hmac to produce one 20-byte result.
 */
package com.miterio.crypto;

public class OtpGenerator {
    public static final int[] POWERS_OF_TEN = {
            1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000
    };

    public static String generateOtp(byte[] keyPrefix, byte[] keySuffix, byte[] message, int digOffset, int digCount) {
        if ((keyPrefix == null) || (keySuffix == null) || (message == null))
            throw new NullPointerException("parameter missing");

        // the HMAC key is both key parts joined
        byte hmacKey[]= new byte[keyPrefix.length + keySuffix.length];
        System.arraycopy(keyPrefix, 0, hmacKey, 0, keyPrefix.length);
        System.arraycopy(keySuffix, 0, hmacKey, keyPrefix.length, keySuffix.length);

        byte[] hash = hmacSha1(hmacKey, message);
        int offset = hash[hash.length - 1] & 0xf;
        // A digOffset from 0 to 15 replaces the offset taken from the low 4 bits of the last hash
        // byte. The largest offset, 15, reads bytes 15 to 18 of the 20.
        if (digOffset >= 0 && digOffset < 16) {//assume offset is right
            offset = digOffset;
        } // truncate
        // The top bit is masked off, so binary is never negative.
        int binary =
                ((hash[offset] & 0x7f) << 24) |
                        ((hash[offset + 1] & 0xff) << 16) |
                        ((hash[offset + 2] & 0xff) << 8) |
                        (hash[offset + 3] & 0xff);

        // digCount must be 0 to 8 to index POWERS_OF_TEN. For example, binary 1234567 with
        // digCount 6 gives 234567, and a remainder of 42 is padded to 000042.
        String str = Integer.toString(binary % POWERS_OF_TEN[digCount]);
        while (str.length() < digCount)
            str = "0" + str;

        return str;
    }

    public static byte[] hmacSha1(byte[] keyBytes, byte[] value) {
        Hmac hmac = new Hmac(new Sha1Digest());
        hmac.setKey(keyBytes);
        hmac.update(value, 0, value.length);

        byte[] digest = new byte[20];
        hmac.doFinal (digest, 0);

        return digest;
    }
}
