/* Stand-in for the MobileFirst client API: receives actions that the page sends to native. */
package com.worklight.androidgap.api;

import org.json.JSONObject;

public interface WLActionReceiver {
    void onActionReceived(String action, JSONObject data);
}
