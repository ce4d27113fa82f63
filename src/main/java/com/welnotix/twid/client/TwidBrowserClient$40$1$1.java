/*
 * Dialog callback for the new-key password prompt. Cancel answers null. Retry either hands the
 * stored error to the callback or shows the set-password dialog again with the same callback.
 */
package com.welnotix.twid.client;

import com.welnotix.taskqueue.ValueCallback2;

public final class TwidBrowserClient$40$1$1 extends TwidBrowserClient.ErrorAwareCallback {
    public final TwidBrowserClient$40$1 action;
    public final ValueCallback2 callback;

    public TwidBrowserClient$40$1$1(TwidBrowserClient$40$1 action, ValueCallback2 callback) {
        // The (byte) 0 argument selects the ErrorAwareCallback constructor taking a byte, unlike
        // the no-argument form used elsewhere.
        action.task.client.super((byte) 0);
        this.action = action;
        this.callback = callback;
    }

    @Override
    public final void onCancel() {
        callback.accept(null);
    }

    @Override
    public final void onRetry() {
        if (this.error != null) {
            callback.accept(this.error);
            return;
        }

        action.showSetPasswordDialog(callback);
    }
}
