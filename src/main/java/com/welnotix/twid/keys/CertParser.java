/*
 * Static helpers for certificate and key work. They parse X.509 from DER or from Base64 text with
 * PEM armour, sign raw hashes, plain data and PKCS#7 SignedData, build PKCS#7 EnvelopedData, and
 * read the key hash, key usage, policy OID and subject fields. Hash signing, signature checks, pin
 * checks and changes, CSR creation and certificate import go through the static certService, so
 * init must run before those calls. Options chooses the hash: mode 0 means SHA-1, and null options
 * or any other mode means SHA-256.
 */
package com.welnotix.twid.keys;

import android.util.Base64;

import com.welnotix.crypto.CertParseException;
import com.welnotix.crypto.CryptoUtil;
import com.welnotix.device.ByteCodec;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.pkcs.CertificationRequest;
import org.spongycastle.asn1.x500.RDN;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x500.style.IETFUtils;
import org.spongycastle.asn1.x509.CertificatePolicies;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.cert.jcajce.JcaCertStore;
import org.spongycastle.cms.CMSEnvelopedDataGenerator;
import org.spongycastle.cms.CMSAlgorithm;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.CMSSignedDataGenerator;
import org.spongycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.spongycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;

/**
 * Certificate and key work over the TWCA cert service: keys are KeySets opened with a pin
 * (KeySetParser), certificates are X.509 in Base64 or DER.
 */
public final class CertParser {
  /**
   * Null until init runs; the methods that delegate to it throw NullPointerException before then.
   */
  public static CertService certService;

  /**
   * A later call replaces the service for every later call in the process.
   */
  public static void init(CertService service) {
    certService = service;
  }

  /**
   * Mode 0 gives SHA1withRSA; null options or, for example, mode 1 give SHA256withRSA. digest
   * applies the same rule, so the two stay in step.
   */
  private static String algorithm(Options options) {
    return options != null && options.mMode == 0 ? "SHA1withRSA" : "SHA256withRSA";
  }

  /**
   * Every failure, an unavailable algorithm included, becomes a CertParseException, so callers
   * handle one checked type.
   */
  private static byte[] digest(byte[] data, Options options) throws CertParseException {
    try {
      return MessageDigest.getInstance(options != null && options.mMode == 0 ? "SHA-1" : "SHA-256").digest(data);
    } catch (Exception e) {
      throw new CertParseException("digest error", e);
    }
  }

  /**
   * Any parse failure, empty input included, is wrapped as an invalid-certificate
   * CertParseException.
   */
  public static X509Certificate toCertificate(byte[] der) throws CertParseException {
    try {
      return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    } catch (Exception e) {
      throw new CertParseException("invalid certificate", e);
    }
  }

  public static X509Certificate toCertificate(String cert) throws CertParseException {
    // Strips armour lines such as -----BEGIN CERTIFICATE----- and all whitespace, so a PEM block
    // with line breaks reduces to one Base64 run, and bare Base64 passes through unchanged.
    String text = cert.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
    try {
      return toCertificate(ByteCodec.base64Decode(text));
    } catch (IllegalArgumentException e) {
      throw new CertParseException("invalid certificate", e);
    }
  }

  /**
   * The hash is signed as given; no digest is applied here.
   */
  public static String signHash(String keySet, String pin, byte[] hash) throws CertParseException {
    return certService.signHash(keySet, pin, hash);
  }

  /**
   * Output index i matches input hash i. An empty list gives an empty list, and the first failure
   * aborts the batch and drops what was already signed.
   */
  public static List<String> signHashBatch(String keySet, String pin, List<byte[]> hashList) throws CertParseException {
    List<String> signatures = new ArrayList<>();
    for (byte[] hash : hashList) {
      signatures.add(signHash(keySet, pin, hash));
    }
    return signatures;
  }

  /**
   * Signs the data (hashed by the options' mode) with the KeySet's key.
   */
  public static byte[] signDigest(String keySet, String pin, byte[] data, Options options) throws CertParseException {
    // The key is parsed outside the try, so its own CertParseException passes through without
    // being relabelled as a sign error.
    PrivateKey key = KeySetParser.parsePrivateKey(keySet, pin);
    try {
      // The Signature engine hashes the input itself, so data must be the message and not a
      // digest.
      Signature signer = Signature.getInstance(algorithm(options));
      signer.initSign(key);
      signer.update(data);
      return signer.sign();
    } catch (Exception e) {
      throw new CertParseException("sign error", e);
    }
  }

