/*
 * Wraps JCE ciphers and message digests behind static helpers that report cipher and digest
 * failures as CertParseException and character-set failures as AssertionError. AES in CTR mode
 * without padding and triple DES in CBC mode both come from the provider loaded reflectively in
 * the static block. The string-level AES pair uses a frame of a random 16-byte IV followed by the
 * ciphertext: encryptAesCtrRandomIv builds that frame and decryptAesCtrString takes it apart. The
 * digest helpers create a fresh MessageDigest on each call and share no state.
 */
package com.welnotix.crypto;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class CryptoUtil {
    /**
     * Digits come first, then upper-case, then lower-case letters, so a character's index is its
     * base-62 digit value: 'A' is 10 and 'a' is 36.
     */
    public static final char[] BASE62_ALPHABET =
            "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray();
    public static final int BASE62_LENGTH = BASE62_ALPHABET.length;


    /**
     * Set once by the static block and passed as-is to every Cipher.getInstance call below; it
     * stays null if the provider class cannot be loaded.
     */
    public static Provider provider;

    static {
        try {
            // The class is loaded by name through reflection, so if it is absent the class still
            // initialises and only a line goes to stderr.
            provider = (Provider)Class.forName("org.spongycastle.jce.provider.BouncyCastleProvider").newInstance();
        } catch (Exception e) {
            System.err.println("error accessing SC provider's name. e: " + e.toString());
        }
    }

    /**
     * encoded must hold the IV in its first 16 bytes, followed by the ciphertext. Only the length
     * encoded.length - 16 is passed, because decryptAesCtr starts reading at offset 16: a 21-byte
     * input decrypts 5 bytes. An input shorter than 16 bytes throws from arraycopy before any
     * decryption.
     */
    public static String decryptAesCtrString(byte[] key, byte[] encoded) throws CertParseException {
        byte[] iv = new byte[16];
        System.arraycopy(encoded, 0, iv, 0, 16);

        byte[] decoded = decryptAesCtr(key, iv, encoded, encoded.length - 16);
        try {
            return new String(decoded, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * CTR without padding keeps the ciphertext the same length as the UTF-8 input, so 5 input
     * bytes give a 21-byte frame. A new random IV is drawn on each call.
     */
    public static byte[] encryptAesCtrRandomIv(byte[] sharedSecret, String data)
            throws CertParseException {
        try {
            byte[] bytes = data.getBytes("UTF-8");
            SecureRandom random = new SecureRandom();
            byte[] iv = new byte[16];
            random.nextBytes(iv);

            final byte[] encrypted = encryptAesCtr(sharedSecret, iv, bytes, bytes.length);
            byte[] encoded = new byte[encrypted.length + 16];
            System.arraycopy(iv, 0, encoded, 0, 16);
            System.arraycopy(encrypted, 0, encoded, 16, encrypted.length);
            return encoded;
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Encoding errors and digest errors are both reported as CertParseException here.
     */
    public static byte[] sha256(String data) throws CertParseException {
        try {
            return sha256(data.getBytes("UTF-8"));
        } catch (Exception e) {
            throw new CertParseException("doSha256 error", e);
        }
    }

    public static byte[] sha512(byte[] data)
            throws CertParseException {
        try {
            MessageDigest sha512 = MessageDigest.getInstance("SHA512");
            return sha512.digest(data);
        } catch (Exception e) {
            throw new CertParseException("doSha256 error", e);
        }
    }

    public static byte[] sha256(byte[] data)
            throws CertParseException {
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA256");
            return sha256.digest(data);
        } catch (Exception e) {
            throw new CertParseException("doSha256 error", e);
        }
    }

    public static byte[] xorSha256(String msg1, String msg2)
            throws CertParseException {
        try {
            return xorSha256(msg1.getBytes("UTF-8"), msg2.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    public static byte[] xorSha256(byte[] msg1, String msg2)
            throws CertParseException {
        try {
            return xorSha256(msg1, msg2.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Each input is hashed separately and the two digests are XORed position by position. The loop
     * bound of 32 is the SHA-256 output length, so two equal inputs give 32 zero bytes.
     */
    public static byte[] xorSha256(byte[] msg1, byte[] msg2)
            throws CertParseException {
        byte[] bytes1 = sha256(msg1);
        byte[] bytes2 = sha256(msg2);
        byte[] bytes3 = new byte[32];
        for (int i = 0; i < 32; ++i) {
            bytes3[i] = (byte) (bytes1[i] ^ bytes2[i]);
        }
        return bytes3;
    }


    public static byte[] md5(byte[] data)
            throws CertParseException {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            return md5.digest(data);
        } catch (Exception e) {
            throw new CertParseException("doSha1 error", e);
        }
    }

    public static byte[] sha1(byte[] data)
            throws CertParseException {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA1");
            byte[] sha1Digest = sha1.digest(data);
            return sha1Digest;
        } catch (Exception e) {
            throw new CertParseException("doSha1 error", e);
        }
    }

    /**
     * Encrypts the first encLen bytes of input, and the output has exactly encLen bytes. The key
     * must be 16, 24 or 32 bytes for AES.
     */
    public static byte[] encryptAesCtr(byte[] secretAsciiData, byte[] iv, byte input[],
                                       int encLen) throws CertParseException {
        try {
            SecretKeySpec destKey = new SecretKeySpec(secretAsciiData, "AES");
            Cipher aessc = Cipher.getInstance("AES/CTR/NoPadding", provider);
            aessc.init(Cipher.ENCRYPT_MODE, destKey, new IvParameterSpec(iv));
            byte[] enc = aessc.doFinal(input, 0, encLen);
            return enc;
        } catch (Exception e) {
            throw new CertParseException("doAesEnc error", e);
        }
    }

    /**
     * Although iv is passed separately, encryptedData must still carry it as a 16-byte prefix;
     * encLen counts only the bytes after that prefix.
     */
    public static byte[] decryptAesCtr(byte[] secretAsciiData, byte[] iv, byte encryptedData[],
                                       int encLen)
            throws CertParseException {
        try {
            SecretKeySpec destKey = new SecretKeySpec(secretAsciiData, "AES");

            Cipher aessc = Cipher.getInstance("AES/CTR/NoPadding", provider);

            aessc.init(Cipher.DECRYPT_MODE, destKey, new IvParameterSpec(iv));
            // the ciphertext follows the 16-byte IV prefix
            byte[] dec = aessc.doFinal(encryptedData, 16, encLen);

            return dec;
        } catch (Exception e) {
            throw new CertParseException("doAesDec error", e);
        }
    }

    /**
     * PKCS5 padding rounds the output up to the next 8-byte block and always adds at least one
     * byte, so 16 input bytes become 24. The iv must be 8 bytes.
     */
    public static byte[] encryptDesEde(byte[] secretAsciiData, byte[] iv, byte input[],
                                       int encLen)
            throws CertParseException {
        try {
            SecretKeySpec destKey = new SecretKeySpec(secretAsciiData, "DESede");
            Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding", provider);
            cipher.init(Cipher.ENCRYPT_MODE, destKey, new IvParameterSpec(iv));
            byte[] enc = cipher.doFinal(input, 0, encLen);
            return enc;
        } catch (Exception e) {
            throw new CertParseException("doAesEnc error", e);
        }
    }

    /**
     * Reads from offset 0 and strips the padding. encLen must be a multiple of 8, and a wrong key
     * or damaged data can fail the padding check and surface as CertParseException.
     */
    public static byte[] decryptDesEde(byte[] secretAsciiData, byte[] iv, byte encryptedData[],
                                       int encLen)
            throws CertParseException {
        try {
            SecretKeySpec destKey = new SecretKeySpec(secretAsciiData, "DESede");

            Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding", provider);
            cipher.init(Cipher.DECRYPT_MODE, destKey, new IvParameterSpec(iv));
            byte[] dec = cipher.doFinal(encryptedData, 0, encLen);

            return dec;
        } catch (Exception e) {
            throw new CertParseException("doDesDec error", e);
        }
    }

    /**
     * Returns every decrypted byte, including any padding; encLen must still be a multiple of 8.
     */
    public static byte[] decryptDesEdeNoPadding(byte[] secretAsciiData, byte[] iv, byte encryptedData[],
                                                int encLen)
            throws CertParseException {
        try {
            SecretKeySpec destKey = new SecretKeySpec(secretAsciiData, "DESede");

            Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding", provider);
            cipher.init(Cipher.DECRYPT_MODE, destKey, new IvParameterSpec(iv));
            byte[] dec = cipher.doFinal(encryptedData, 0, encLen);

            return dec;
        } catch (Exception e) {
            throw new CertParseException("doDesDec error", e);
        }
    }
}
