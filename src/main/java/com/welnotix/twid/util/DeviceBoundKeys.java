/*
 * Encrypts and decrypts short strings with one RSA key pair kept in the Android Keystore under a
 * fixed alias. Callers take the shared object from getInstance, whose constructor loads the
 * keystore. encrypt and decrypt each call createKeyIfMissing first, so the first use on a device
 * generates the pair and later calls reuse it. encrypt turns UTF-8 text into Base64 ciphertext
 * with RSA/ECB/PKCS1Padding, and decrypt reverses that with the private key. Null or empty input
 * returns null without touching the keystore.
 */
package com.welnotix.twid.util;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.interfaces.RSAPublicKey;
import java.util.Calendar;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.x500.X500Principal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceBoundKeys {

  public static final Logger LOG = LoggerFactory.getLogger(DeviceBoundKeys.class);
  public static DeviceBoundKeys instance = null;
  public static String alias = "TWID-DeviceBound";
  public static String[] aliases = new String[]{"TWID-DeviceBound"};
  public KeyStore keyStore;

  public DeviceBoundKeys() {
    try {
      keyStore = KeyStore.getInstance("AndroidKeyStore");
      // The Android keystore must be loaded with a null parameter before entries can be read;
      // failures are only printed, so construction never throws.
      keyStore.load(null);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static DeviceBoundKeys getInstance() {
    // The object is created on the first call and reused afterwards.
    if (instance == null) {
      instance = new DeviceBoundKeys();
    }
    return instance;
  }

  private void createKeyIfMissing(Context context) {
    try {
      // Keystore entries persist across runs, so generation happens only when the alias is absent;
      // errors are logged and swallowed, and the caller then fails when it looks up the key.
      if (!keyStore.containsAlias(alias)) {
        LOG.info("createNewKey. alias: {}", alias);
        // These dates are used only by the pre-M branch, giving its self-signed certificate a
        // 50-year validity.
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        end.add(Calendar.YEAR, 50);

        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= Build.VERSION_CODES.M) {
          LOG.info("createNewKey. alias: {} with AndroidVersion >= M", alias);
          KeyPairGenerator kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
          // The padding registered here must match the cipher transformation used in encrypt and
          // decrypt, or Cipher.init rejects the key.
          kpg.initialize(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
              .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
              .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
              .setKeySize(2048)
              .build());
          kpg.generateKeyPair();
          LOG.info("createNewKey. alias: {} with AndroidVersion >= M done.", alias);
        } else {
          LOG.info("createNewKey. alias: {} with AndroidVersion < M", alias);
          KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
          KeyPairGeneratorSpec.Builder builder = new KeyPairGeneratorSpec.Builder(context)
              .setAlias(alias)
              .setSubject(new X500Principal("CN=" + alias + ", O=TWCA"))
              .setSerialNumber(BigInteger.TEN)
              .setStartDate(start.getTime())
              .setEndDate(end.getTime());
          // Before KitKat the key size is left to the provider default.
          if (sdkVersion >= Build.VERSION_CODES.KITKAT) {
            builder.setKeySize(2048);
          }
          kpg.initialize(builder.build());
          kpg.generateKeyPair();
          LOG.info("createNewKey. alias: {} with AndroidVersion < M done.", alias);
        }
      }
    } catch (Exception e) {
      LOG.error("", e);
    }
  }

  public final String encrypt(Context context, String input) throws UnsupportedEncodingException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    if (!TextUtils.isEmpty(input)) {
      createKeyIfMissing(context);
      try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          // From P the public key is read from the alias's certificate; the other branch reads the
          // same certificate through the PrivateKeyEntry.
          PublicKey publicKey = keyStore.getCertificate(alias).getPublicKey();
          Cipher inputCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
          inputCipher.init(Cipher.ENCRYPT_MODE, publicKey);
          // A 2048-bit key is 256 bytes and PKCS1 padding takes 11 of them, so at most 245 UTF-8
          // bytes fit in one doFinal; longer input throws IllegalBlockSizeException.
          byte[] outputBytes = inputCipher.doFinal(input.getBytes("UTF-8"));
          // The 256-byte result becomes 344 Base64 characters; DEFAULT also inserts line breaks,
          // which decrypt's matching flag accepts.
          return Base64.encodeToString(outputBytes, Base64.DEFAULT);
        } else {
          KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null);
          RSAPublicKey publicKey = (RSAPublicKey) privateKeyEntry.getCertificate().getPublicKey();
          Cipher inputCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
          inputCipher.init(Cipher.ENCRYPT_MODE, publicKey);
          byte[] outputBytes = inputCipher.doFinal(input.getBytes("UTF-8"));
          return Base64.encodeToString(outputBytes, Base64.DEFAULT);
        }
      } catch (Exception e) {
        // Errors are logged and rethrown unchanged, matching the checked exceptions declared on
        // the method.
        LOG.error("", e);
        throw e;
      }
    }
    return null;
  }

  public final String decrypt(Context context, String crypted) throws InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    if (!TextUtils.isEmpty(crypted)) {
      createKeyIfMissing(context);
      try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          // Android keystore keys take no password, hence null.
          PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, null);
          Cipher output = Cipher.getInstance("RSA/ECB/PKCS1Padding");
          output.init(Cipher.DECRYPT_MODE, privateKey);
          byte[] cryptedBytes = Base64.decode(crypted, Base64.DEFAULT);
          byte[] decryptedBytes = output.doFinal(cryptedBytes);
          return new String(decryptedBytes);
        } else {
          KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null);
          PrivateKey privateKey = privateKeyEntry.getPrivateKey();
          Cipher output = Cipher.getInstance("RSA/ECB/PKCS1Padding");
          output.init(Cipher.DECRYPT_MODE, privateKey);
          byte[] cryptedBytes = Base64.decode(crypted, Base64.DEFAULT);
          byte[] decryptedBytes = output.doFinal(cryptedBytes);
          return new String(decryptedBytes);
        }
      } catch (Exception e) {
        LOG.error("", e);
        throw e;
      }
    }
    return null;
  }

}
