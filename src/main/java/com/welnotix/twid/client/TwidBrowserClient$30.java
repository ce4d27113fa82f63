/*
 * Async action that asks the client's permission requester for READ_PHONE_STATE and relays the
 * checked answer through its adapter to the waiting callback.
 */
package com.welnotix.twid.client;

import com.welnotix.common.taskqueue.AsyncAction;
import com.welnotix.taskqueue.ValueCallback2;

public final class TwidBrowserClient$30 implements AsyncAction {
    public final TwidBrowserClient client;

    public TwidBrowserClient$30(TwidBrowserClient client) {
        this.client = client;
    }

    @Override
    public final void execute(Object arg, ValueCallback2 callback) {
        client.permissionRequester.onRequestPermission("android.permission.READ_PHONE_STATE", new TwidBrowserClient$30$1(this, callback));
    }
}
