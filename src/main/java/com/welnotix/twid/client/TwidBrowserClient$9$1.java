/*
 * Result callback for a PIN change: when the result code maps to OK it first calls onCertSaved on
 * the client, and in every case it passes the result on to the delegate.
 */
package com.welnotix.twid.client;

import java.util.Map;

public final class TwidBrowserClient$9$1 extends TwidBrowserClient.ResultCallback {
    public final TwidBrowserClient$9 task;

    public TwidBrowserClient$9$1(TwidBrowserClient$9 task, TwidCrypto.ResultHandler delegate) {
        task.client.super(delegate);
        this.task = task;
    }

    @Override
    public final void onResult(String resultCode, String requestId, Map<String, String> data) {
        if (WebClientError.OK.equals(WebClientError.fromCode(resultCode))) {
            TwidBrowserClient.onCertSaved(task.client);
        }

        super.onResult(resultCode, requestId, data);
    }
}
