/*
 * Stand-in for the TWCA native signing library behind "twcalib" (JNI), which cannot be had here.
 * A small replacement on the JDK and spongycastle: RSA keys are made and kept as TWCA KeySets (the
 * layout KeySetParser reads, 3DES-encrypted under SHA-1 of the pin and the naming values of
 * TWCANamingMembers), CSRs are PKCS#10, and signatures are PKCS#1 over a DigestInfo. Every call
 * answers 0 on success or a non-zero result code.
 */
package com.welnotix.crypto;

import android.content.Context;
import android.util.Base64;

import com.welnotix.TWCANamingMembers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.DERBitString;
import org.spongycastle.asn1.DERNull;
import org.spongycastle.asn1.DERSet;
import org.spongycastle.asn1.nist.NISTObjectIdentifiers;
import org.spongycastle.asn1.oiw.OIWObjectIdentifiers;
import org.spongycastle.asn1.pkcs.CertificationRequest;
import org.spongycastle.asn1.pkcs.CertificationRequestInfo;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.x509.DigestInfo;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;

public class twcalib {
    public static final int ERR_PARAM = 0x7001;
    public static final int ERR_KEY = 0x7002;
    public static final int ERR_CERT = 0x7003;
    public static final int ERR_SIGN = 0x7004;

    private int hashType = 1;
    private RSAPrivateCrtKey key;
    private String csr;
    private String keySet;
    private String signature;

    public int Load(Context context) {
        return 0;
    }

    /**
     * 0 is SHA-1, 1 is SHA-256.
     */
    public int setHashType(int type) {
        if (type != 0 && type != 1) {
            return ERR_PARAM;
        }
        hashType = type;
        return 0;
    }

    public int getHashType() {
        return hashType;
    }

    public String getCSR() {
        return csr;
    }

    public String getKeySet() {
        return keySet;
    }

    public String getSignature() {
        return signature;
    }

