/*
 * Holds one static int counter, starting at zero, shared by all users.
 */
package app.util;

public class Counters {

  public static int count = 0;
}
