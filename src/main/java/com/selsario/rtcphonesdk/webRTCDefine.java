/*
 * Holds the SDK's version strings and the enums that label call kinds, call progress, audio
 * output, camera choice and peer-connection steps. WebRTCLoger copies the two version strings into
 * each report header. Every enum that carries an int value numbers its constants from zero in
 * declaration order. Their fromInteger lookups map a code back to its constant and return null for
 * any code outside the declared range.
 */
package com.selsario.rtcphonesdk;

/**
 * WebRTC Manager definition.
 */

public class webRTCDefine {
    /**
     * These are non-final statics, so any code can reassign them; the log report reads them only
     * at the moment it is built.
     */
    public static String WEBRTCMANAGER_RELEASE_DATE = "2021.11.12";
    public static String WEBRTCMANAGER_VERSION = "1.0.9";
    /**
     * Codes run from 0 to 6; fromInteger(7), or any negative code, returns null, so callers must
     * null-check the result.
     */
    public enum CallType {
        CallTypeVideo(0),
        CallTypeAudio(1),
        CallTypeConferenceVideo(2),
        CallTypeConferenceAudio(3),
        CallTypeBroadcastVideo(4),
        CallTypeBroadcastAudio(5),
        CallTypeLoop(6);

        public int value = 0;
        private CallType(int value) {

            this.value = value;
        }

        public static CallType fromInteger(int value) {
            switch(value) {
                case 0:
                    return CallTypeVideo;
                case 1:
                    return CallTypeAudio;
                case 2:
                    return CallTypeConferenceVideo;
                case 3:
                    return CallTypeConferenceAudio;
                case 4:
                    return CallTypeBroadcastVideo;
                case 5:
                    return CallTypeBroadcastAudio;
                case 6:
                    return CallTypeLoop;
            }
            return null;
        }

        public int getValue() {
            return this.value;
        }
    }

    /**
     * Codes run from 0 to 7 and there is no fromInteger, so mapping an int back to a constant is
     * left to the caller. values()[code] works for this because each code equals its ordinal.
     */
    public enum CallStatus {
        CallStatusInitSDK(0),
        CallStatusInitSDKFailed(1),
        CallStatusMakeP2PCall(2),
        CallStatusMakeConferenceCall(3),
        CallStatusMakeBroadCastCall(4),
        CallStatusVerifyCall(5),
        CallStatusAnswerCall(6),
        CallStatusEndCall(7);

        public int value = 0;
        private CallStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }
    /**
     * Carries no stored code; each constant is told apart only by its name and ordinal.
     */
    public enum audioOutType {
        audioOutTypeEarPhone,
        audioOutTypeSpeaker
    }

    /**
     * Thirteen steps, coded 0 to 12, passed with the handler observer's callbacks to tag which
     * operation a success, failure or stream event belongs to.
     */
    public enum peerConnectionState {
        Init(0),
        addLocalStream(1),
        addRemoteStream(2),
        addLocalVideoTrack(3),
        addRemoteTrack(4),
        addLocalTrack(5),
        createOffer(6),
        setLocalSDP(7),
        callerSetRemoteSDP(8),
        calleeSetRemoteSDP(9),
        createAnswer(10),
        setAnswer(11),
        setOffer(12);
        public int value = 0;

        private peerConnectionState(int value) {
            //对枚举赋值
            this.value = value;
        }

        public static peerConnectionState fromInteger(int value) {
            switch(value) {
                case 0:
                    return peerConnectionState.Init;
                case 1:
                    return peerConnectionState.addLocalStream;
                case 2:
                    return peerConnectionState.addRemoteStream;
                case 3:
                    return peerConnectionState.addLocalVideoTrack;
                case 4:
                    return peerConnectionState.addRemoteTrack;
                case 5:
                    return peerConnectionState.addLocalTrack;
                case 6:
                    return peerConnectionState.createOffer;
                case 7:
                    return peerConnectionState.setLocalSDP;
                case 8:
                    return peerConnectionState.callerSetRemoteSDP;
                case 9:
                    return peerConnectionState.calleeSetRemoteSDP;
                case 10:
                    return peerConnectionState.createAnswer;
                case 11:
                    return peerConnectionState.setAnswer;
                case 12:
                    return peerConnectionState.setOffer;
            }
            return null;
        }

        /**
         * Returns the step name for the stored code rather than the int itself, unlike
         * CallType.getValue. Each string matches the constant's name, so setOffer (code 12) gives
         * "setOffer". A value outside 0 to 12 gives null.
         */
        public String getValue() {
            switch (this.value) {
                case 0:
                    return "Init";
                case 1:
                    return "addLocalStream";
                case 2:
                    return "addRemoteStream";
                case 3:
                    return "addLocalVideoTrack";
                case 4:
                    return "addRemoteTrack";
                case 5:
                    return "addLocalTrack";
                case 6:
                    return "createOffer";
                case 7:
                    return "setLocalSDP";
                case 8:
                    return "callerSetRemoteSDP";
                case 9:
                    return "calleeSetRemoteSDP";
                case 10:
                    return "createAnswer";
                case 11:
                    return "setAnswer";
                case 12:
                    return "setOffer";
            }
            return null;
        }
    }

    /**
     * Like audioOutType, it is identified only by name and ordinal: cameraTypeFront is 0 and
     * cameraTypeRear is 1.
     */
    public enum cameraType {
        cameraTypeFront,
        cameraTypeRear
    }
}
