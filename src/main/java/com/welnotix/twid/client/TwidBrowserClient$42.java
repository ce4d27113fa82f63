/*
 * Clears the selected signer domain and the crypto signer token and completes, so later signing
 * requests fail with SIGNER_NOT_SELECTED until a signer is selected again.
 */
package com.welnotix.twid.client;

/** task to resetKey */
public final class TwidBrowserClient$42 extends TwidCrypto.StringResultTask {
    public final TwidBrowserClient client;

    public TwidBrowserClient$42(TwidBrowserClient client, TwidCrypto crypto, TwidCrypto.ResultHandler handler) {
        crypto.super(handler);
        this.client = client;
    }

    @Override
    public final void doWork() {
        TwidBrowserClient.logger().info("ResetKey");

        client.signerDomain = null;
        client.crypto.signerToken = null;

        completeEmpty();
    }
}
