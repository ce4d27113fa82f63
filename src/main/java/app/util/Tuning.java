package app.util;

public class Tuning {
  public static double scale = 0.0;
}
