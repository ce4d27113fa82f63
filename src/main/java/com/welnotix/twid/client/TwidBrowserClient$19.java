/*
 * Listener for the browser chooser dialog: a chosen package opens the stored uri in that browser,
 * while dismissing the dialog only logs and opens nothing.
 */
package com.welnotix.twid.client;

import android.net.Uri;

import com.welnotix.twid.ui.PackageChooserDialog;

public final class TwidBrowserClient$19 implements PackageChooserDialog.PackageChooserListener {
    public final TwidBrowserClient client;
    public final Uri uri;

    public TwidBrowserClient$19(TwidBrowserClient client, Uri uri) {
        this.client = client;
        this.uri = uri;
    }

    @Override
    public final void onPackageSelected(String packageName) {
        TwidBrowserClient.logger().info("DeployDelegate: browser selected: {}", packageName);
        // false matches the openInBackground value that the plain open-browser launch passes.
        TwidBrowserClient.openBrowser(client, uri, packageName, false);
    }

    @Override
    public final void onDismissed() {
        TwidBrowserClient.logger().info("DeployDelegate: cancel select browser");
    }
}
