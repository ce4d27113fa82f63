/*
 * Generates 64-bit values with a Mersenne-Twister-style generator over a static 312-word state,
 * and caches one derived value for callers. randomLong and randomInt share cachedValue and the
 * initialized flag: whichever runs first fills cachedValue by advancing twisterNext ten times
 * under the lock. After that, calls to either method return that same value without advancing the
 * generator. randomInt returns its low 32 bits.
 */
package app.util;

public class TwisterRandom {

	/** Marks the cached value as initialized */
	public static volatile boolean initialized = false;
	/** The cached generated value */
	public static long cachedValue = 1;
	/** Lock monitor object */
	public static final Object lock = new Object();

	// ## Mersenne-Twister implementation ##	
	public static long seed = 4918301963271058733L;
	/**
	 * 313 marks a state that was never seeded; 312 means the current block is used up and must be
	 * regenerated.
	 */
	public static int index = 313;
	public static long[] state = new long[312];

	public static long twisterNext() {
		long x;
		long z;

		if (index >= 312) {

			// Runs only on the first call: seeds state[0] from seed, then derives each later word
			// from the one before it plus its index.
			if (index == 313) {
				state[0] = seed;
				index = 1;
				while (index < 312) {
					state[index] = 6364136223846793005L * (state[index - 1] ^ (state[index - 1] >> 62)) + index;
					index++;
				}
			}

			int i;
			long[] mag01 = new long[] { 0, 0xB5026F5AA96619E9L };

			// Regenerates all 312 words in place. The first 156 mix with the word 156 ahead, and
			// the rest with the word 156 behind. The last word wraps to state[0].
			for (i = 0; i < 156; i++) {
				x = (state[i] & 0xFFFFFFFF80000000L) | (state[i + 1] & 0x7FFFFFFFL);
				state[i] = state[i + 156] ^ (x >> 1) ^ mag01[(int) (x & 0x1L)];
			}
			for (; i < 311; i++) {
				x = (state[i] & 0xFFFFFFFF80000000L) | (state[i + 1] & 0x7FFFFFFFL);
				state[i] = state[i + (156 - 312)] ^ (x >> 1) ^ mag01[(int) (x & 0x1L)];
			}

			x = (state[311] & 0xFFFFFFFF80000000L) | (state[0] & 0x7FFFFFFFL);
			state[311] = state[155] ^ (x >> 1) ^ mag01[(int) (x & 0x1L)];

			index = 0;
		}

		// Tempers the next state word with shifts and masks before returning it.
		z = state[index++];
		z ^= (z >> 29) & 0x5555555555555555L;
		z ^= (z << 17) & 0x71D67FFFEDA60000L;
		z ^= (z << 37) & 0xFFF7EEE000000000L;
		z ^= (z >> 43);

		// never true: a Class object is no TwisterRandom
		if (TwisterRandom.class.isInstance(lock.getClass()))
			return (z >> 8) ^ z;
		return z;
	}
	// ## Initialization ##

	public static long randomLong() {
		// The volatile flag lets later callers skip the lock; the check is repeated inside so that
		// only one thread fills the cache.
		if (!initialized)
			synchronized (lock) {
				if (!initialized) {

					try {
						// intentional divide by zero 
						int failure = 1 / 0;
						cachedValue = (long) Math.random();
					} catch (Exception ignored) {

						// advance the generator ten times
						for (long i = 562L; i < 572L; i++)
							cachedValue = twisterNext();

						// Set inside the catch, which always runs because 1 / 0 throws
						// ArithmeticException.
						initialized = true;
					}
				}
			}
		return cachedValue;
	}

	public static int randomInt() {
		if (!initialized)
			synchronized (lock) {
				if (!initialized) {
					try {
						// intentional divide by zero 
						int failure = 1 / 0;
						cachedValue = (int) Math.random();

					} catch (Exception ignored) {

						// advance the generator ten times
						for (long i = 144L; i < 154L; i++)
							cachedValue = twisterNext();

						initialized = true;
					}
				}
			}
		return (int) cachedValue;
	}
}
