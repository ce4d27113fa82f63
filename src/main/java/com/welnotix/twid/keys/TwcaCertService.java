/*
 * Wraps one native twcalib instance to create CSRs, import certificates, sign and verify hashes
 * and change a KeySet's PIN. The library keeps state between calls, a hash type and a loaded RSA
 * key, so after MakeCSR or PKCS1Verify the hash type is set back to 1, and signing clears the
 * loaded key with ResetKey. Non-zero library result codes become CertParseException carrying the
 * code, except in canLoadKey, which maps them to false.
 */
package com.welnotix.twid.keys;

import android.content.Context;

import com.welnotix.crypto.CertParseException;
import com.welnotix.crypto.twcalib;
import com.welnotix.twid.TwidRuntimeException;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class TwcaCertService implements CertService {

  public static final Logger LOG = LoggerFactory.getLogger(TwcaCertService.class);

  /**
   * Every operation uses this one instance, so calls share its hash type and loaded-key state.
   */
  public twcalib lib;

  @Inject
  public TwcaCertService(Context context) {
    lib = new twcalib();

    // A non-zero result from Load or the first setHashType aborts construction with
    // TwidRuntimeException, so no service is built around an unloaded library.
    int result = lib.Load(context);
    if (result != 0) {
      throw new TwidRuntimeException("twca lib Load 失敗: " + result);
    }

    result = lib.setHashType(1);
    if (result != 0) {
      throw new TwidRuntimeException("twca lib default setHashType 失敗" + result);
    }

    LOG.info("default hash type: {}", lib.getHashType());
  }

  private void applyDefaultHashType() throws CertParseException {
    int result = lib.setHashType(1);
    if (result != 0) throw new CertParseException("twca lib setHashType 失敗", result);
  }

  @Override public final CsrResult generateCsr(int keySize, String commonName, String challengePin)
    throws CertParseException {
    if (lib == null) {
      throw new IllegalStateException("twca lib 未初始化");
    }

    int result = lib.setHashType(1);
    if (result != 0) throw new CertParseException("twca lib setHashType 失敗", result);

    // On MakeCSR failure the hash type is restored before throwing, so later calls still start
    // from type 1.
    result = lib.MakeCSR(keySize, "CN=" + commonName, challengePin);
    if (result != 0) {
      applyDefaultHashType();
      throw new CertParseException("twca lib MakeCSR 失敗", result);
    }

    CsrResult csrResult = new CsrResult();
    // The CSR and its matching KeySet are read from the state MakeCSR left in the library, so they
    // must be fetched before any other library call.
    csrResult.csr = lib.getCSR();
    csrResult.keySet = lib.getKeySet();

    applyDefaultHashType();

    return csrResult;
  }

  @Override public final String importCert(String certStr, String pin, String keySet)
    throws CertParseException {
    if (lib == null) {
      throw new IllegalStateException("twca lib 未初始化");
    }

    // The returned KeySet is the one the library holds after ImportCert succeeds, not the keySet
    // argument.
    int result = lib.ImportCert(certStr, keySet, pin, 4096);
    if (result != 0) {
      throw new CertParseException("twca lib ImportCert 失敗", result);
    }

    return lib.getKeySet();
  }

  @Override public final String signHash(String keySet, String pin, byte[] hash)
    throws CertParseException {
    if (lib == null) {
      throw new IllegalStateException("twca lib 未初始化");
    }

    int result = lib.LoadRSAKey(keySet, pin);
    if (result != 0) {
      throw new CertParseException("twca lib LoadRSAKey 失敗", result);
    }

    // Signs with the key loaded just above; ResetKey then clears it from the library.
    result = lib.PKCS1SignFromHash(hash);
    if (result != 0) {
      throw new CertParseException("twca lib PKCS1SignFromHash 失敗", result);
    }

    String signature = lib.getSignature();

    lib.ResetKey();

    return signature;
  }

  @Override public final boolean canLoadKey(String keySet, String pin) {
    if (lib == null) {
      throw new IllegalStateException("twca lib 未初始化");
    }

    // Only checks that the PIN opens the KeySet; a failing code gives false rather than an
    // exception.
    int result = lib.LoadRSAKey(keySet, pin);
    if (result != 0) {
      return false;
    }

    lib.ResetKey();

    return true;
  }

  @Override
  public final boolean verifySignature(String keySet, byte[] hash, String signature, Options options)
    throws CertParseException {
    if (lib == null) {
      throw new IllegalStateException("twca lib 未初始化");
    }
    if (options == null) {
      options = new Options();
    }

    // The hash type comes from options.mMode, using a default Options when null; it is reset to 1
    // after verifying, whether or not the signature matched.
    int result = lib.setHashType(options.mMode);
    if (result != 0) throw new CertParseException("twca lib setHashType 失敗", result);

    boolean ok = lib.PKCS1Verify(hash, signature, keySet) == 0;

    if (ok) {
      lib.ResetKey();
    }
    applyDefaultHashType();
    return ok;
  }

  @Override public final String changePin(String keySet, String oldPin, String newPin)
    throws CertParseException {
    if (lib == null) {
      throw new IllegalStateException("twca lib 未初始化");
    }

    int result = lib.ChangePIN(keySet, oldPin, newPin);
    if (result == 0) {
      return lib.getKeySet();
    }

    // the given KeySet is returned as is for this result code
    if (result == 28687) {
      return keySet;
    }

    throw new CertParseException("twca lib ChangePIN 失敗", result);
  }

}
