/*
 * The key library that CertParser delegates to for CSR generation, certificate import, hash
 * signing, pin checks and changes, and signature verification. canLoadKey is the only method here
 * that declares no CertParseException.
 */
package com.welnotix.twid.keys;

import com.welnotix.crypto.CertParseException;

/**
 * The TWCA key and signing library: keys are KeySets opened with a pin.
 */
public interface CertService {
  CsrResult generateCsr(int keySize, String commonName, String challengePin) throws CertParseException;

  String importCert(String certStr, String pin, String keySet) throws CertParseException;

  String signHash(String keySet, String pin, byte[] hash) throws CertParseException;

  boolean canLoadKey(String keySet, String pin);

  /**
   * CertParser.verifyRaw passes a certificate here, not a KeySet, along with a digest it has
   * already computed.
   */
  boolean verifySignature(String keySet, byte[] hash, String signature, Options options) throws CertParseException;

  String changePin(String keySet, String oldPin, String newPin) throws CertParseException;
}
