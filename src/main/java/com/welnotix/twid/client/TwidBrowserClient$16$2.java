/*
 * Opens the task's url in a browser, not in the background, passing the session's preferred
 * browser package, or null when none is set. It is run by BackgroundExecutor after the
 * open-browser task has already completed.
 */
package com.welnotix.twid.client;

import android.net.Uri;

public final class TwidBrowserClient$16$2 implements Runnable {
    public final TwidBrowserClient$16 task;

    public TwidBrowserClient$16$2(TwidBrowserClient$16 task) {
        this.task = task;
    }

    @Override
    public final void run() {
        if (ClientSession.getInstance().browserPackage != null) {
            TwidBrowserClient.openBrowser(task.client, Uri.parse(task.url), ClientSession.getInstance().browserPackage, false);
        } else {
            TwidBrowserClient.openBrowser(task.client, Uri.parse(task.url), null, false);
        }
    }
}
