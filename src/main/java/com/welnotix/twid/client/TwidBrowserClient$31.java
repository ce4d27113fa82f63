/*
 * Dialog callback for a cert import. On retry it either hands the stored error to callback or
 * calls importCert again with the same context, details and callback, so the prompt can repeat. On
 * cancel it answers null.
 */
package com.welnotix.twid.client;

import android.content.Context;

import com.welnotix.taskqueue.ValueCallback2;
import com.welnotix.twid.model.cert.CertDetails;

/** dialog callback that reports the error or continues importing the cert details */
public final class TwidBrowserClient$31 extends TwidBrowserClient.ErrorAwareCallback {
    public final TwidBrowserClient client;
    public final ValueCallback2 callback;
    public final Context context;
    public final CertDetails details;

    public TwidBrowserClient$31(TwidBrowserClient client, ValueCallback2 callback, Context context, CertDetails details) {
        // client.super() makes this callback an inner instance of that client, as
        // ErrorAwareCallback requires.
        client.super();
        this.client = client;
        this.callback = callback;
        this.context = context;
        this.details = details;
    }

    @Override
    public final void onRetry() {
        if (error != null) {
            callback.accept(error);
            return;
        }

        client.importCert(context, details, callback);
    }

    @Override
    public final void onCancel() {
        callback.accept(null);
    }
}
