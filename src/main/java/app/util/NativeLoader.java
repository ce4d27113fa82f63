package app.util;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the app's native libraries; the call Bootstrap2.loadLibrary2 makes. Opens the app's
 * assets, which are stored plain.
 */
public final class NativeLoader {
    public static void loadLibrary(String name) {
        Runtime.getRuntime().loadLibrary(name);
    }

    public static InputStream openAsset(AssetManager assets, String path) throws IOException {
        return assets.open(path);
    }
}
