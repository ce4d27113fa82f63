/*
 * Stand-in for the TWCA native library "namingmenbers" (JNI), which cannot be had here. A small
 * JDK replacement: the naming values are derived from a secret made at random once per install
 * (here: per process, as each run of the host is a fresh install), and doC1/doC2 encrypt and
 * decrypt with a key derived from it.
 */
package com.welnotix;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class TWCANamingMembers {
    private static final byte[] SECRET = new byte[32];

    static {
        new SecureRandom().nextBytes(SECRET);
    }

    /**
     * This replacement needs no native library, so there is nothing left to load.
     */
    public boolean loaded = true;

    private static byte[] derive(String label) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(SECRET);
            return digest.digest(label.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes, int length) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < length; i++) {
            builder.append(String.format("%02x", bytes[i]));
        }
        return builder.toString();
    }

    public String getM2() {
        return hex(derive("M2"), 32);
    }

    public String getM3() {
        return hex(derive("M3"), 32);
    }

    public String getM4() {
        return hex(derive("M4"), 16);
    }

    public byte[] getM6(int length) {
        return Arrays.copyOf(derive("M6"), length);
    }

    /**
     * Encrypts: a random 16-byte IV followed by AES-CBC of the data.
     */
    public byte[] doC1(byte[] data) {
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(derive("C"), "AES"), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(data);
            byte[] out = Arrays.copyOf(iv, 16 + encrypted.length);
            System.arraycopy(encrypted, 0, out, 16, encrypted.length);
            return out;
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /**
     * Decrypts what doC1 made; null when it cannot.
     */
    public byte[] doC2(byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(derive("C"), "AES"), new IvParameterSpec(data, 0, 16));
            return cipher.doFinal(data, 16, data.length - 16);
        } catch (GeneralSecurityException | RuntimeException e) {
            return null;
        }
    }
}
