package app.util;

public class PlaceholderTwo {
}
