/*
 * Accepts a server certificate chain when the platform's default X509 trust manager validates it
 * against a key store built only from the pinned base64 certificates, not the system roots. The
 * key store is rebuilt from trustedCerts on every server check, so changes to that array apply to
 * the next handshake. TlsSocketFactory installs this as the only trust manager of its TLS context.
 */
package com.welnotix.mid.net;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;

public final class PinnedTrustManager implements X509TrustManager {
    public JSONArray trustedCerts;

    public PinnedTrustManager(JSONArray b64) {
        this.trustedCerts = b64;
    }

    @Override
    public final void checkClientTrusted(X509Certificate[] x509Certificates, String s) {

    }

    @Override
    public final void checkServerTrusted(X509Certificate[] x509Certificates, String s)
            throws CertificateException {

        // A null or empty chain throws IllegalArgumentException rather than CertificateException.
        if (x509Certificates == null) {
            throw new IllegalArgumentException("checkServerTrusted: X509Certificate array is null");
        }
        if (x509Certificates.length <= 0) {
            throw new IllegalArgumentException("checkServerTrusted: X509Certificate is empty");
        }

        // trusted when the chain validates up to a pinned certificate
        pinnedTrustManager().checkServerTrusted(x509Certificates, s);
    }

    private X509TrustManager pinnedTrustManager() throws CertificateException {
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            // Entries that are not strings, not valid base64 or not parsable certificates are
            // skipped with a stack trace, so the remaining entries still act as anchors.
            for (int i = 0; i < this.trustedCerts.length(); i++) {
                try {
                    byte[] der = Base64.decode(this.trustedCerts.getString(i), Base64.DEFAULT);
                    keyStore.setCertificateEntry("ca" + i,
                            certificateFactory.generateCertificate(new ByteArrayInputStream(der)));
                } catch (JSONException | IllegalArgumentException | CertificateException e) {
                    e.printStackTrace();
                }
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            // Uses the first X509TrustManager the factory returns; if there is none, the check
            // ends with "Not trusted".
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (GeneralSecurityException | IOException e) {
            // Key store and factory failures are rethrown as CertificateException, so the
            // handshake fails.
            throw new CertificateException("Not trusted", e);
        }
        throw new CertificateException("Not trusted");
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        return null;
    }
}
