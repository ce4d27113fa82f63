/*
 * Builds a table indexed by CallType ordinal: CallTypeVideo, CallTypeConferenceVideo and
 * CallTypeBroadcastVideo map to 1, 2 and 3, and all other constants stay 0. Each entry is guarded,
 * so a constant missing at run time is skipped.
 */
package com.selsario.rtcphonesdk;

public class webRTCPeerConnectionHandler$6 {
    public static final int[] $SwitchMap$com$selsario$rtcphonesdk$webRTCDefine$CallType = new int[webRTCDefine.CallType.values().length];

    static {
        try {
            $SwitchMap$com$selsario$rtcphonesdk$webRTCDefine$CallType[webRTCDefine.CallType.CallTypeVideo.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selsario$rtcphonesdk$webRTCDefine$CallType[webRTCDefine.CallType.CallTypeConferenceVideo.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$selsario$rtcphonesdk$webRTCDefine$CallType[webRTCDefine.CallType.CallTypeBroadcastVideo.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
    }
}
