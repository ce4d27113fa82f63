package com.veldetra.plugin.android.fingerprintauth;

import android.hardware.fingerprint.FingerprintManager;

/**
 * Interface for callback
 */

public interface FingerprintAuthInterface {
    /**
     * @param withFingerprint If an authorized fingerprint was used or not
     * @param result          If an authorized fingerprint was used, contains the result of the authentication
     */
    void onAuthenticated(boolean withFingerprint, FingerprintManager.AuthenticationResult result);

    /**
     * Reports an error message back to the plugin caller; the meaning of the boolean result is
     * left to the implementer.
     */
    boolean setPluginResultError(String errMsg);

    void onError(int code, CharSequence errString);

    void onCancelled();

}
