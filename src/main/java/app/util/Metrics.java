/*
 * Holds a static double ratio and a static String label, starting at zero and empty.
 */
package app.util;

public class Metrics {
    public static double ratio = 0.0;
    public static String label = "";
}
