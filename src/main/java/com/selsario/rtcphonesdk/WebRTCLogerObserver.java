/*
 * Callback that receives a Boolean result together with the log string.
 */
package com.selsario.rtcphonesdk;

public interface WebRTCLogerObserver {
    void didSendLogFinish(Boolean result, String logString);
}
