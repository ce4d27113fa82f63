/*
 * Keeps the five chaining words in h, the current block's words in w, and the count of filled
 * words in wOff. The constructor and reset load the standard starting values. doFinal writes h out
 * big-endian and then resets, so one instance can hash one message after another.
 */
package com.miterio.crypto;

import java.util.Arrays;

/**
 * SHA-1 (FIPS 180-4) over {@link DigestBase}: DigestBase hands on each 32-bit word through
 * processWord, sixteen words make a block that processBlock compresses.
 */
public class Sha1Digest extends DigestBase {
    public static final int DIGEST_LENGTH = 20;

    public int[] h = new int[5];
    public int[] w = new int[80];
    public int wOff;

    public Sha1Digest() {
        reset();
    }

    public int getDigestSize() {
        return DIGEST_LENGTH;
    }

    @Override
    public void processWord(byte[] input, int offset) {
        // The first byte needs no mask because the shift by 24 pushes its sign-extended bits out.
        // The other three bytes are masked so that sign extension cannot spill into higher bits.
        w[wOff] = (input[offset] << 24) | ((input[offset + 1] & 0xff) << 16)
                | ((input[offset + 2] & 0xff) << 8) | (input[offset + 3] & 0xff);
        if (++wOff == 16) {
            processBlock();
        }
    }

    @Override
    public void processLength(long bitCount) {
        // The length takes words 14 and 15. If more than 14 words are already filled, the block is
        // compressed first, so the length lands in a fresh block of zeroes.
        if (wOff > 14) {
            processBlock();
        }
        w[14] = (int) (bitCount >>> 32);
        w[15] = (int) bitCount;
    }

    @Override
    public void processBlock() {
        // Expands the 16 message words to 80 by XOR and a one-bit left rotate, reusing the upper
        // part of w.
        for (int i = 16; i < 80; i++) {
            int t = w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16];
            w[i] = (t << 1) | (t >>> 31);
        }
        int a = h[0], b = h[1], c = h[2], d = h[3], e = h[4];
        for (int i = 0; i < 80; i++) {
            int f, k;
            if (i < 20) {
                f = (b & c) | (~b & d);
                k = 0x5A827999;
            } else if (i < 40) {
                f = b ^ c ^ d;
                k = 0x6ED9EBA1;
            } else if (i < 60) {
                f = (b & c) | (b & d) | (c & d);
                k = 0x8F1BBCDC;
            } else {
                f = b ^ c ^ d;
                k = 0xCA62C1D6;
            }
            int t = ((a << 5) | (a >>> 27)) + f + e + k + w[i];
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = t;
        }
        h[0] += a;
        h[1] += b;
        h[2] += c;
        h[3] += d;
        h[4] += e;
        wOff = 0;
        // Clearing w means the next block starts from zero words, which processLength relies on
        // when it fills only words 14 and 15.
        Arrays.fill(w, 0);
    }

    /** Completes the hash into out at offset and resets; returns the digest size. */
    public int doFinal(byte[] out, int offset) {
        finish();
        for (int i = 0; i < 5; i++) {
            out[offset + 4 * i] = (byte) (h[i] >>> 24);
            out[offset + 4 * i + 1] = (byte) (h[i] >>> 16);
            out[offset + 4 * i + 2] = (byte) (h[i] >>> 8);
            out[offset + 4 * i + 3] = (byte) h[i];
        }
        reset();
        return DIGEST_LENGTH;
    }

    @Override
    public void reset() {
        super.reset();
        h[0] = 0x67452301;
        h[1] = 0xEFCDAB89;
        h[2] = 0x98BADCFE;
        h[3] = 0x10325476;
        h[4] = 0xC3D2E1F0;
        wOff = 0;
        Arrays.fill(w, 0);
    }
}
