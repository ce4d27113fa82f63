/*
 * Guards a PKCS#7 signing request with the same signer and domain checks as plain signing. It
 * forces the low four flag bits to 1 before passing the message to crypto.signPkcs7, and the
 * result goes to callback.
 */
package com.welnotix.twid.client;

import android.net.Uri;
import android.text.TextUtils;

/** task to signPkcs7 with the low four flag bits replaced by 1 */
public final class TwidBrowserClient$4 extends TwidCrypto.StringResultTask {
    public final TwidBrowserClient client;
    public final long flags;
    public final String message;
    public final TwidCrypto.ResultHandler callback;

    public TwidBrowserClient$4(TwidBrowserClient client, TwidCrypto crypto, TwidCrypto.ResultHandler handler, long flags, String message, TwidCrypto.ResultHandler callback) {
        crypto.super(handler);
        this.client = client;
        this.flags = flags;
        this.message = message;
        this.callback = callback;
    }

    @Override
    public final void doWork() throws InterruptedException {
        if (TextUtils.isEmpty(client.signerDomain)) {
            fail(WebClientError.SIGNER_NOT_SELECTED);
            return;
        }
        Uri uri = client.currentUrl();
        // A missing page or host fails with ERROR before any flag handling.
        if (uri == null || uri.getHost() == null) {
            fail(WebClientError.ERROR);
            return;
        }
        String currentDomain = uri.getHost();
        TwidBrowserClient.logger().info("signing domain: {}, signer domain: {}", currentDomain, client.signerDomain);
        // For signer "example.com", "example.com" and "a.example.com" pass, while "badexample.com"
        // does not.
        if (!currentDomain.equals(client.signerDomain) && !currentDomain.endsWith("." + client.signerDomain)) {
            fail(WebClientError.UNAUTHORIZED_DOMAIN);
            return;
        }

        // Clears bits 0 to 3 and then sets bit 0: flags 0x1236 becomes 0x1230, then 0x1231.
        long signFlags = (flags & ~0xfL) | 0x01;
        client.crypto.signPkcs7(message, signFlags, new TwidCrypto.ResultCallbackImpl(callback));
    }
}
