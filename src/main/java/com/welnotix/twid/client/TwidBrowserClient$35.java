/*
 * Handles a change-web request by asking the registered listener through the crypto waiter.
 * Without a listener the task fails with ERROR, and a waiter error is forwarded as the failure.
 * The listener's TRUE completes the task, and FALSE fails it with ERROR.
 */
package com.welnotix.twid.client;

import com.welnotix.taskqueue.Result2;

/** task to changeWeb */
public final class TwidBrowserClient$35 extends TwidCrypto.StringResultTask {
    public final TwidBrowserClient client;
    public final long id;
    public final String url;

    public TwidBrowserClient$35(TwidBrowserClient client, TwidCrypto crypto, TwidCrypto.ResultHandler handler, long id, String url) {
        crypto.super(handler);
        this.client = client;
        this.id = id;
        this.url = url;
    }

    @Override
    public final void doWork() throws InterruptedException {
        // Every non-success path sets error and falls through to the single fail call at the end.
        WebClientError error;
        TwidBrowserClient.logger().info("ChangeWeb, has listener: {}", client.changeWebListener != null);
        if (client.changeWebListener != null) {
            Result2 result = client.crypto.waiter.waitFor(null, new TwidBrowserClient$35$1(this), 0);

            if (result.error != null) {
                error = (WebClientError)result.error;
            } else {
                if ((Boolean) result.value) {
                    completeEmpty();
                    return;
                }

                error = WebClientError.ERROR;
            }
        } else {
            error = WebClientError.ERROR;
        }

        fail(error);
    }
}
