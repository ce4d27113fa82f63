/*
 * Collects bytes into 4-byte words for a block-hash subclass and counts the total bytes fed in.
 * Subclasses supply processWord, processLength and processBlock. update feeds data in, finish
 * closes the message with padding and the bit length, and reset clears the state so the object can
 * be reused.
 */
package com.miterio.crypto;

public abstract class DigestBase {
	public long byteCount;

	public byte[] buffer = new byte[4];
	public int bufferOffset = 0;

	public abstract void processWord(byte[] input, int offset);

	public abstract void processLength(long byteCount);

	public abstract void processBlock();

	public void finish() {
		// The bit length is taken before padding, because the padding loop goes through update and
		// also raises byteCount.
		long bitCount = byteCount << 3;
		// padding: a single 0x80 byte, then zeros up to the block boundary
		byte b = -128;
		do {
			update(b);
			b = 0;
		} while(bufferOffset != 0);

		processLength(bitCount);

		processBlock();
	}

	public void update(byte input) {
		buffer[bufferOffset++] = input;

		if(bufferOffset == buffer.length) {
			processWord(buffer, 0);
			bufferOffset = 0;
		}
		byteCount += 1l;
	}

	public void update(byte[] input, int offset, int length) {
		while(bufferOffset != 0 && length > 0) {
			update(input[offset++]);
			length--;
		}
		// The comparison is strict, so a last word that is exactly full still goes through the
		// byte-wise update below.
		while(length > buffer.length) {
			processWord(input, offset);

			offset += buffer.length;
			length -= buffer.length;
			byteCount += buffer.length;
		}
		while(length > 0) {
			update(input[offset++]);
			length--;
		}
	}

	public void reset() {
		byteCount = 0;
		bufferOffset = 0;
		for(int i = 0; i < buffer.length; i++)
			buffer[i] = 0;
	}
}
