/*
 * Click listener for a dialog: it clears the soft keyboard from the clicked view, then answers
 * TRUE for the positive button and null for any other button.
 */
package com.welnotix.twid.client;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.welnotix.taskqueue.ValueCallback2;
import com.welnotix.twid.util.DialogHelper;
import com.welnotix.twid.util.KeyboardUtils;

public final class TwidBrowserClient$32 extends DialogHelper.ViewClickListener {
    public final TwidBrowserClient client;
    public final Context context;
    public final ValueCallback2 callback;

    public TwidBrowserClient$32(TwidBrowserClient client, Context context, ValueCallback2 callback) {
        this.client = client;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public final void onItemSelected(int which, View view) {
        // Done before answering, so the keyboard does not stay open once the dialog result is
        // handled.
        KeyboardUtils.clearSoftInput(context, view);
        callback.accept(which == DialogInterface.BUTTON_POSITIVE ? Boolean.TRUE : null);
    }
}
