/*
 * Handles a request to open a url with a fallback. Both strings must be non-empty; otherwise a
 * warning dialog is scheduled and the task fails with INVALID_PARAM. On success the paired launch
 * is scheduled, and the task completes at once without waiting for it.
 */
package com.welnotix.twid.client;

import android.text.TextUtils;

import com.welnotix.device.BackgroundExecutor;

/** task to open a pair of urls in the browser */
public final class TwidBrowserClient$21 extends TwidCrypto.StringResultTask {
    public final TwidBrowserClient client;
    public final String url;
    public final String fallbackUrl;

    public TwidBrowserClient$21(TwidBrowserClient client, TwidCrypto crypto, TwidCrypto.ResultHandler handler, String url, String fallbackUrl) {
        crypto.super(handler);
        this.client = client;
        this.url = url;
        this.fallbackUrl = fallbackUrl;
    }

    @Override
    public final void doWork() {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(fallbackUrl)) {
            BackgroundExecutor.execute(new TwidBrowserClient$21$1(this));
            fail(WebClientError.INVALID_PARAM);
            return;
        }
        TwidBrowserClient.logger().info("open url");
        BackgroundExecutor.execute(new TwidBrowserClient$21$2(this));
        completeEmpty();
    }
}
