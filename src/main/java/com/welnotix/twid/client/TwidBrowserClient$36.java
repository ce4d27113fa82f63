/*
 * Async action that passes id, url and a flag of 0 to the client's change-web listener and hands
 * the answer to the callback.
 */
package com.welnotix.twid.client;

import com.welnotix.common.taskqueue.AsyncAction;
import com.welnotix.taskqueue.ValueCallback2;

/** change web asynchronously */
public final class TwidBrowserClient$36 implements AsyncAction {

    public final TwidBrowserClient client;
    public final long id;
    public final String url;
    public final int flag;

    public TwidBrowserClient$36(TwidBrowserClient client, long id, String url) {
        this.client = client;
        this.id = id;
        this.url = url;
        flag = 0;
    }

    @Override
    public final void execute(Object arg, ValueCallback2 callback) {
        // The listener is used without a null check, so changeWebListener must be set before this
        // action runs.
        TwidBrowserClient.OnChangeWebListener listener = client.changeWebListener;
        callback.accept(listener.onChangeWeb(client, client.session, id, url, flag));
    }
}
