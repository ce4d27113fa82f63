/*
 * Runs the delete-cert request. It clears the selected signer, checks ubn and userId against the
 * session, and deletes the temp keys for that pair. The task fails with CERT_NOT_FOUND when the
 * cert manager lists no web cert for the pair.
 */
package com.welnotix.twid.client;

import android.text.TextUtils;

import com.welnotix.twid.model.cert.DeviceBoundCert;

import java.util.List;

/** task to deleteCert */
public final class TwidBrowserClient$10 extends TwidCrypto.StringResultTask {
    public final TwidBrowserClient client;
    public final String rawUbn;
    public final String rawUserId;

    public TwidBrowserClient$10(TwidBrowserClient client, TwidCrypto crypto, TwidCrypto.ResultHandler handler, String ubn, String userId) {
        crypto.super(handler);
        this.client = client;
        rawUbn = ubn;
        rawUserId = userId;
    }

    @Override
    public final void doWork() {
        TwidBrowserClient.logger().info("DeleteCert: {}, {}", rawUbn, rawUserId);

        String ubn = TwidBrowserClient.cleanParam(rawUbn);
        String userId = TwidBrowserClient.cleanParam(rawUserId);
        // Signer state is reset before any validation, so even a rejected call leaves the signing
        // tasks failing with SIGNER_NOT_SELECTED until a signer is selected again.
        client.signerDomain = null;
        client.crypto.signerToken = null;

        if (TextUtils.isEmpty(ubn) || TextUtils.isEmpty(userId)) {
            fail(WebClientError.INVALID_PARAM);
            return;
        }

        if (!client.session.ubn.equals(ubn)) {
            fail(WebClientError.UNAUTHORIZED_WEBCOM);
            return;
        }

        List<DeviceBoundCert> certs = client.certManager.listMyWebCerts(ubn, userId);
        // Temp keys are deleted on both paths; only the reported outcome differs.
        if (certs.size() <= 0) {
            client.certManager.deleteTempKeys(ubn, userId);
            fail(WebClientError.CERT_NOT_FOUND);
            return;
        }

        client.certManager.deleteTempKeys(ubn, userId);
        completeEmpty();
    }
}
