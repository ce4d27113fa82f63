/*
 * Pairs two browser names with their Android package names and exposes both package names as one
 * read-only list, built once when the enum class loads.
 */
package com.welnotix.twid.client;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public enum BrowserPackage {
    CHROME("chrome", "com.android.chrome"),
    ANDROID("android", "com.android.browser");

    public final String browserName;
    public final String packageName;

    BrowserPackage(String browserName, String packageName) {
        this.browserName = browserName;
        this.packageName = packageName;
    }

    public static List<String> packageNames;

    public static List<String> getPackageNames() {
        return packageNames;
    }

    static {
        // Runs after both constants are constructed, so each packageName is already set; ANDROID
        // is listed before CHROME here.
        packageNames = Collections.unmodifiableList(
                Arrays.asList(ANDROID.packageName, CHROME.packageName));
    }
}
