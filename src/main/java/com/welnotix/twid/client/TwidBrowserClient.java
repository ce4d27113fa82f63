package com.welnotix.twid.client;

import android.os.Build;

import com.welnotix.twid.cert.CertManager;
import com.welnotix.twid.cert.CertService;
import com.welnotix.twid.component.DeviceInfo;
import com.welnotix.twid.store.model.WebInfo;
import com.welnotix.twid.util.TwidUtils;

import javax.inject.Inject;

/**
 * The web page's TWID client, bound to one web (WebInfo). Only what TwidComponent and
 * TwidWebCrypto set up is here; the page tasks of the other version (TwidBrowserClient$N) stay out
 * of the build.
 */
public class TwidBrowserClient {
    @Inject
    public TimeSync callback;
    @Inject
    public TokenVerifier verifier;
    @Inject
    public DeviceInfo deviceInfo;
    @Inject
    public CertManager certManager;
    @Inject
    public DeviceIdProvider repository;
    @Inject
    public CertService certService;
    @Inject
    public CertDetailsProvider store;
    @Inject
    public TwidCrypto crypto;

    public WebInfo session;

    @Inject
    public TwidBrowserClient() {
    }

    public void setWebInfo(WebInfo webInfo) {
        session = webInfo;
    }

    /**
     * Manufacturer and model, capitalized; the model alone when it already names the maker.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return TwidUtils.capitalizeWords(model);
        }
        return TwidUtils.capitalizeWords(manufacturer) + " " + model;
    }
}
