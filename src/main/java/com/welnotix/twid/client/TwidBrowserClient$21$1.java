/*
 * Shows a warning with the INVALID_PARAM message in the client's context; the paired-url open task
 * schedules it when either url is empty.
 */
package com.welnotix.twid.client;

import com.welnotix.twid.util.DialogHelper;

public final class TwidBrowserClient$21$1 implements Runnable {
    public final TwidBrowserClient$21 task;

    public TwidBrowserClient$21$1(TwidBrowserClient$21 task) {
        this.task = task;
    }

    @Override
    public final void run() {
        DialogHelper.showWarning(task.client.context, WebClientError.INVALID_PARAM.getMessage());
    }
}