  /**
   * Each item opens the KeySet again with the pin. Order is kept, and the first failure aborts the
   * batch.
   */
  public static List<byte[]> signDigestBatch(String keySet, String pin, List<byte[]> dataList, Options options) throws CertParseException {
    List<byte[]> signatures = new ArrayList<>();
    for (byte[] data : dataList) {
      signatures.add(signDigest(keySet, pin, data, options));
    }
    return signatures;
  }

  /**
   * A PKCS#7 SignedData over the data, carrying the signer's certificate; the enabled flag leaves
   * the data out (detached).
   */
  public static byte[] signPkcs7(String keySet, String pin, byte[] certDer, byte[] data, Options options) throws CertParseException {
    // Key and certificate are parsed before the try, so their errors propagate unchanged and are
    // not reported as pkcs7 sign errors.
    PrivateKey key = KeySetParser.parsePrivateKey(keySet, pin);
    X509Certificate cert = toCertificate(certDer);
    try {
      CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
      generator.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build(algorithm(options), key, cert));
      // Embedding the signer's certificate lets a verifier check the signature without looking the
      // certificate up elsewhere.
      generator.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
      // Null options count as not enabled, so the data is encapsulated in the output.
      return generator.generate(new CMSProcessableByteArray(data), options == null || !options.enabled).getEncoded();
    } catch (Exception e) {
      throw new CertParseException("pkcs7 sign error", e);
    }
  }

  /**
   * certDer is parsed again for each item, as is the KeySet.
   */
  public static List<byte[]> signPkcs7Batch(String keySet, String pin, byte[] certDer, List<byte[]> dataList, Options options) throws CertParseException {
    List<byte[]> signatures = new ArrayList<>();
    for (byte[] data : dataList) {
      signatures.add(signPkcs7(keySet, pin, certDer, data, options));
    }
    return signatures;
  }

  /**
   * Checks a Base64 PKCS#1 signature of the data against the certificate.
   */
  public static boolean verifyRaw(String certificate, byte[] data, String signature, Options options) throws CertParseException {
    // The data is digested first with the mode's hash because the service checks a hash, and the
    // certificate text goes in the service's keySet slot.
    return certService.verifySignature(certificate, digest(data, options), signature, options);
  }

  /**
   * A PKCS#7 EnvelopedData of the text for the certificate's key, in Base64.
   */
  public static String encryptPkcs7(String cert, byte[] plainText) throws CertParseException {
    // The content is encrypted with AES-128-CBC under a fresh content key, which the recipient
    // generator wraps with the certificate's public key.
    try {
      CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
      generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(toCertificate(cert)));
      return ByteCodec.base64Encode(generator.generate(new CMSProcessableByteArray(plainText),
          new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).setProvider(CryptoUtil.provider).build()).getEncoded());
    } catch (CertParseException e) {
      throw e;
    } catch (Exception e) {
      throw new CertParseException("pkcs7 encrypt error", e);
    }
  }

  public static boolean checkPin(String keySet, String pin) throws CertParseException {
    // canLoadKey declares no checked exception; its boolean is the whole answer.
    return certService.canLoadKey(keySet, pin);
  }

  public static String changePin(String keySet, String oldPin, String newPin) throws CertParseException {
    return certService.changePin(keySet, oldPin, newPin);
  }

  /**
   * The pin goes to the service as the request's challenge pin.
   */
  public static CsrResult createCsr(int keySize, String commonName, String pin) throws CertParseException {
    return certService.generateCsr(keySize, commonName, pin);
  }

  /**
   * Binds a Base64 certificate to the KeySet it was requested with; returns the key handle.
   */
  public static String importKeySet(String keySet, String certBase64, String pin) throws CertParseException {
    // The arguments are reordered to match the service's cert, pin, keySet order.
    return certService.importCert(certBase64, pin, keySet);
  }

  private static String keyHash(byte[] publicKeyInfo) throws CertParseException {
    // Hex of a 20-byte SHA-1, so 40 hex characters.
    return ByteCodec.bytesToHex(CryptoUtil.sha1(publicKeyInfo));
  }

  /**
   * Hex SHA-1 of the public key of a DER PKCS#10 request; parseKeyHash gives the same for its
   * certificate.
   */
  public static String hashKey(byte[] csrDer) throws CertParseException {
    try {
      // Any ASN.1 failure while reading the request ends as invalid csr, while a
      // CertParseException from hashing is rethrown unchanged.
      return keyHash(CertificationRequest.getInstance(csrDer).getCertificationRequestInfo().getSubjectPublicKeyInfo().getEncoded());
    } catch (CertParseException e) {
      throw e;
    } catch (Exception e) {
      throw new CertParseException("invalid csr", e);
    }
  }

  public static String parseKeyHash(byte[] certDer) throws CertParseException {
    return keyHash(toCertificate(certDer).getPublicKey().getEncoded());
  }

  public static String toPem(byte[] certDer) throws CertParseException {
    // The certificate is parsed only to reject bad DER before it is wrapped, and the result is
    // discarded.
    toCertificate(certDer);
    // Base64.DEFAULT wraps lines and ends with a newline, so the END line begins on its own line.
    return "-----BEGIN CERTIFICATE-----\n" + Base64.encodeToString(certDer, Base64.DEFAULT) + "-----END CERTIFICATE-----\n";
  }

  private static String rdn(X500Name name, org.spongycastle.asn1.ASN1ObjectIdentifier type) {
    // Takes the first value of the first RDN of that type, and gives null when the name has none.
    RDN[] rdns = name.getRDNs(type);
    return rdns.length == 0 ? null : IETFUtils.valueToString(rdns[0].getFirst().getValue());
  }

  public static ParsedCert parse(String certBase64) throws CertParseException {
    X509Certificate cert = toCertificate(certBase64);
    X500Name subject = X500Name.getInstance(cert.getSubjectX500Principal().getEncoded());
    ParsedCert parsed = new ParsedCert();
    // BigInteger gives lower-case hex without leading zeros; for example, serial 255 becomes ff.
    parsed.serialNumber = cert.getSerialNumber().toString(16);
    parsed.commonName = rdn(subject, BCStyle.CN);
    // DNs are kept upper-cased, as lookups by issuer (changePin) compare them
    parsed.issuer = cert.getIssuerX500Principal().getName().toUpperCase();
    parsed.subject = cert.getSubjectX500Principal().getName().toUpperCase();
    parsed.notBefore = cert.getNotBefore();
    parsed.notAfter = cert.getNotAfter();
    // Read from the subject's serialNumber attribute, not from the certificate serial; it is null
    // when that attribute is absent.
    parsed.deviceId = rdn(subject, BCStyle.SERIALNUMBER);
    return parsed;
  }

  /**
   * The certificate's combined DN: issuer and subject.
   */
  public static String makeAlias(String issuer, String subject) {
    // For example, issuer CN=A and subject CN=B give CN=A;CN=B.
    return issuer + ";" + subject;
  }

  /**
   * The key usage bits as in the extension's bit string (digitalSignature 0x80 ... encipherOnly
   * 0x01, decipherOnly 0x8000); null without the extension.
   */
  public static Long parseKeyUsage(byte[] certDer) throws CertParseException {
    // getKeyUsage lists the bits in ASN.1 order, from index 0 for digitalSignature to index 8 for
    // decipherOnly.
    boolean[] usage = toCertificate(certDer).getKeyUsage();
    if (usage == null) {
      return null;
    }
    long bits = 0;
    // Indices 0 to 7 map to 0x80 down to 0x01 and index 8 maps to 0x8000. For example, indices 0
    // and 2 give 0x80|0x20 = 0xA0 = 160. Any indices past 8 are ignored.
    for (int i = 0; i < usage.length && i < 9; i++) {
      if (usage[i]) {
        bits |= i < 8 ? 0x80L >> i : 0x8000L;
      }
    }
    return bits;
  }

  /**
   * The certificate's first policy OID, "" without policies.
   */
  public static String parseCertClass(byte[] certDer) throws CertParseException {
    // getExtensionValue returns the value wrapped in a DER OCTET STRING, so the octets are
    // unwrapped before the sequence is parsed.
    byte[] ext = toCertificate(certDer).getExtensionValue(Extension.certificatePolicies.getId());
    if (ext == null) {
      return "";
    }
    try {
      CertificatePolicies policies = CertificatePolicies.getInstance(
          ASN1Sequence.getInstance(org.spongycastle.asn1.ASN1OctetString.getInstance(ext).getOctets()));
      // Only the first policy is returned. An empty policy list raises an index error, which
      // becomes invalid certificate policies.
      return policies.getPolicyInformation()[0].getPolicyIdentifier().getId();
    } catch (Exception e) {
      throw new CertParseException("invalid certificate policies", e);
    }
  }

  /**
   * Hex serial in upper case without separators or leading zeros.
   */
  public static String normalizeSerial(String serial) {
    // Removes whitespace and colons; for example, 00:1A:2b becomes 001A2b, which then comes out as
    // 1A2B.
    String hex = serial.replaceAll("[\\s:]", "");
    try {
      // BigInteger drops leading zeros and prints lower case, hence toUpperCase.
      return new BigInteger(hex, 16).toString(16).toUpperCase();
    } catch (NumberFormatException e) {
      // Text that is not valid hex falls back to the stripped text in upper case, so g1 becomes
      // G1.
      return hex.toUpperCase();
    }
  }
}
