/*
 * Follows the same flow as the plain open-browser task, carrying an openInBackground flag through
 * to the browser launch. An empty url schedules a warning dialog and fails with INVALID_PARAM, and
 * anything else schedules the launch.
 */
package com.welnotix.twid.client;

import android.text.TextUtils;

import com.welnotix.device.BackgroundExecutor;

/** task to openBrowser with an extra openInBackground flag */
public final class TwidBrowserClient$18 extends TwidCrypto.StringResultTask {
    public final TwidBrowserClient client;
    public final String url;
    public final boolean openInBackground;

    public TwidBrowserClient$18(TwidBrowserClient client, TwidCrypto crypto, TwidCrypto.ResultHandler handler, String url, boolean openInBackground) {
        crypto.super(handler);
        this.client = client;
        this.url = url;
        this.openInBackground = openInBackground;
    }

    @Override
    public final void doWork() {
        TwidBrowserClient.logger().info("OpenBrowser: {}", url);

        if (TextUtils.isEmpty(url)) {
            BackgroundExecutor.execute(new TwidBrowserClient$18$1(this));
            fail(WebClientError.INVALID_PARAM);
            return;
        }
        TwidBrowserClient.logger().info("open url");
        BackgroundExecutor.execute(new TwidBrowserClient$18$2(this));
        // Completes as soon as the launch is queued, without waiting for it to run.
        completeEmpty();
    }
}
