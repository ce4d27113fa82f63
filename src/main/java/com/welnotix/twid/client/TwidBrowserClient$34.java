/*
 * Lists the web certs stored for a ubn/userId pair as a JSON list. It applies the same parameter
 * and session checks as the other cert tasks. Each cert from the cert manager becomes a map of
 * state, serial, issuer and subject DNs, common name, validity dates, base64 cert, name and
 * fingerprint, in the order the manager returned them. An empty list fails with CERT_NOT_FOUND
 * rather than returning an empty array.
 */
package com.welnotix.twid.client;

import android.text.TextUtils;

import com.welnotix.crypto.CertParseException;
import com.welnotix.crypto.CryptoUtil;
import com.welnotix.device.ByteCodec;
import com.welnotix.taskqueue.ResultListener;
import com.welnotix.twid.model.cert.DeviceBoundCert;

import java.util.List;
import java.util.Map;

/** task to listCerts */
public final class TwidBrowserClient$34 extends TwidCrypto.ResultTask<List<Map<String, String>>> {
    public final TwidBrowserClient client;
    public final String rawUbn;
    public final String rawUserId;

    public TwidBrowserClient$34(TwidBrowserClient client, TwidCrypto crypto, ResultListener listener, String ubn, String userId) {
        // Unlike the string tasks, this one takes a ResultListener, since its result is a list of
        // maps.
        crypto.super(listener);
        this.client = client;
        rawUbn = ubn;
        rawUserId = userId;
    }

    @Override
    public final void doWork() {
        TwidBrowserClient.logger().info("ListCerts: {}, {}", rawUbn, rawUserId);

        String ubn = TwidBrowserClient.cleanParam(rawUbn);
        String userId = TwidBrowserClient.cleanParam(rawUserId);

        if (TextUtils.isEmpty(ubn) || TextUtils.isEmpty(userId)) {
            fail(WebClientError.INVALID_PARAM);
            return;
        }

        if (!client.session.ubn.equals(ubn)) {
            fail(WebClientError.UNAUTHORIZED_WEBCOM);
            return;
        }

        List<DeviceBoundCert> certs = client.certManager.listMyWebCerts(ubn, userId);
        // No expiry filter is applied here, so every cert the manager returns is listed.
        if (certs.size() <= 0) {
            fail(WebClientError.CERT_NOT_FOUND);
            return;
        }

        JsonBuilder.CertListBuilder builder = new JsonBuilder.CertListBuilder<>();
        for (DeviceBoundCert cert : certs) {
            // Reset for each cert, so a hashing failure gives that entry a null fingerprint
            // without affecting the others.
            String certFingerPrint = null;
            try {
                certFingerPrint = ByteCodec.bytesToHex(CryptoUtil.sha1(cert.signature));
            } catch (CertParseException e) {
                TwidBrowserClient.logger().error("check cert error: ", e);
            }
            Map certValues = JsonBuilder.certBuilder()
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
                    .values;
            builder.items.add(certValues);
        }

        succeed(builder);
    }
}
