/*
 * Holds one static double scale, starting at zero, shared by all users.
 */
package app.util;

public class Gauge {
    public static double scale = 0.0;
}
