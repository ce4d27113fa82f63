/*
 * Integer range that parses from and prints to a short text form: a number, a comma-separated
 * pair, an asterisk or the empty string.
 */
package com.welnotix.twid.model.type;

public final class IntRange {

  public int min;
  public int max;

  public IntRange(int min, int max) {
    this.min = min;
    this.max = max;
  }

  public static IntRange parse(String value) {
    IntRange result;
    if (value == null) {
      result = null;
    } else {
      // Null input gives null; the empty string and "*" map to the shared sentinel instances.
      switch (value) {
        case "":
          result = Sentinels.EMPTY;
          break;
        case "*":
          result = Sentinels.ANY;
          break;
        default:
          // "7" gives [7,7] and "2,9" gives [2,9]; fields past the second are ignored, and a
          // non-number throws NumberFormatException.
          final String[] fields = value.split(",");
          if (fields.length == 1) { // exact number
            final int i = Integer.valueOf(fields[0]);
            result = new IntRange(i, i);
          } else {
            result = new IntRange(Integer.valueOf(fields[0]), Integer.valueOf(fields[1]));
          }
          break;
      }
    }
    return result;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    // Sentinels are matched by identity, so an equal-valued range built with new prints as
    // "0,2147483647", not "*".
    if (this==Sentinels.EMPTY) {
      sb.append("");
    } else if (this==Sentinels.ANY) {
      sb.append("*");
    } else {
      sb.append(min).append(",").append(max);
    }
    return sb.toString();
  }

  public static final class Sentinels {
    public static final IntRange EMPTY = new IntRange(-1, -1);
    public static final IntRange ANY = new IntRange(0, Integer.MAX_VALUE);
  }
}
