/*
 * Opens the primary and fallback urls as a pair through openBrowserPair, with the session's
 * preferred browser package, or null when none is set. It runs on BackgroundExecutor.
 */
package com.welnotix.twid.client;

import android.net.Uri;

public final class TwidBrowserClient$21$2 implements Runnable {
    public final TwidBrowserClient$21 task;

    public TwidBrowserClient$21$2(TwidBrowserClient$21 task) {
        this.task = task;
    }

    @Override
    public final void run() {
        if (ClientSession.getInstance().browserPackage != null) {
            TwidBrowserClient.openBrowserPair(task.client, Uri.parse(task.url), Uri.parse(task.fallbackUrl), ClientSession.getInstance().browserPackage);
        } else {
            TwidBrowserClient.openBrowserPair(task.client, Uri.parse(task.url), Uri.parse(task.fallbackUrl), null);
        }
    }
}
