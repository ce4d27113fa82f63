/*
 * Guards signing of a precomputed hash. After the signer, host and domain checks shared by the
 * signing tasks, the hash string goes unchanged to crypto.signPkcs1FromHash with no flags, and the
 * result reaches callback.
 */
package com.welnotix.twid.client;

import android.net.Uri;
import android.text.TextUtils;

/** task to signPkcs1FromHash */
public final class TwidBrowserClient$6 extends TwidCrypto.StringResultTask {
    public final TwidBrowserClient client;
    public final String hash;
    public final TwidCrypto.ResultHandler callback;

    public TwidBrowserClient$6(TwidBrowserClient client, TwidCrypto crypto, TwidCrypto.ResultHandler handler, String hash, TwidCrypto.ResultHandler callback) {
        crypto.super(handler);
        this.client = client;
        this.hash = hash;
        this.callback = callback;
    }

    @Override
    public final void doWork() throws InterruptedException {
        // An empty signerDomain, as left by reset or by a failed selection, fails with
        // SIGNER_NOT_SELECTED.
        if (TextUtils.isEmpty(client.signerDomain)) {
            fail(WebClientError.SIGNER_NOT_SELECTED);
            return;
        }
        Uri uri = client.currentUrl();
        if (uri == null || uri.getHost() == null) {
            fail(WebClientError.ERROR);
            return;
        }
        String currentDomain = uri.getHost();
        TwidBrowserClient.logger().info("signing domain: {}, signer domain: {}", currentDomain, client.signerDomain);
        // A host must equal the signer domain or end with "." plus it; "badexample.com" fails for
        // signer "example.com".
        if (!currentDomain.equals(client.signerDomain) && !currentDomain.endsWith("." + client.signerDomain)) {
            fail(WebClientError.UNAUTHORIZED_DOMAIN);
            return;
        }

        client.crypto.signPkcs1FromHash(hash, new TwidCrypto.ResultCallbackImpl(callback));
    }
}
