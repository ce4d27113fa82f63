/*
 * Shows a warning with the INVALID_PARAM message in the client's context; the background-flag open
 * task schedules it when its url is empty.
 */
package com.welnotix.twid.client;

import com.welnotix.twid.util.DialogHelper;

public final class TwidBrowserClient$18$1 implements Runnable {
    public final TwidBrowserClient$18 task;

    public TwidBrowserClient$18$1(TwidBrowserClient$18 task) {
        this.task = task;
    }

    @Override
    public final void run() {
        DialogHelper.showWarning(task.client.context, WebClientError.INVALID_PARAM.getMessage());
    }
}
