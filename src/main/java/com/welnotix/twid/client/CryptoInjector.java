/*
 * Sets TwidCrypto's dependency fields from outside the class, with one static overload per
 * dependency type. The compiler picks the overload from the argument's declared type. Each call
 * simply overwrites its field, so a later call replaces an earlier value, and a null argument
 * leaves that field null.
 */
package com.welnotix.twid.client;

import com.welnotix.twid.cert.CertManager;
import com.welnotix.twid.cert.CertService;
import com.welnotix.twid.component.DeviceInfo;

/**
 * Sets TwidCrypto's injected fields, one overload per type.
 */
public final class CryptoInjector {
    public static void inject(TwidCrypto crypto, TimeSync timeSync) {
        crypto.timeSync = timeSync;
    }

    public static void inject(TwidCrypto crypto, TokenVerifier tokenVerifier) {
        crypto.tokenVerifier = tokenVerifier;
    }

    public static void inject(TwidCrypto crypto, DeviceInfo deviceInfo) {
        crypto.deviceInfo = deviceInfo;
    }

    public static void inject(TwidCrypto crypto, CertManager certManager) {
        crypto.certManager = certManager;
    }

    public static void inject(TwidCrypto crypto, DeviceIdProvider deviceIdProvider) {
        crypto.deviceIdProvider = deviceIdProvider;
    }

    public static void inject(TwidCrypto crypto, CertService certService) {
        crypto.certService = certService;
    }

    public static void inject(TwidCrypto crypto, CertDetailsProvider certDetailsProvider) {
        crypto.certDetailsProvider = certDetailsProvider;
    }
}
