/*
 * Handles an open-browser request: an empty url schedules a warning dialog and fails with
 * INVALID_PARAM, otherwise the browser launch is scheduled on BackgroundExecutor.
 */
package com.welnotix.twid.client;

import android.text.TextUtils;

import com.welnotix.device.BackgroundExecutor;

/** task to openBrowser */
public final class TwidBrowserClient$16 extends TwidCrypto.StringResultTask {
    public final TwidBrowserClient client;
    public final String url;

    public TwidBrowserClient$16(TwidBrowserClient client, TwidCrypto crypto, TwidCrypto.ResultHandler handler, String url) {
        crypto.super(handler);
        this.client = client;
        this.url = url;
    }

    @Override
    public final void doWork() {
        TwidBrowserClient.logger().info("OpenBrowser: {}", url);

        if (TextUtils.isEmpty(url)) {
            BackgroundExecutor.execute(new TwidBrowserClient$16$1(this));
            fail(WebClientError.INVALID_PARAM);
            return;
        }
        TwidBrowserClient.logger().info("open url");
        BackgroundExecutor.execute(new TwidBrowserClient$16$2(this));
        // Completion is reported right after scheduling, so it does not wait for the browser to
        // open.
        completeEmpty();
    }
}
