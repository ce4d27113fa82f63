/*
 * Two process-wide static values, a hit count and a ratio, both starting at zero.
 */
package app.util;

public class Counters2 {
    public static int hitCount = 0;
    public static double ratio = 0.0;
}
