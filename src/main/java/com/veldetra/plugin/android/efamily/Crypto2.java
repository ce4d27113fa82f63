package com.veldetra.plugin.android.efamily;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** AES for the e-family Wi-Fi device's commands. */
public class Crypto2 {
    /**
     * AES/CBC with no padding, with the given IV; the text is zero-filled to a whole block. Answers
     * Base64, or null when the key or IV is unfit.
     */
    public static String encrypt_aes_cbc_nopadding(String str, byte[] key, byte[] iv) {
        try {
            byte[] data = str.getBytes(StandardCharsets.UTF_8);
            data = Arrays.copyOf(data, (data.length + 15) / 16 * 16);
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return Base64.encodeToString(cipher.doFinal(data), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }
}
