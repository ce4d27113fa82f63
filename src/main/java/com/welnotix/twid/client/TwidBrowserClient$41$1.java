/*
 * Async action that shows the verify-cert-password layout dialog and lets its callback answer the
 * waiting import task; the same method is reused when that callback retries.
 */
package com.welnotix.twid.client;

import com.welnotix.common.taskqueue.AsyncAction;
import com.welnotix.taskqueue.ValueCallback2;
import com.welnotix.twid.core.R;
import com.welnotix.twid.util.DialogHelper;

/** prompt for key verification password */
public final class TwidBrowserClient$41$1 implements AsyncAction {
    public final TwidBrowserClient$41 task;

    public TwidBrowserClient$41$1(TwidBrowserClient$41 task) {
        this.task = task;
    }

    public final void showVerifyPasswordDialog(ValueCallback2<String> callback) {
        TwidBrowserClient client = task.client;
        // Every shown dialog, including each retry, is added to client.dialogs.
        client.dialogs.add(DialogHelper.showLayoutDialog(client.context, client.context.getString(R.string.twid_title_dialog_pwd_verify_cert), R.layout.twid_dialog_custom_pwd_verify, new TwidBrowserClient$41$1$1(this, callback)));
    }

    @Override
    public final void execute(Object arg, ValueCallback2 callback) {
        showVerifyPasswordDialog(callback);
    }
}
