/*
 * Shows a warning dialog with the INVALID_PARAM message in the client's context; the open-browser
 * task schedules it when its url is empty.
 */
package com.welnotix.twid.client;

import com.welnotix.twid.util.DialogHelper;

public final class TwidBrowserClient$16$1 implements Runnable {
    public final TwidBrowserClient$16 task;

    public TwidBrowserClient$16$1(TwidBrowserClient$16 task) {
        this.task = task;
    }

    @Override
    public final void run() {
        DialogHelper.showWarning(task.client.context, WebClientError.INVALID_PARAM.getMessage());
    }
}
