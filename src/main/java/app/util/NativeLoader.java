package app.util;

/**
 * Loads the app's native libraries; the call Bootstrap2.loadLibrary2 makes.
 */
public final class NativeLoader {
    public static void loadLibrary(String name) {
        Runtime.getRuntime().loadLibrary(name);
    }
}
