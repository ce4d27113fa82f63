/*
 * Asks the client's done handler, with its web view and true, whether to end the client. It
 * destroys the client when the handler returns true, and always answers TRUE to the waiting task.
 */
package com.welnotix.twid.client;

import com.welnotix.common.taskqueue.AsyncAction;
import com.welnotix.taskqueue.ValueCallback2;

public final class TwidBrowserClient$26$1 implements AsyncAction {
    public final TwidBrowserClient$26 task;

    public TwidBrowserClient$26$1(TwidBrowserClient$26 task) {
        this.task = task;
    }

    @Override
    public final void execute(Object arg, ValueCallback2 callback) {
        if (task.client.doneHandler.onDone(task.client, task.client.webView, true)) {
            TwidBrowserClient.logger().info("terminate client after cert process done");
            task.client.destroy();
        }
        callback.accept(Boolean.TRUE);
    }
}
