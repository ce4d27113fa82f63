/*
 * Time-sync listener for signer selection. Once the time sync finishes, it asks the client's
 * TokenVerifier, held in cookieStore, to verify the token. It answers OK or INVALID_TRUST_TOKEN to
 * the waiting callback.
 */
package com.welnotix.twid.client;

import com.welnotix.taskqueue.ValueCallback2;

public final class TwidBrowserClient$43$1$1 implements TimeSyncListener {
    public final TwidBrowserClient$43$1 action;
    public final ValueCallback2 callback;

    public TwidBrowserClient$43$1$1(TwidBrowserClient$43$1 action, ValueCallback2 callback) {
        this.action = action;
        this.callback = callback;
    }

    @Override
    public final void onTimeSyncCompleted() {
        TwidBrowserClient.logger().info("SelectSignerEx: onTimeSyncCompleted");

        TwidBrowserClient.logger().info("SelectSignerEx: verifyToken");
        TokenVerifier cookieStore = action.task.client.cookieStore;
        action.task.client.webView.getUrl();
        if (!cookieStore.verifyToken()) {
            // The answer is a WebClientError passed as the value, which the selection task
            // compares with OK.
            callback.accept(WebClientError.INVALID_TRUST_TOKEN);
            return;
        }

        callback.accept(WebClientError.OK);
    }
}
