/*
 * Reports the state of the web cert for a ubn/userId pair. A stored cert that has not expired is
 * returned as a cert JSON, and an expired one is reported as CERT_NOT_FOUND. With no cert at all,
 * an existing temp key for the session serial number yields EXISTENT_KEY, and anything else
 * CERT_NOT_FOUND.
 */
package com.welnotix.twid.client;

import android.text.TextUtils;

import com.welnotix.crypto.CertParseException;
import com.welnotix.crypto.CryptoUtil;
import com.welnotix.device.ByteCodec;
import com.welnotix.twid.model.cert.DeviceBoundCert;

import java.util.Date;

/** task to checkCert */
public final class TwidBrowserClient$12 extends TwidCrypto.StringResultTask {
    public final TwidBrowserClient client;
    public final String rawUbn;
    public final String rawUserId;

    public TwidBrowserClient$12(TwidBrowserClient client, TwidCrypto crypto, TwidCrypto.ResultHandler handler, String ubn, String userId) {
        crypto.super(handler);
        this.client = client;
        rawUbn = ubn;
        rawUserId = userId;
    }

    @Override
    public final void doWork() {
        TwidBrowserClient.logger().info("CheckCert: {}, {}", rawUbn, rawUserId);

        // These locals hold the cleaned values and shadow the raw fields of the same name.
        String rawUbn = TwidBrowserClient.cleanParam(this.rawUbn);
        String rawUserId = TwidBrowserClient.cleanParam(this.rawUserId);

        if (TextUtils.isEmpty(rawUbn) || TextUtils.isEmpty(rawUserId)) {
            fail(WebClientError.INVALID_PARAM);
            return;
        }

        if (!client.session.ubn.equals(rawUbn)) {
            fail(WebClientError.UNAUTHORIZED_WEBCOM);
            return;
        }

        DeviceBoundCert cert = client.certManager.getMyWebCert(rawUbn, rawUserId);
        if (cert != null) {
            long now = new Date().getTime();
            // The comparison is strict, so a cert whose notAfter equals the current millisecond
            // still counts as valid.
            if (now > cert.notAfter.getTime()) {
                fail(WebClientError.CERT_NOT_FOUND);
                return;
            }
            String certFingerPrint = null;
            try {
                // The fingerprint is the hex SHA-1 of cert.signature, the same bytes sent base64
                // as certBase64; if hashing throws, it stays null and the cert is still returned.
                certFingerPrint = ByteCodec.bytesToHex(CryptoUtil.sha1(cert.signature));
            } catch (CertParseException e) {
                TwidBrowserClient.logger().error("check cert error: ", e);
            }
            succeed(JsonBuilder.certBuilder()
                            .setState(cert.state)
                            .setSerialNumber(cert.serialNumber)
                            .setIssuerDn(cert.issuer)
                            .setSubjectDn(cert.subject)
                            .setCommonName(cert.commonName)
                            .setNotBefore(cert.notBefore)
                            .setNotAfter(cert.notAfter)
                            .setCertBase64(ByteCodec.base64Encode(cert.signature))
                            .setCertName(cert.tag)
                            .setCertFingerprint(certFingerPrint)
            );
            return;
        }

        // Checked only after no cert was found, so a stored cert always takes precedence over a
        // pending temp key.
        if (client.certManager.existsTempKey(client.session.serialNo, rawUbn, rawUserId, null)) {
            fail(WebClientError.EXISTENT_KEY);
            return;
        }

        fail(WebClientError.CERT_NOT_FOUND);
    }
}
