/*
 * Async action that starts a time sync on the client's token verifier; the sync listener then
 * verifies the token and answers the waiting callback.
 */
package com.welnotix.twid.client;

import com.welnotix.common.taskqueue.AsyncAction;
import com.welnotix.taskqueue.ValueCallback2;

public final class TwidBrowserClient$43$1 implements AsyncAction {
    public final TwidBrowserClient$43 task;
    public final String token;

    public TwidBrowserClient$43$1(TwidBrowserClient$43 task, String token) {
        this.task = task;
        this.token = token;
    }

    @Override
    public final void execute(Object arg, ValueCallback2 callback) {
        task.client.tokenVerifier.syncTime(new TwidBrowserClient$43$1$1(this, callback));
    }
}
