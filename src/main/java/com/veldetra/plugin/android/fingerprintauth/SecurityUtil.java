package com.veldetra.plugin.android.fingerprintauth;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Class contains security related functionalities
 * - keystore and KeyPairGenerator on Android manager
 * - fingerprint support
 * - signing and verifying with public/private keys
 */

public class SecurityUtil {

    /**
     * The log tag reuses the FingerprintAuth class name.
     */
    public static final String TAG = FingerprintAuth.class.getName();
    public final static int RSA_KEY_SIZE = 2048;
    /**
     * Android Base64 NO_PADDING (1) | NO_WRAP (2) | URL_SAFE (8) = 11. Both encoding and decoding
     * use it.
     */
    public final static int BASE64URL_FLAGS = Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE;
    public final static String ALGORITHM_SHA256WITHRSA = "SHA256withRSA";

    /**
     * @param index 0 : the package name is the alias
     *              other : the package name followed by the index is the alias
     * @return true : key pair is exists
     * false : key pair is not exists
     */
    public static boolean hasKeyPair(int index) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // Alias rule shared by every key method here: index 0 gives the package name alone, and
        // index 3 gives the package name followed by "3". Changing it in one method orphans keys
        // made by the others.
        final String alias = index != 0 ? FingerprintAuth.packageName + index : FingerprintAuth.packageName;
        final KeyStore.Entry entry = keyStore.getEntry(alias, null);
        // True only for an entry holding a private key. A missing alias gives false.
        return entry instanceof KeyStore.PrivateKeyEntry && entry != null;
    }

    /**
     * Create a new private and public keypair for the android keystore, or, fetch the existing pair
     * @param index 0 for the default alias, other values are appended to it
     * @param force replace the existing keyPair
     * @return keyPair
     */
    public static KeyPair getKeyPair(int index, boolean force) throws Exception {
        //Load the keystore
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        final String alias = index == 0 ? FingerprintAuth.packageName : FingerprintAuth.packageName + index;

        final KeyStore.Entry entry = keyStore.getEntry(alias, null);

        KeyPair keyPair;
        // check if we already have a keystore for this app
        if (force || !(entry instanceof KeyStore.PrivateKeyEntry) || entry == null) {

            // Reached when force is set or no private key entry exists; generating under an
            // existing alias replaces that key. The spec (RSA, sign/verify, SHA-256, PKCS#1
            // padding) has to cover the SHA256withRSA algorithm that sign uses.
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");

            AlgorithmParameterSpec spec =
                    new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                            .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                            .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                            .setKeySize(RSA_KEY_SIZE)
                            .build();

            generator.initialize(spec, new SecureRandom());
            keyPair = generator.generateKeyPair();
        }
        //grab the existing keypair
        else {
            // The public key comes from the certificate stored under the alias.
            keyPair = new KeyPair(
                    keyStore.getCertificate(alias).getPublicKey(),
                    ((KeyStore.PrivateKeyEntry) entry).getPrivateKey());
        }

        return keyPair;
    }

    /**
     * Sign a byte array using a private rsa key
     *
     * @param input      text to sign
     * @param privateKey private key
     * @return signed text
     */
    public static String sign(String input, PrivateKey privateKey) throws Exception {
        // Signs the UTF-8 bytes and returns the signature as unpadded URL-safe Base64.
        Signature s = Signature.getInstance(ALGORITHM_SHA256WITHRSA);
        s.initSign(privateKey);
        s.update(input.getBytes(Charset.forName("UTF-8")));
        return base64EncodeToString(s.sign());
    }

    /**
     * verifiy that a byte array is signed with the corresponding private key
     *
     * @param input     signed data
     * @param encoded   signature
     * @param publicKey public key
     * @return signature verified
     */
    public static boolean verify(String input, String encoded, PublicKey publicKey) throws Exception {
        // encoded must use the URL-safe alphabet that sign produces. input is taken as UTF-8, the
        // same as in sign.
        Signature signature = Signature.getInstance(ALGORITHM_SHA256WITHRSA);
        signature.initVerify(publicKey);
        signature.update(input.getBytes(Charset.forName("UTF-8")));
        return signature.verify(base64Decode(encoded));
    }

    public static void removeKeyPair(int index) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        final String alias = index == 0 ? FingerprintAuth.packageName : FingerprintAuth.packageName + index;
        // Removes the key under this alias, whichever of the two key-pair methods created it.
        keyStore.deleteEntry(alias);
    }

    // BASE64URL helper ---------------------------------------------------------------------

    /**
     * base64 encode, no wrap, no padding, no special characters (=,+,/)
     */
    public static String base64EncodeToString(byte[] in) {
        return Base64.encodeToString(in, BASE64URL_FLAGS);
    }

    public static byte[] base64Encode(byte[] in) {
        return Base64.encode(in, BASE64URL_FLAGS);
    }

    public static String base64DecodeToString(String in) {
        return new String(base64Decode(in), Charset.forName("UTF-8"));
    }

    public static byte[] base64Decode(String in) {
        return Base64.decode(in, BASE64URL_FLAGS);
    }

    // hashing portion of server challenge
    public static String answerChallenge(String challenge, String secret) {
        // challenge and secret are joined with no separator, so "ab"+"c" and "a"+"bc" hash alike.
        return hash256(challenge + secret);
    }

    public static String hash256(String input) {
        String result;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // Uses the platform default charset, unlike sign and verify, which fix UTF-8.
            md.update(input.getBytes());
            result = bytesToHex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }

        return result;
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuffer result = new StringBuffer();
        for (byte b : bytes) {
            // Adding 0x100 forces three hex digits, and substring(1) keeps the low two. So 0x0A
            // gives "10a" then "0a", and -1 gives "1ff" then "ff". Output is lowercase, two chars
            // per byte.
            result.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
        }
        return result.toString();
    }

    /**
     * Same as getKeyPair, but the generated key requires user authentication
     * @param index 0 for the default alias, other values are appended to it
     * @param force replace the existing keyPair
     * @return keyPair
     */
    public static KeyPair getKeyPairAuthRequired(int index, boolean force) throws Exception {
        //Load the keystore
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // Shares its alias with getKeyPair, so forcing either one replaces the key the other
        // returns. Without force, an existing key is returned even if it was made without the
        // authentication requirement.
        final String alias = index == 0 ? FingerprintAuth.packageName : FingerprintAuth.packageName + index;

        final KeyStore.Entry entry = keyStore.getEntry(alias, null);

        KeyPair keyPair;
        // check if we already have a keystore for this app
        if (force || !(entry instanceof KeyStore.PrivateKeyEntry) || entry == null) {

            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");

            KeyGenParameterSpec.Builder specBuilder  = 
                    new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                            .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                            .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                            .setUserAuthenticationRequired(true)
                            .setKeySize(RSA_KEY_SIZE);
            // setInvalidatedByBiometricEnrollment exists only from API 24 (N).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                specBuilder.setInvalidatedByBiometricEnrollment(true);
            }
            AlgorithmParameterSpec spec = specBuilder.build();
            generator.initialize(spec, new SecureRandom());
            keyPair = generator.generateKeyPair();
        }
        //grab the existing keypair
        else {
            keyPair = new KeyPair(
                    keyStore.getCertificate(alias).getPublicKey(),
                    ((KeyStore.PrivateKeyEntry) entry).getPrivateKey());
        }

        return keyPair;
    }

    /**
     * Sign a byte array using an initialized Signature
     *
     * @param input  text to sign
     * @param signature Signature
     * @return signed text
     */
    public static String signWithSignature(String input, Signature signature) throws Exception {
        // signature must already be initialised for signing with the matching private key. sign()
        // resets it for reuse.
        try{
            signature.update(input.getBytes(Charset.forName("UTF-8")));
            return base64EncodeToString(signature.sign());
        }catch(Exception e){
            throw e;
        }
    }
}
