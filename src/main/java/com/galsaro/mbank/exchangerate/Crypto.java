package com.galsaro.mbank.exchangerate;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts a request's RqData for the resource adapter: AES (ECB, PKCS5 padding) with the
 * 16-character key the caller builds from its client time, Base64 without line breaks.
 */
public class Crypto {

    public static String encrypt(String msg, String key16) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key16.getBytes("UTF-8"), "AES"));
        return Base64.encodeToString(cipher.doFinal(msg.getBytes("UTF-8")), Base64.NO_WRAP);
    }
}
