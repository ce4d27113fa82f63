/*
 * Guards a PKCS#1 signing request with the same checks as PKCS#7 signing: a selected signer, a
 * current page host, and a host equal to the signer domain or below it. The message and flags then
 * go to crypto.signPkcs1, whose result reaches callback.
 */
package com.welnotix.twid.client;

import android.net.Uri;
import android.text.TextUtils;

/** task to signPkcs1 */
public final class TwidBrowserClient$5 extends TwidCrypto.StringResultTask {
    public final TwidBrowserClient client;
    public final String message;
    public final long flags;
    public final TwidCrypto.ResultHandler callback;

    public TwidBrowserClient$5(TwidBrowserClient client, TwidCrypto crypto, TwidCrypto.ResultHandler handler, String message, long flags, TwidCrypto.ResultHandler callback) {
        crypto.super(handler);
        this.client = client;
        this.message = message;
        this.flags = flags;
        this.callback = callback;
    }

    @Override
    public final void doWork() throws InterruptedException {
        if (TextUtils.isEmpty(client.signerDomain)) {
            fail(WebClientError.SIGNER_NOT_SELECTED);
            return;
        }
        Uri uri = client.currentUrl();
        // A missing page or host fails with the generic ERROR rather than a domain error.
        if (uri == null || uri.getHost() == null) {
            fail(WebClientError.ERROR);
            return;
        }
        String currentDomain = uri.getHost();
        TwidBrowserClient.logger().info("signing domain: {}, signer domain: {}", currentDomain, client.signerDomain);
        // Signer "example.com" admits "m.example.com" but not "myexample.com".
        if (!currentDomain.equals(client.signerDomain) && !currentDomain.endsWith("." + client.signerDomain)) {
            fail(WebClientError.UNAUTHORIZED_DOMAIN);
            return;
        }

        client.crypto.signPkcs1(message, flags, new TwidCrypto.ResultCallbackImpl(callback));
    }
}
