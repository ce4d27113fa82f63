/*
 * Reports the end of the cert process by running the done-handler action through the crypto waiter
 * and waiting for its answer. A waiter error is passed on as the failure, FALSE becomes ERROR, and
 * TRUE completes the task.
 */
package com.welnotix.twid.client;

import com.welnotix.taskqueue.Result2;

/** task to report the cert process as done */
public final class TwidBrowserClient$26 extends TwidCrypto.StringResultTask {
    public final TwidBrowserClient client;

    public TwidBrowserClient$26(TwidBrowserClient client, TwidCrypto crypto, TwidCrypto.ResultHandler handler) {
        crypto.super(handler);
        this.client = client;
    }

    @Override
    public final void doWork() throws InterruptedException {
        Result2 result = client.crypto.waiter.waitFor(null, new TwidBrowserClient$26$1(this), 0);
        if (result.error != null) {
            fail((WebClientError)result.error);
            return;
        }
        if (!(Boolean) result.value) {
            fail(WebClientError.ERROR);
            return;
        }

        completeEmpty();
    }
}
