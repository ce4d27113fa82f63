/*
 * Computes an HMAC over a Sha1Digest, using inner and outer pads derived from the key. setKey must
 * run first: it builds both pads and primes the digest with the inner pad. update feeds message
 * bytes. doFinal closes the inner hash, hashes the outer pad followed by the inner hash, and
 * re-primes the digest for the next message.
 */
package com.miterio.crypto;

public class Hmac {
    public int digestSize;
    public int blockSize;
    public Sha1Digest digest;

    public static int defaultBlockSize = 64;
    public byte[] innerPad;
    public byte[] outerPad;

    public Hmac (Sha1Digest digest) {
        this( digest, defaultBlockSize );
    }


    public Hmac (Sha1Digest digest, int blockLength) {
        this.digest = digest;
        this.digestSize = digest.getDigestSize();
        this.blockSize = blockLength;

        innerPad = new byte[blockSize];
        outerPad = new byte[blockSize];
    }

    public int	doFinal (byte[] dest, int offset) {
        // finish the inner hash
        byte[] innerHash = new byte[digestSize];
        digest.doFinal(innerHash, 0);

        // outer hash over the outer pad and the inner hash
        digest.update(outerPad, 0, outerPad.length);
        digest.update(innerHash, 0, digestSize);

        // The final MAC is written at dest[offset], and its length is whatever digest.doFinal
        // reports.
        int len = digest.doFinal(dest, offset);

        // The reset clears buffered state before priming, so the next update starts a new message
        // right after the inner pad.
        digest.reset();
        // prime the digest with the inner pad for the next message
        digest.update(innerPad, 0, innerPad.length);

        return len;
    }

    public  void	setKey (byte[] key) {
        digest.reset();

        // A key longer than the block is hashed first, and the pad past digestSize is zeroed. For
        // example, a 100-byte key with a 64-byte block gives 20 hash bytes followed by 44 zeros.
        if (key.length > blockSize) {
            digest.update(key, 0, key.length);

            digest.doFinal(innerPad, 0);
            for (int i = digestSize; i < innerPad.length; i++) {
                innerPad[i] = 0;
            }
        } else {
            System.arraycopy(key, 0, innerPad, 0, key.length);
            for (int i = key.length; i < innerPad.length; i++) {
                innerPad[i] = 0;
            }
        }

        // outerPad copies the zero-padded key before any XOR is applied. Each pad is then XORed
        // with its own constant.
        outerPad = new byte[innerPad.length];
        System.arraycopy(innerPad, 0, outerPad, 0, innerPad.length);
        for (int i = 0; i < innerPad.length; i++) {
            innerPad[i] ^= (byte)0x36;
        }
        for (int i = 0; i < outerPad.length; i++) {
            outerPad[i] ^= (byte)0x5c;
        }
        digest.update(innerPad, 0, innerPad.length);
    }

    public  void	update (byte[] in, int offset, int len) {
        digest.update(in, offset, len);
    }
}
