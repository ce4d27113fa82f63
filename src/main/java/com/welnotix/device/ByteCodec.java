/*
 * Converts between byte arrays and text in several forms: UTF-8, UTF-16LE, Big5, Android Base64
 * and upper-case hexadecimal, with charset lookups turned into AssertionError instead of a checked
 * exception.
 */
package com.welnotix.device;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

public final class ByteCodec {
    public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Maps a hex digit of either case to 0–15. Any other character falls through to the upper-case
     * branch and gives a value outside that range, for example 'G' gives 16.
     */
    public static int hexDigitValue(int ch) {
        ch = '0' <= ch && ch <= '9' ? ch - '0'
                : 'a' <= ch && ch <= 'f' ? 10 + ch - 'a'
                : 10 + ch - 'A';
        return ch;
    }

    public static String bytesToUtf8(final byte[] bytes) {
        try {
            return new String(bytes, "UTF-8");
        } catch (final UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    public static byte[] utf8Bytes(final String str) {
        try {
            return str.getBytes("UTF-8");
        } catch (final UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * NO_WRAP keeps the output on a single line with no trailing newline.
     */
    public static String base64Encode(final byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public static byte[] utf16Bytes(final String str) {
        try {
            return str.getBytes("UTF-16LE");
        } catch (final UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    public static String bytesToHex(byte[] bytes) {
        return new String(toHexChars(bytes));
    }

    public static byte[] big5Bytes(final String str) {
        try {
            return str.getBytes("BIG5");
        } catch (final UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * DEFAULT flags accept the unwrapped output of base64Encode.
     */
    public static byte[] base64Decode(final String str) {
        return Base64.decode(str, Base64.DEFAULT);
    }

    /**
     * Each byte yields two upper-case digits, high nibble first. Masking with 0xff stops a
     * negative byte from sign-extending, so (byte)-1 becomes "FF".
     */
    public static char[] toHexChars(final byte[] bytes) {
        char[] ret = new char[bytes.length * 2];
        for (int i = 0, k = 0; i < bytes.length; i++) {
            int b = 0xff & bytes[i];
            ret[k++] = HEX_DIGITS[b >>> 4];
            ret[k++] = HEX_DIGITS[b & 0x0f];
        }
        return ret;
    }

    /**
     * Each pair of digits becomes one byte, high digit first: "1aF0" gives 0x1A then 0xF0. With an
     * odd length, the last character is ignored.
     */
    public static byte[] hexToBytes(final String hexString) {
        final byte[] ret = new byte[hexString.length() / 2];
        final char[] chars = hexString.toCharArray();
        for (int i = 0, k = 0; i < chars.length - 1; i += 2, k++) {
            ret[k] = (byte)(hexDigitValue(chars[i]) << 4);
            ret[k] += hexDigitValue(chars[i + 1]);
        }
        return ret;
    }
}
