package app.util;

public class PlaceholderOne {
}
