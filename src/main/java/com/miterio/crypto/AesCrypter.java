/*
 * Encrypts or decrypts a byte array with a cipher built once from an AES key and a fixed 16-byte
 * IV, and appends the output to a stream the caller supplies. The constructor prepares the key
 * spec, IV spec and cipher. crypt splits the input into 4096-byte chunks and re-initialises the
 * cipher before each chunk, so every chunk is processed on its own. It then returns everything the
 * stream holds.
 */
package com.miterio.crypto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCrypter {

    public Cipher cipher;
    public SecretKeySpec keySpec;
    public IvParameterSpec ivSpec;
    public byte[] key;
    /**
     * An AES IvParameterSpec must be 16 bytes, the AES block size, or cipher.init rejects it.
     */
    public byte[] iv = {67,104,97,110,103,105,110,103,84,101,99,80,117,115,104,0};//16b
    /**
     * Holds one full chunk at a time, and crypt overwrites it for each chunk.
     */
    public byte[] buffer = new byte[4096];

    public AesCrypter(byte[] key, String algorithm) throws NoSuchAlgorithmException, NoSuchPaddingException {
        keySpec = new SecretKeySpec(key, "AES");
        ivSpec = new IvParameterSpec(iv);
        cipher = Cipher.getInstance(algorithm);
        this.key = key;
    }

    public byte[] crypt (int opmode, byte[] input, ByteArrayOutputStream bas) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        // processes the data in 4096-byte chunks, each with a fresh cipher state
        int len = input.length;
        // For 10000 bytes, times is 2 and left is 1808: two full chunks, then one shorter chunk.
        int times = len / 4096;
        int left = len % 4096;

        for (int i = 0; i < times; i ++){
            cipher.init(opmode, keySpec, ivSpec);
            System.arraycopy(input,(i*4096), buffer, 0, 4096);


            bas.write(cipher.doFinal(buffer));
        }

        if(left > 0){


            byte[] lastBlock = new byte[left];
            cipher.init(opmode, keySpec, ivSpec);
            System.arraycopy(input,(times*4096), lastBlock, 0, left);

            bas.write(cipher.doFinal(lastBlock));
        }

        // Returns the stream's whole contents, including any bytes written to it before this call.
        return bas.toByteArray();
    }
}
