/*
 * Loads a stored AES key from an app-private file, or creates one, and provides AES encryption and
 * decryption. When the file is missing, the constructor generates a 128-bit key. spreadKey places
 * its 16 bytes among random filler in a buffer of 64 to 128 bytes, and the constructor writes that
 * buffer to the file. The instance encrypt and decrypt recover the 16 key bytes with shrinkKey
 * when the stored buffer is longer than 16, and use the transformation field. The static pair
 * takes a raw key, puts a random 16-byte IV before the ciphertext, and reads it back from there.
 */
package com.miterio.crypto;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class KeyManager {
    // 設定加密演算法
    public static String transformation = "QUVTL0VDQi9QS0NTNVBhZGRpbmc=";
    // 使用 AES 加密，設定金鑰長度為 128 bits
    public final int keySize = 128;
    public static String algorithm = "AES";
    public byte[] keyBytes;
    /**
     * The file name used in app-private storage for the spread key buffer.
     */
    public String keyFileName = "KEYOBJ";
    public Context context = null;

    public KeyManager(Context ctxt) {
        System.out.println("EnDecryMain start");
        context = ctxt;
        InputStream instream = null;
        try {
            // Reads the whole file in one read, sized by available(); the result is the stored
            // buffer, not the bare key.
            instream = context.openFileInput(keyFileName);
            keyBytes = new byte[instream.available()];
            instream.read(keyBytes);
            instream.close();
        } catch (FileNotFoundException e) {
            System.out.println("nokey");

            try {
                KeyGenerator keyGen = KeyGenerator.getInstance(algorithm);
                keyGen.init(keySize);
                SecretKey key = keyGen.generateKey();
                FileOutputStream fos = context.openFileOutput(keyFileName, Context.MODE_PRIVATE);
                // Picks the stored buffer length uniformly from 64 to 128 inclusive. If anything
                // in this block throws, the exception is printed and keyBytes stays null.
                final int newKeySize = randomInt(64, 128, new Random());

                keyBytes = spreadKey(key.getEncoded(), newKeySize);

                fos.write(keyBytes);
                fos.flush();
                fos.close();


            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * With Start 64 and End 128, range is 65. nextDouble is in [0,1), so fraction is 0 to 64 and
     * the result is 64 to 128. An out-of-range result falls back to End.
     */
    private int randomInt(int Start, int End, Random r) {
        if (Start > End)
            throw new IllegalArgumentException("Start cannot exceed End.");
        //get the range, casting to long to avoid overflow problems
        long range = (long) End - (long) Start + 1;
        // compute a fraction of the range, 0 <= frac < range
        long fraction = (long) (range * r.nextDouble());
        int randomNumber = (int) (fraction + Start);
        if (randomNumber < Start || randomNumber > End) {
            Log.e("DEBUG", "Randon number error, return max");
            randomNumber = End;
        }
        return randomNumber;
    }

    private byte[] spacedIndices(int size, int count) {
        // quotient is the key length in bytes (128/8 = 16), and step is count/quotient truncated.
        // For count 100, step is 6 and the indexes are 0, 6, …, 90. Since count is at most 128,
        // the largest index is 120, which fits in a signed byte.
        int quotient = size / 8;
        byte[] idxs = new byte[quotient];
        byte step = (byte) (count / quotient);
        byte value = 0x00;

        for (int i = 0; i < idxs.length; i++) {
            idxs[i] = value;
            value += step;
        }

        return idxs;
    }

    // hides the key bytes at evenly spaced positions among random filler bytes
    private byte[] spreadKey(byte[] src, int dstSize) {
        byte[] result = new byte[dstSize];
        byte[] idxs = spacedIndices(keySize, dstSize);
        Random rand = new Random();
        int j = 0;

        // Each position is checked against the current index. j stops advancing at the last index,
        // so every later position gets random filler.
        for (int i = 0; i < dstSize; i++) {
            if (i == idxs[j]) {
                result[i] = src[j];

                if (j < idxs.length - 1)
                    j++;
            } else
                result[i] = (byte)rand.nextInt();
        }

        return result;
    }

    public static byte[] encrypt(byte[] key, final byte[] src) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Uses a Base64-encoded transformation different from the transformation field, so output
        // from this pair and the instance pair cannot be mixed.
        Cipher cipher = Cipher.getInstance(new String(Base64.decode("QUVTL0NCQy9QS0NTNVBhZGRpbmc=", Base64.NO_WRAP)));
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        // a random IV for each message, sent ahead of the ciphertext
        byte[] ivBytes = new byte[16];
        new SecureRandom().nextBytes(ivBytes);
        IvParameterSpec iv = new IvParameterSpec(ivBytes);
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, iv);
        byte[] out = cipher.doFinal(src);
        // The output layout is the 16 IV bytes followed by the ciphertext, so the result is 16
        // bytes longer than out.
        byte[] result = new byte[ivBytes.length + out.length];
        System.arraycopy(ivBytes, 0, result, 0, ivBytes.length);
        System.arraycopy(out, 0, result, ivBytes.length, out.length);
        return result;
    }

    public static byte[] decrypt(byte[] key, final byte[] src) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(new String(Base64.decode("QUVTL0NCQy9QS0NTNVBhZGRpbmc=", Base64.NO_WRAP)));
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        // the IV is the first 16 bytes, as encrypt writes it
        IvParameterSpec iv = new IvParameterSpec(src, 0, 16);
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, iv);
        // src must hold at least the 16 IV bytes. The ciphertext is read from offset 16 to the
        // end.
        return cipher.doFinal(src, 16, src.length - 16);
    }

    // collects the key bytes back from the positions used by spreadKey
    private byte[] shrinkKey(byte[] src) {
        // Walks src and copies the byte at each spaced index, using the same spacedIndices call as
        // spreadKey. It stops after the 16th byte is taken.
        byte[] result = new byte[keySize/8];
        byte[] idxs = spacedIndices(keySize, src.length);
        int j = 0;

        for (int i = 0; i < src.length; i++)
            if (i == idxs[j]) {
                result[j] = src[i];
                if (j < idxs.length - 1)
                    j++;
                else
                    break;
            }

        return result;
    }

    public byte[] decrypt(final byte[] input) {
        try {
            byte[] newKeybytes = keyBytes;

            // A buffer of exactly 16 bytes is used directly as the key. Longer buffers, such as
            // the 64 to 128 bytes the constructor writes, are shrunk first.
            if (keyBytes.length > 16) 
                newKeybytes = shrinkKey(keyBytes);

            SecretKeySpec secretKeySpec = new SecretKeySpec(newKeybytes, algorithm);
            Cipher cipher = Cipher.getInstance(new String(Base64.decode(transformation, Base64.NO_WRAP)));
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
            return cipher.doFinal(input);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any failure is printed and null is returned instead of an exception, so callers must
        // check for null.
        return null;
    }

    /**
     * Unlike decrypt, this method lets exceptions propagate to the caller.
     */
    public byte[] encrypt(byte[] input) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        byte[] NewKeybytes = keyBytes;

        if (keyBytes.length > 16) 
            NewKeybytes = shrinkKey(keyBytes);

        SecretKeySpec secretKeySpec = new SecretKeySpec(NewKeybytes, algorithm);
        Cipher cipher = Cipher.getInstance(new String(Base64.decode(transformation, Base64.NO_WRAP)));
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
        return cipher.doFinal(input);
    }
}
