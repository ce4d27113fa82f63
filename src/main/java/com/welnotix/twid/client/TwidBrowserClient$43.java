/*
 * Selects a signer for later signing calls. It clears the previous signer and waits for a time
 * sync and token check. When flag bit 0x1000 is set, it then fetches a cert through
 * crypto.getCert. Otherwise it runs crypto.selectSignerEx and, on success, records a signer domain
 * derived from the current page's host.
 */
package com.welnotix.twid.client;

import android.net.Uri;

import com.welnotix.taskqueue.Result2;

import okhttp3.internal.publicsuffix.PublicSuffixDatabase;

/** task to selectSignerEx */
public final class TwidBrowserClient$43 extends TwidCrypto.StringResultTask {
    public final TwidBrowserClient client;
    public final String token;
    public final long flags;
    public final String ubn;
    public final String userId;
    public final long extra;
    public final TwidCrypto.ResultHandler callback;
    public final String signerName;

    public TwidBrowserClient$43(TwidBrowserClient client, TwidCrypto crypto, TwidCrypto.ResultHandler handler, String token, long flags, String ubn, String userId, long extra, TwidCrypto.ResultHandler callback, String signerName) {
        crypto.super(handler);
        this.client = client;
        this.token = token;
        this.flags = flags;
        this.ubn = ubn;
        this.userId = userId;
        this.extra = extra;
        this.callback = callback;
        this.signerName = signerName;
    }

    @Override
    public final void doWork() throws InterruptedException {
        TwidBrowserClient.logger().info("SelectSignerEx, token: {}", token);

        final String rawtoken = TwidBrowserClient.cleanParam(token);

        // Cleared before the token check, so any failure below leaves no signer selected.
        client.signerDomain = null;
        client.crypto.signerToken = null;

        Result2 result1 = client.crypto.waiter.waitFor(rawtoken, new TwidBrowserClient$43$1(this, rawtoken), 0);

        TwidBrowserClient.logger().info("verify token result: {}", result1.error);
        if (result1.error != null) {
            fail((WebClientError)result1.error);
            return;
        }

        // The token check reports its verdict as the value; anything but OK fails with that error.
        if (result1.value != WebClientError.OK) {
            fail((WebClientError) result1.value);
            return;
        }

        boolean isEpass = (flags & 0x1000L) == 0x1000L;
        if (isEpass) {
            // In this branch doWork calls neither succeed nor fail; the outcome is left to the
            // CertCallback wrapped around callback, and signerDomain stays null.
            client.crypto.getCert(ubn, userId, flags, extra, client.new CertCallback(callback));
        } else {
            TwidBrowserClient.SignerResult result = client.new SignerResult();
            // result.error and result.value are read right after this call returns.
            client.crypto.selectSignerEx(client.context, ubn, signerName, userId, flags, extra, result);
            if (WebClientError.OK == result.error) {
                Uri uri = client.currentUrl();
                if (uri == null || uri.getHost() == null) {
                    fail(WebClientError.ERROR);
                    return;
                }
                TwidBrowserClient.logger().debug("current url: {}", uri);

                String host = uri.getHost();
                String[] parts = host.split("\\.", 2);
                if (parts.length == 2 && parts[1].indexOf('.') >= 0 && !host.equals(PublicSuffixDatabase.get().getEffectiveTldPlusOne(host))) {
                    // it strips out the leftmost part of full domain name
                    client.signerDomain = parts[1];
                } else {
                    // in case domain name has no extension, i.e. 'localhost', only a single one, or
                    // is itself the registrable domain under a public suffix, i.e. 'bank.com.tw'
                    client.signerDomain = host;
                }
                TwidBrowserClient.logger().info("signer domain: {}", client.signerDomain);

                succeed(result.value);
            } else {
                fail(result.error);
            }
        }
    }
}