    public int MakeCSR(int keySize, String subject, String pin) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(keySize);
            KeyPair pair = generator.generateKeyPair();
            CertificationRequestInfo info = new CertificationRequestInfo(new X500Name(subject),
                    SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded()), new DERSet());
            Signature signer = Signature.getInstance("SHA256withRSA");
            signer.initSign(pair.getPrivate());
            signer.update(info.getEncoded());
            CertificationRequest request = new CertificationRequest(info,
                    new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE),
                    new DERBitString(signer.sign()));
            csr = Base64.encodeToString(request.getEncoded(), Base64.NO_WRAP);
            keySet = encodeKeySet((RSAPrivateCrtKey) pair.getPrivate(), pin);
            return 0;
        } catch (Exception e) {
            return ERR_KEY;
        }
    }

    /**
     * Binds a certificate to the KeySet made for its CSR: its public key must be that key's.
     */
    public int ImportCert(String cert, String keySet, String pin, int maxLength) {
        if (cert == null || cert.length() > maxLength * 2) {
            return ERR_PARAM;
        }
        int result = LoadRSAKey(keySet, pin);
        if (result != 0) {
            return result;
        }
        try {
            RSAPublicKey publicKey = (RSAPublicKey) parseCert(cert);
            if (!publicKey.getModulus().equals(key.getModulus())) {
                return ERR_CERT;
            }
        } catch (Exception e) {
            return ERR_CERT;
        } finally {
            ResetKey();
        }
        this.keySet = keySet;
        return 0;
    }

    public int LoadRSAKey(String keySet, String pin) {
        try {
            key = decodeKeySet(keySet, pin);
            return 0;
        } catch (Exception e) {
            key = null;
            return ERR_KEY;
        }
    }

    public void ResetKey() {
        key = null;
    }

    public int PKCS1SignFromHash(byte[] hash) {
        if (key == null) {
            return ERR_KEY;
        }
        try {
            Signature signer = Signature.getInstance("NONEwithRSA");
            signer.initSign(key);
            signer.update(digestInfo(hash));
            signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
            return 0;
        } catch (Exception e) {
            return ERR_SIGN;
        }
    }

    public int PKCS1Verify(byte[] hash, String signature, String cert) {
        try {
            Signature verifier = Signature.getInstance("NONEwithRSA");
            verifier.initVerify(parseCert(cert));
            verifier.update(digestInfo(hash));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT)) ? 0 : ERR_SIGN;
        } catch (Exception e) {
            return ERR_SIGN;
        }
    }

    public int ChangePIN(String keySet, String oldPin, String newPin) {
        int result = LoadRSAKey(keySet, oldPin);
        if (result != 0) {
            return result;
        }
        try {
            this.keySet = encodeKeySet(key, newPin);
            return 0;
        } catch (Exception e) {
            return ERR_KEY;
        } finally {
            ResetKey();
        }
    }

    private byte[] digestInfo(byte[] hash) throws Exception {
        ASN1ObjectIdentifier oid = hashType == 0 ? OIWObjectIdentifiers.idSHA1 : NISTObjectIdentifiers.id_sha256;
        return new DigestInfo(new AlgorithmIdentifier(oid, DERNull.INSTANCE), hash).getEncoded();
    }

    private static PublicKey parseCert(String cert) throws Exception {
        String text = cert.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        byte[] der = Base64.decode(text, Base64.DEFAULT);
        return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der)).getPublicKey();
    }

    private static Cipher keySetCipher(int mode, String pin) throws Exception {
        TWCANamingMembers members = new TWCANamingMembers();
        byte[] keyBytes = Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(pin.getBytes(StandardCharsets.UTF_8)), 24);
        System.arraycopy(members.getM4().getBytes(StandardCharsets.UTF_8), 0, keyBytes, 20, 4);
        Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(keyBytes, "DESede"), new IvParameterSpec(members.getM6(8)));
        return cipher;
    }

    private static void put(ByteArrayOutputStream out, BigInteger value, int length) {
        byte[] bytes = value.toByteArray();
        int skip = bytes.length > length ? bytes.length - length : 0;
        for (int i = bytes.length - skip; i < length; i++) {
            out.write(0);
        }
        out.write(bytes, skip, bytes.length - skip);
    }

    /**
     * "TWCA", the key size in bits, the public exponent in 4 bytes, then n, p, q, dp, dq, qInv and
     * d at the modulus' full and half lengths, zero-padded to the cipher's block.
     */
    private static String encodeKeySet(RSAPrivateCrtKey k, String pin) throws Exception {
        int bits = k.getModulus().bitLength();
        int len = bits / 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("TWCA".getBytes(StandardCharsets.UTF_8));
        put(out, BigInteger.valueOf(bits), 4);
        put(out, k.getPublicExponent(), 4);
        put(out, k.getModulus(), len);
        put(out, k.getPrimeP(), len / 2);
        put(out, k.getPrimeQ(), len / 2);
        put(out, k.getPrimeExponentP(), len / 2);
        put(out, k.getPrimeExponentQ(), len / 2);
        put(out, k.getCrtCoefficient(), len / 2);
        put(out, k.getPrivateExponent(), len);
        while (out.size() % 8 != 0) {
            out.write(0);
        }
        return Base64.encodeToString(keySetCipher(Cipher.ENCRYPT_MODE, pin).doFinal(out.toByteArray()), Base64.NO_WRAP);
    }

    private static RSAPrivateCrtKey decodeKeySet(String keySet, String pin) throws Exception {
        byte[] buffer = keySetCipher(Cipher.DECRYPT_MODE, pin).doFinal(Base64.decode(keySet, Base64.DEFAULT));
        if (!"TWCA".equals(new String(buffer, 0, 4, StandardCharsets.UTF_8))) {
            throw new IllegalArgumentException("wrong pin or KeySet");
        }
        int len = new BigInteger(1, Arrays.copyOfRange(buffer, 4, 8)).intValue() / 8;
        int[] lengths = {4, len, len / 2, len / 2, len / 2, len / 2, len / 2, len};
        BigInteger[] values = new BigInteger[lengths.length];
        int pos = 8;
        for (int i = 0; i < lengths.length; i++) {
            values[i] = new BigInteger(1, Arrays.copyOfRange(buffer, pos, pos + lengths[i]));
            pos += lengths[i];
        }
        return (RSAPrivateCrtKey) KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateCrtKeySpec(
                values[1], values[0], values[7], values[2], values[3], values[4], values[5], values[6]));
    }
}
