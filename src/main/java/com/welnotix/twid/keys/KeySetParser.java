/*
 * Recovers an RSA private key from a base64 KeySet string protected by a PIN. A 24-byte DESede key
 * is built from the PIN's SHA-1 and four bytes of a naming value, and the IV comes from the static
 * namingProvider. The decrypted buffer is read as a header, a bit count and then the RSA CRT
 * fields in sequence. Field lengths use the saturating helpers, so oversize sums clamp at
 * Integer.MAX_VALUE instead of wrapping.
 */
package com.welnotix.twid.keys;

import com.welnotix.crypto.CertParseException;
import com.welnotix.crypto.CryptoUtil;
import com.welnotix.device.ByteCodec;
import com.welnotix.device.IoUtil;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.RSAPrivateCrtKeySpec;

/**
 * Parser of KeySet, the TWCA defined private key format.
 */
public final class KeySetParser {
  /**
   * Must be assigned before parsePrivateKey is called; it is static, so one provider serves all
   * callers.
   */
  public static NamingProvider namingProvider;

  public static PrivateKey parsePrivateKey(String keySet, String pin)
    throws CertParseException {
    if (namingProvider == null) {
      throw new IllegalStateException("missing native crypto lib");
    }

    // Build key
    byte[] sha1Pin = CryptoUtil.sha1(ByteCodec.utf8Bytes(pin));
    // The key is the 20-byte SHA-1 of the PIN followed by the first 4 bytes of the UTF-8 form of
    // getNamingM4(), giving the 24 bytes of a three-part DESede key.
    byte[] keyBytes = new byte[24];
    System.arraycopy(sha1Pin, 0, keyBytes, 0, 20);
    System.arraycopy(
      ByteCodec.utf8Bytes(namingProvider.getNamingM4()),
      0, keyBytes, 20, 4);

    // Decrypt private key
    byte[] iv = namingProvider.getNamingM6Bytes();
    byte[] rawKeyBytes = ByteCodec.base64Decode(keySet);
    byte[] keySetBuffer = CryptoUtil.decryptDesEdeNoPadding(
      keyBytes, iv, rawKeyBytes, rawKeyBytes.length);
    String header =
      new String(keySetBuffer, 0, 4, Charset.forName("UTF-8"));
    // A buffer starting with CATW adds 5 bytes to every field length through headerOffset; any
    // header other than the two accepted ones is rejected.
    int headerOffset;
    if ("TWCA".equals(header)) {
      headerOffset = 0;
    } else if ("CATW".equals(header)) {
      headerOffset = 5;
    } else {
      throw new CertParseException("Invalid KeySet header");
    }

    if (8 > keySetBuffer.length) {
      throw new IllegalArgumentException("source out of bound");
    }

    // key length in bytes, from the big-endian bit count at bytes 4..7
    int _keyLen = saturatedDivide(
      (keySetBuffer[4] << 24)
      + (keySetBuffer[5] << 16)
      + (keySetBuffer[6] << 8)
      + keySetBuffer[7], 8);

    // Worked example: bytes 4..7 holding 0x00000800 (2048 bits) give _keyLen 256 and _keyLen2 128;
    // with a CATW header, n and the private exponent then span 261 bytes and each CRT part 133.
    int _keyLen2 = saturatedDivide(_keyLen, 2);
    byte[] buf = new byte[_keyLen + headerOffset];
    // Starts at 4 + headerOffset and jumps by 8 after the public exponent, e.g. 9 then 17 for
    // CATW; each later step equals the length just read, so the fields must lie back to back as n,
    // p, q, dp, dq, qInv, d.
    int pos = 8 - 4 + headerOffset;
    BigInteger pubExponent = IoUtil.readBigInteger(keySetBuffer, 8, pos, buf);
    pos += 8;
    BigInteger n =
      IoUtil.readBigInteger(keySetBuffer, pos, saturatedAdd(_keyLen, headerOffset), buf);
    pos += saturatedAdd(_keyLen, headerOffset);
    BigInteger p =
      IoUtil.readBigInteger(keySetBuffer, pos, saturatedAdd(_keyLen2, headerOffset), buf);
    pos += saturatedAdd(_keyLen2, headerOffset);
    BigInteger q =
      IoUtil.readBigInteger(keySetBuffer, pos, saturatedAdd(_keyLen2, headerOffset), buf);
    pos += saturatedAdd(_keyLen2, headerOffset);
    BigInteger dp =
      IoUtil.readBigInteger(keySetBuffer, pos, saturatedAdd(_keyLen2, headerOffset), buf);
    pos += saturatedAdd(_keyLen2, headerOffset);
    BigInteger dq =
      IoUtil.readBigInteger(keySetBuffer, pos, saturatedAdd(_keyLen2, headerOffset), buf);
    pos += saturatedAdd(_keyLen2, headerOffset);
    BigInteger qInv =
      IoUtil.readBigInteger(keySetBuffer, pos, saturatedAdd(_keyLen2, headerOffset), buf);
    pos += saturatedAdd(_keyLen2, headerOffset);
    BigInteger privateExponent =
      IoUtil.readBigInteger(keySetBuffer, pos, saturatedAdd(_keyLen, headerOffset), buf);

    RSAPrivateCrtKeySpec keySpec =
      new RSAPrivateCrtKeySpec(n, pubExponent, privateExponent, p, q, dp, dq, qInv);

    // Any failure from the key factory, such as parameters that do not form a valid key, is
    // reported as CertParseException.
    try {
      KeyFactory kf = KeyFactory.getInstance("RSA");
      return kf.generatePrivate(keySpec);
    } catch (Exception e) {
      throw new CertParseException("Invalid KeySet key parameters");
    }
  }

  // add only when safe, otherwise return Integer.MAX_VALUE
  public static int saturatedAdd(int x, int y) {
    // Summing in long cannot overflow: saturatedAdd(Integer.MAX_VALUE, 1) gives 2147483648L, which
    // is clamped to Integer.MAX_VALUE.
    long z = (long) x + (long) y;
    if (z > Integer.MAX_VALUE) {
      return Integer.MAX_VALUE;
    } else {
      return (int) z;
    }
  }

  // div only when safe, otherwise return Integer.MAX_VALUE
  public static int saturatedDivide(int x, int y) {
    // A zero divisor throws ArithmeticException; the only quotient above Integer.MAX_VALUE is
    // Integer.MIN_VALUE / -1, which is clamped.
    long z = (long) x / (long) y;
    if (z > Integer.MAX_VALUE) {
      return Integer.MAX_VALUE;
    } else {
      return (int) z;
    }
  }
}
