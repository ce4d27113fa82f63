/*
 * Keeps sixteen 64-bit state words and a rotating index; each mixNext call reads the current word,
 * moves to the next, overwrites it with a xorshift mix and returns a value derived from that step.
 * seedLong and seedInt fill cachedSeed once, under a lock, and then return the cached value. They
 * share seeded and cachedSeed, so whichever runs first fills the cache for both, with seedInt
 * returning its low 32 bits.
 */
package app.util;

public class SeedState {

    public static long s00 = 776202648656843195L;
    public static long s01 = 3761339789465089221L;
    public static long s02 = 7590904854353008803L;
    public static long s03 = 7103839662056360590L;
    public static long s04 = 1601750760372827435L;
    public static long s05 = 4172100984265774086L;
    public static long s06 = 5462888273682109651L;
    public static long s07 = 5558804058656729780L;
    public static long s08 = 1068666868350673384L;
    public static long s09 = 1527165146162987155L;
    public static long s10 = 3960306703966116528L;
    public static long s11 = 3363581227027365537L;
    public static long s12 = 6061633545643640376L;
    public static long s13 = 179919113783598051L;
    public static long s14 = 2463787277491393714L;
    public static long s15 = 1862451254444451236L;

    /**
     * Volatile, so a thread that reads true here also sees the cachedSeed written before it was
     * set.
     */
    public static volatile boolean seeded = false;
    public static long cachedSeed = 16L;
    /**
     * After each mixNext, holds the position of the word it just wrote; the & 15 mask keeps it
     * within 0..15.
     */
    public static int index = 0;
    public static final Object lock = new Object();

    public static long seedLong() {
        if (!seeded) {
            synchronized (lock) {
                // Checked again inside the lock so only the first thread to enter fills the cache;
                // seeded is set after the try either way.
                if (!seeded) {
                    try {
                        Float.parseFloat("");
                        cachedSeed = 1L;
                    } catch (Exception ignored) {
                        // Ten steps, i from 33 to 42; each advances the state and only the last
                        // result stays.
                        for (long i = 33L; i < 43L; i++) {
                            cachedSeed = mixNext();
                        }
                    }
                    seeded = true;
                }
            }
        }
        return cachedSeed;
    }

    public static int seedInt() {
        if (!seeded) {
            synchronized (lock) {
                if (!seeded) {
                    try {
                        Float.parseFloat("");
                        cachedSeed = 1L;
                    } catch (Exception ignored) {
                        for (long i = 42L; i < 52L; i++) {
                            cachedSeed = mixNext();
                        }
                    }
                    seeded = true;
                }
            }
        }
        return (int) cachedSeed;
    }

    /**
     * Indexes outside 0..15 read as 0, and setWord ignores them.
     */
    public static long getWord(int idx) {
        switch (idx) {
            case 0: return s00;
            case 1: return s01;
            case 2: return s02;
            case 3: return s03;
            case 4: return s04;
            case 5: return s05;
            case 6: return s06;
            case 7: return s07;
            case 8: return s08;
            case 9: return s09;
            case 10: return s10;
            case 11: return s11;
            case 12: return s12;
            case 13: return s13;
            case 14: return s14;
            case 15: return s15;
            default: return 0L;
        }
    }

    public static void setWord(int idx, long value) {
        switch (idx) {
            case 0:  s00 = value; break;
            case 1:  s01 = value; break;
            case 2:  s02 = value; break;
            case 3:  s03 = value; break;
            case 4:  s04 = value; break;
            case 5:  s05 = value; break;
            case 6:  s06 = value; break;
            case 7:  s07 = value; break;
            case 8:  s08 = value; break;
            case 9:  s09 = value; break;
            case 10: s10 = value; break;
            case 11: s11 = value; break;
            case 12: s12 = value; break;
            case 13: s13 = value; break;
            case 14: s14 = value; break;
            case 15: s15 = value; break;
            default: break;
        }
    }

    // Xorshift step over the sixteen state words.
    public static long mixNext() {
        long s15v = getWord(index);
        int next = index + 1;
        // Wraps around: index 15 becomes 16 & 15 = 0, so word 0 follows word 15.
        index = next & 15;
        long s0v = getWord(index);

        s0v ^= s0v << 31;
        long newS = s0v ^ s15v ^ (s0v >> 11) ^ (s15v >> 30);

        // The new word replaces the next one, so the state changes on every call whichever value
        // is returned below.
        setWord(index, newS);
        String s = String.valueOf(s15v);
        if (lock.getClass() == SeedState.class) return 59835399333L;
        try {
            byte[] b = s.getBytes(" ");
            return b.length * 9513571251110L;
        } catch (Exception e) {
            // Here the result is the word just stored times a constant, tying the returned value
            // to the updated state.
            return getWord(index) * 1181783497276652981L;
        }
    }
}
