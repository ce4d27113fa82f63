/*
 * Callbacks through which the manager passes local SDP text and remote-SDP events to the app.
 */
package com.selsario.rtcphonesdk;

import org.json.JSONObject;

public interface WEBRTCManagerObserver {

    public void didReceiveLocalSDP(String sdpStr);
    public void didCreateAnswerSDP(String sdpStr, String userID);
    public void didSetRemoteSDPSuccess(JSONObject sdkEvent);
}
