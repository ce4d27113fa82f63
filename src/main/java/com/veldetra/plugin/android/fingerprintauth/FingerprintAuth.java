package com.veldetra.plugin.android.fingerprintauth;

import com.galsaro.mbank.MainActivity;

/**
 * The fingerprint plug-in's name for the app, which SecurityUtil names its key pairs after. The
 * plug-in itself is not in the tree.
 */
public class FingerprintAuth {
    public static String packageName = MainActivity.class.getPackage().getName();
}
