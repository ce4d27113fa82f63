/*
 * Stand-in for Google push registration (GCM/FCM instance ID): the real client needs Google Play
 * services and Google's servers. It hands out this installation's push ID for a sender: an
 * instance ID made once and kept in the app's preferences, joined with the sender ID.
 */
package com.miterio.cgpushsdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushIdClient {
    private int errorCode;

    /** @return the push ID for the sender, or null (see {@link #getErrorCode()}) */
    public String requestPushId(Context context, String senderId) {
        if (senderId == null || senderId.isEmpty()) {
            errorCode = CGErrorCodeDef.CG_ERROR_GET_PUSH_ID_IO_FAIL;
            return null;
        }
        SharedPreferences prefs = context.getSharedPreferences("push_instance", Context.MODE_PRIVATE);
        String instanceId = prefs.getString("instance_id", null);
        if (instanceId == null) {
            instanceId = UUID.randomUUID().toString();
            prefs.edit().putString("instance_id", instanceId).commit();
        }
        errorCode = CGErrorCodeDef.CG_SUCCESS;
        return senderId + ":" + instanceId;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
