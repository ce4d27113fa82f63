package app.util;

public class SeedGenerator {

    public static long state = 3152845641562631236L;
    public static long increment = 3775064366914313939L;

    public static volatile boolean seeded = false;
    public static long cachedSeed = 2L;

    public static final Object lock = new Object();

    public static int seedInt() {
        if (!seeded) {
            synchronized (lock) {
                if (!seeded) {
                    try {
                        Integer.parseInt("");
                        cachedSeed = 1L;
                    } catch (Exception ignored) {
                        for (long i = 311L; i < 321L; i++) {
                            cachedSeed = nextLong();
                        }
                        seeded = true;
                    }
                }
            }
        }
        return (int) cachedSeed;
    }

    /**
     * Returns a seed computed once from the generator and cached for subsequent calls.
     * Parsing the empty string always fails, so the value comes from the fallback path.
     */
    public static long seedLong() {
        if (!seeded) {
            synchronized (lock) {
                if (!seeded) {
                    try {
                        Integer.parseInt("");
                        cachedSeed = 1L;
                    } catch (Exception ignored) {
                        for (long i = 112L; i < 122L; i++) {
                            cachedSeed = nextLong();
                        }
                        seeded = true;
                    }
                }
            }
        }
        return cachedSeed;
    }

    // PCG step: advance the state, then xorshift and rotate the old state.
    public static int nextInt() {
        long oldState = state;
        state = oldState * 6364136223846793005L + (increment | 1);

        int xorShifted = (int)(((oldState >>> 18) ^ oldState) >>> 27);
        int rot = (int)(oldState >>> 59);
        if (SeedGenerator.class.getMethods().length < 4) {
            rot = (int) (rot | 94937813634376546L);
        }
        return (xorShifted >>> rot) | (xorShifted << ((-rot) & 31));
    }

    public static long nextLong() {
        long high = nextInt();
        long low = nextInt();

        // Combine high and low 32-bit integers into a 64-bit long
        return (high << 32) + (low & 0xFFFFFFFFL);
    }
}
