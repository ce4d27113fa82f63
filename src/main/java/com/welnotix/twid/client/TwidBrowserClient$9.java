/*
 * Handles a PIN change. It checks that ubn, userId and the old PIN are non-empty and that ubn
 * matches the session. It then passes the user id and the three PINs to crypto.changePin, with a
 * callback that runs onCertSaved on success before forwarding the result.
 */
package com.welnotix.twid.client;

import android.text.TextUtils;

/** task to changePin */
public final class TwidBrowserClient$9 extends TwidCrypto.StringResultTask {
    public final TwidBrowserClient client;
    public final String rawUbn;
    public final String rawUserId;
    public final String rawOldPin;
    public final String rawNewPin;
    public final String rawNewPinAgain;
    public final TwidCrypto.ResultHandler callback;

    public TwidBrowserClient$9(TwidBrowserClient client, TwidCrypto crypto, TwidCrypto.ResultHandler handler, String ubn, String userId, String oldPin, String newPin, String newPinAgain, TwidCrypto.ResultHandler callback) {
        // crypto.super(handler) creates the task as an inner instance of that TwidCrypto, with
        // handler as its result handler.
        crypto.super(handler);
        this.client = client;
        rawUbn = ubn;
        rawUserId = userId;
        rawOldPin = oldPin;
        rawNewPin = newPin;
        rawNewPinAgain = newPinAgain;
        this.callback = callback;
    }

    @Override
    public final void doWork() {
        TwidBrowserClient.logger().info("ChangePIN: {}, {}", rawUbn, rawUserId);

        String ubn = TwidBrowserClient.cleanParam(rawUbn);
        String userId = TwidBrowserClient.cleanParam(rawUserId);
        String oldPin = TwidBrowserClient.cleanParam(rawOldPin);
        String newPin = TwidBrowserClient.cleanParam(rawNewPin);
        String newPinAgain = TwidBrowserClient.cleanParam(rawNewPinAgain);

        // newPin and newPinAgain are not checked here; they go to crypto.changePin as cleaned.
        if (TextUtils.isEmpty(ubn) || TextUtils.isEmpty(userId) || TextUtils.isEmpty(oldPin)) {
            fail(WebClientError.INVALID_PARAM);
            return;
        }

        if (!client.session.ubn.equals(ubn)) {
            fail(WebClientError.UNAUTHORIZED_WEBCOM);
            return;
        }

        // ubn serves only the session check; changePin receives userId alone.
        client.crypto.changePin(userId, oldPin, newPin, newPinAgain, new TwidBrowserClient$9$1(this, callback));
    }
}
