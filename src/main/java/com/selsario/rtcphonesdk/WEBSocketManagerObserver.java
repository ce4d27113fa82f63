package com.selsario.rtcphonesdk;

import org.json.JSONObject;

/**
 * Receives events from WEBSocketManager. Calls arrive on socket or connect threads, not on the
 * thread that opened the connection.
 */
public interface WEBSocketManagerObserver{

    //receive message from MS
    public void didReceiveMessage(WEBSocketManager manager, JSONObject aMsg);

    //websocket connection opened
    public void webSocketDidOpen(WEBSocketManager manager);

    //websocket connection failed to open
    public void webSocketDidFailed(WEBSocketManager manager, String aString);

    //receive error for websocket connection
    public void onError(WEBSocketManager manager, Exception aError);

    //receive close event for websocket connection
    public void onClose(WEBSocketManager manager, int aCode, String aString, boolean aBool);
}
