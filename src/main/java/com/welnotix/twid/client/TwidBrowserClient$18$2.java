/*
 * Opens the task's url with its openInBackground flag and the session's preferred browser package,
 * or null when the session has none. It runs on BackgroundExecutor after the task has completed.
 */
package com.welnotix.twid.client;

import android.net.Uri;

public final class TwidBrowserClient$18$2 implements Runnable {
    public final TwidBrowserClient$18 task;

    public TwidBrowserClient$18$2(TwidBrowserClient$18 task) {
        this.task = task;
    }

    @Override
    public final void run() {
        if (ClientSession.getInstance().browserPackage != null) {
            TwidBrowserClient.openBrowser(task.client, Uri.parse(task.url), ClientSession.getInstance().browserPackage, task.openInBackground);
        } else {
            TwidBrowserClient.openBrowser(task.client, Uri.parse(task.url), null, task.openInBackground);
        }
    }
}
