package app.util;

public final class Marker {
}
