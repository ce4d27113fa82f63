package com.selsario.rtcphonesdk;

import org.json.JSONObject;

/**
 * Receives call manager events, each delivered as a JSON object.
 */
public interface webRTCCallManagerObserver {
    /**
     * Callback
     * @param jsonParam callback data
     */
    void webRTCCallManagerCallback(JSONObject jsonParam);
}
