/*
 * Async action that shows the set-cert-password layout dialog and lets its callback answer the
 * waiting task. showSetPasswordDialog is called again from that callback on retry.
 */
package com.welnotix.twid.client;

import com.welnotix.common.taskqueue.AsyncAction;
import com.welnotix.taskqueue.ValueCallback2;
import com.welnotix.twid.core.R;
import com.welnotix.twid.util.DialogHelper;

/** prompt for the password of a new key */
public final class TwidBrowserClient$40$1 implements AsyncAction {
    public final TwidBrowserClient$40 task;

    public TwidBrowserClient$40$1(TwidBrowserClient$40 task) {
        this.task = task;
    }

    public final void showSetPasswordDialog(ValueCallback2<String> callback) {
        TwidBrowserClient client = task.client;
        // Each shown dialog is added to client.dialogs, so every retry adds a new entry to the
        // list.
        client.dialogs.add(DialogHelper.showLayoutDialog(client.context, client.context.getString(R.string.twid_title_dialog_pwd_set_cert), R.layout.twid_dialog_custom_pwd_set, new TwidBrowserClient$40$1$1(this, callback)));
    }

    @Override
    public final void execute(Object arg, ValueCallback2 callback) {
        showSetPasswordDialog(callback);
    }
}
