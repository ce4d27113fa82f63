/*
 * Calls the change-web listener with the task's id and url and hands its answer to the waiting
 * callback. The last argument is 0 when the session is valid and the id matches its client id, and
 * 1 otherwise.
 */
package com.welnotix.twid.client;

import com.welnotix.common.taskqueue.AsyncAction;
import com.welnotix.taskqueue.ValueCallback2;

public final class TwidBrowserClient$35$1 implements AsyncAction {
    public final TwidBrowserClient$35 task;

    public TwidBrowserClient$35$1(TwidBrowserClient$35 task) {
        this.task = task;
    }

    @Override
    public final void execute(Object arg, ValueCallback2 callback) {
        TwidBrowserClient client = task.client;
        // isValid is tested first, so clientId is read only on a valid session.
        if (ClientSession.getInstance().isValid() && task.id == ClientSession.getInstance().clientId.longValue()) {
            // the id of the current client session
            callback.accept(client.changeWebListener.onChangeWeb(client, client.session, task.id, task.url, 0));
        } else {
            callback.accept(client.changeWebListener.onChangeWeb(client, client.session, task.id, task.url, 1));
        }
    }
}
