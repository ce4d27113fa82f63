/*
 * Turns the permission requester's answer into a Boolean for the waiting callback. Null becomes
 * false, and true is kept only when DeviceUtils.checkPermission reports READ_PHONE_STATE as
 * granted.
 */
package com.welnotix.twid.client;

import android.Manifest;
import android.content.pm.PackageManager;
import android.webkit.ValueCallback;

import com.welnotix.taskqueue.ValueCallback2;
import com.welnotix.twid.util.DeviceUtils;

public final class TwidBrowserClient$30$1 implements ValueCallback {
    public final TwidBrowserClient$30 action;
    public final ValueCallback2 callback;

    public TwidBrowserClient$30$1(TwidBrowserClient$30 action, ValueCallback2 callback) {
        this.action = action;
        this.callback = callback;
    }

    @Override
    public final void onReceiveValue(Object o) {
        Boolean granted = (Boolean)o;
        // The cases are: null gives false, false gives false, true with the permission granted
        // gives true, and true without it gives false.
        if (granted == null || (granted && DeviceUtils.checkPermission(action.client.context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)) {
            granted = false;
        }
        callback.accept(granted);
    }
}
