/*
 * Coordinates WebRTC calls for an Android client: one main peer-connection handler carries the
 * primary call, and a list of per-user entries can each hold their own handler for conference
 * streams. The PeerConnectionFactory and the main handler are built lazily by
 * initWebRTCConnectionWithUserID or setRemoteSDP(String, Boolean). Several public methods
 * (bindLocalView, updateICE, pauseAudio, pauseVideo, switchCameraTo) call the main handler
 * directly, so one of those two must run first. Handlers report back through the observer methods
 * here, and onCreateSuccess applies each created SDP as the local description before passing its
 * text to theCallback. Looking an entry up by user ID or channel adds a new entry when none
 * matches.
 */
package com.selsario.rtcphonesdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.java_websocket.client.WebSocketClient;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * Every handler this class creates gets the manager itself as its first constructor argument, so
 * handler callbacks arrive here together with the handler that raised them.
 */
public class WEBRTCManager implements webRTCPeerConnectionHandlerObserver {

    public static final int HD_VIDEO_WIDTH = 1280;
    public static final int HD_VIDEO_HEIGHT = 720;


    public static final int BPS_IN_KBPS = 1000;
    public static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 100;
    public static final String TAG = "WEBRTCManager";
    public static final String VIDEO_TRACK_ID = "ARDAMSv0";
    public static final String AUDIO_TRACK_ID = "ARDAMSa0";
    public static final String VIDEO_TRACK_TYPE = "video";
    public static final String VIDEO_CODEC_VP8 = "VP8";
    public static final String VIDEO_CODEC_VP9 = "VP9";
    public static final String VIDEO_CODEC_H264 = "H264";
    public static final String VIDEO_CODEC_H264_BASELINE = "H264 Baseline";
    public static final String VIDEO_CODEC_H264_HIGH = "H264 High";
    public static final String AUDIO_CODEC_OPUS = "opus";
    public static final String AUDIO_CODEC_PARAM_BITRATE = "maxaveragebitrate";
    public static final String DISABLE_WEBRTC_AGC_FIELDTRIAL = "WebRTC-Audio-MinimizeResamplingOnMobile/Enabled/";

    public static final String VIDEO_CODEC_PARAM_START_BITRATE = "x-google-start-bitrate";
    /**
     * Being static, this one worker thread is shared by every instance, and tasks given to it run
     * one at a time in the order they were submitted.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    public static final String VIDEO_VP8_INTEL_HW_ENCODER_FIELDTRIAL = "WebRTC-IntelVP8/Enabled/";
    public static final String VIDEO_H264_HIGH_PROFILE_FIELDTRIAL = "WebRTC-H264HighProfile/Enabled/";
    public static final String VIDEO_FLEXFEC_FIELDTRIAL = "WebRTC-FlexFEC-03-Advertised/Enabled/WebRTC-FlexFEC-03/Enabled/";
    public static final String VIDEO_FRAME_EMIT_FIELDTRIAL = "VideoFrameEmit/Enabled/";
    public static final String EXTRA_CAPTURETOTEXTURE_ENABLED = "org.appspot.apprtc.CAPTURETOTEXTURE";
    public static final String EXTRA_CAMERA2 = "org.appspot.apprtc.CAMERA2";
    public static final String EXTRA_VIDEO_FILE_AS_CAMERA = "org.appspot.apprtc.VIDEO_FILE_AS_CAMERA";
    public static final String AUDIO_ECHO_CANCELLATION_CONSTRAINT = "googEchoCancellation";
    public static final String AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT = "googAutoGainControl";
    public static final String AUDIO_HIGH_PASS_FILTER_CONSTRAINT = "googHighpassFilter";
    public static final String AUDIO_NOISE_SUPPRESSION_CONSTRAINT = "googNoiseSuppression";
    public static final String AUDIO_LEVEL_CONTROL_CONSTRAINT = "levelControl";
    public static final String DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT = "DtlsSrtpKeyAgreement";
    public static final String AUDIO_CODEC_ISAC = "ISAC";
    /**
     * Holds the last value given to switchCameraTo, and stays null until that is first called.
     */
    public webRTCDefine.cameraType currentCameraSide;
    /**
     * Nothing in this class assigns this map, and removeRemoteViewWithID does nothing while it is
     * null.
     */
    public Map<String, SurfaceViewRenderer> remoteVideoViews;
    public WEBRTCManagerObserver theCallback = null;
    public Context theContext = null;
    public EglBase rootEglBase;
    public MediaConstraints audioConstraints;
    public MediaConstraints sdpMediaConstraints;
    public WebSocketClient mWebSocketClient;
    public PeerConnectionFactory peerConnectionFactory;
    public SurfaceViewRenderer theLocalView;
    public SurfaceViewRenderer theRemoteView;
    /**
     * Not assigned anywhere in this class, so when updateRemoteView or addRemoteView fall back to
     * the main handler they copy whatever value was set here from outside.
     */
    public PeerConnection theMainPeerConnection;
    /**
     * Created on first use by initWebRTCConnectionWithUserID or setRemoteSDP(String, Boolean),
     * then reused for the manager's lifetime, including after releaseCurrentCall.
     */
    public webRTCPeerConnectionHandler theMainPeerConnectionHandler;
    /**
     * Each new conference handler in addConferenceVideoWithSDP is given this call type; it is not
     * set anywhere in this class.
     */
    public webRTCDefine.CallType currentCallType;
    /**
     * 连接信息
     */
    public List<ConnectionInfo> remotePeerConnections;
    public VideoTrack remoteVideoTrack = null;
    public VideoTrack localVideoTrack = null;
    public PeerConnection remoteConnection = null;
    public SessionDescription localSdp = null;
    public VideoSource videoSource;
    public VideoCapturer videoCapturerAndroid;
    public AudioSource audioSource;
    public AudioTrack localAudioTrack;
    public String selfChannelID = null;
    public String selfUserID = null;
    public MediaConstraints videoConstraints;
    public MediaStream mediaStream;
    public String currentRoomKey;
    /**
     * Copied into each handler when the handler is created, so replacing this field later does not
     * reach handlers that already exist. setRemoteSDP(String, Boolean) logs through it directly,
     * so it must be set before that call.
     */
    public WebRTCLoger theLogger;
    public String strREF;
    public String strDialogID;

    /**
     * Only the callback, context, EGL base and an empty entry list are stored; the factory and all
     * handlers are created later, on first use.
     */
    public WEBRTCManager(WEBRTCManagerObserver callback, Context ctx, EglBase eglbase) {
        super();
        theCallback = callback;
        theContext = ctx;
        rootEglBase = eglbase;
        remotePeerConnections = new ArrayList<>();
    }

    /**
     * Per-peer record kept in remotePeerConnections. It is an inner class with a private
     * constructor, so entries are only made by the manager's lookup methods, which set just userID
     * or channel.
     */
    public class ConnectionInfo {
        public PeerConnection peerConnection;
        public VideoTrack localVideoTrack;
        public AudioTrack localAudioTrack;
        public VideoTrack remoteVideoTrack;
        public AudioTrack remoteAudioTrack;
        public MediaStream remoteStream;
        public MediaStream localStream;
        public SurfaceViewRenderer theLocalView;
        public SurfaceViewRenderer theRemoteView;
        /**
         * webRTCPeerConnectionHandler可能不存在
         */
        public webRTCPeerConnectionHandler peerConnectionHandler;
        public String userID;
        public String channel;

        private ConnectionInfo() {
        }
    }

    private void removeRemoteVideoWithPeerID(String peerID) {
    }


    /**
     * Returns the first entry whose channel matches, ignoring case, so "Room1" finds an entry
     * stored as "room1". On a miss it appends a new entry with only the channel set, so the result
     * is never null.
     */
    private ConnectionInfo getConnectionInfoByChannel(String channel) {
        ConnectionInfo connectionInfo = null;
        for (ConnectionInfo info : remotePeerConnections) {
            if (info.channel.equalsIgnoreCase(channel)) {
                connectionInfo = info;

                break;
            }
        }

        if (connectionInfo == null) {
            connectionInfo = new ConnectionInfo();
            connectionInfo.channel = channel;
            remotePeerConnections.add(connectionInfo);
        }

        return connectionInfo;
    }

    /**
     * Compares each entry's peerConnection with equals and returns the first match, or null when
     * no entry holds this connection.
     */
    private ConnectionInfo getConnectionInfoByPeerConnection(PeerConnection peerConnection) {
        for (ConnectionInfo info : remotePeerConnections) {
            if (info.peerConnection.equals(peerConnection)) {
                return info;
            }
        }
        return null;
    }

    /**
     * Initializes the WebRTC library with the app context, then builds the shared factory with
     * hardware-capable codecs tied to rootEglBase, so rootEglBase must be non-null. In this
     * library's DefaultVideoEncoderFactory the two true flags turn on the Intel VP8 encoder and
     * H.264 High Profile.
     */
    private void initPeerconnectionFactory() {
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(theContext).createInitializationOptions());
        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        DefaultVideoEncoderFactory encoderFactory = new DefaultVideoEncoderFactory(rootEglBase.getEglBaseContext(), true, true);
        DefaultVideoDecoderFactory decoderFactory = new DefaultVideoDecoderFactory(rootEglBase.getEglBaseContext());

        peerConnectionFactory = PeerConnectionFactory.builder()
                .setOptions(options)
                .setVideoEncoderFactory(encoderFactory)
                .setVideoDecoderFactory(decoderFactory)
                .createPeerConnectionFactory();

    }

    private void releaseConnectionByPeerUID(String peerUID) {
        ConnectionInfo info = getConnectionInfoByUID(peerUID);
        if (info != null) {
            if (!info.equals(theMainPeerConnection)) {
                // Detaches the entry's remote track from its view so the view stops receiving
                // frames before the reference is dropped.
                if (info.remoteVideoTrack != null && info.theRemoteView != null) {
                    info.remoteVideoTrack.removeSink(info.theRemoteView);
                }
            } else {
                if (info.remoteStream != null) {
                    info.peerConnection.removeStream(info.remoteStream);
                }
                info.peerConnection.close();
                info.remoteVideoTrack = null;
            }
            info.theRemoteView = null;
            // The entry leaves the list, so the next lookup for this user ID creates a new, empty
            // entry.
            remotePeerConnections.remove(info);
        }
    }


    /**
     * Lookup doubles as registration: it never returns null, and an unknown ID is appended as a
     * new entry with only userID set. Matching ignores case, so "Alice" and "alice" share one
     * entry.
     */
    private ConnectionInfo getConnectionInfoByUID(String UID) {
        ConnectionInfo connectionInfo = null;
        if (remotePeerConnections.size() > 0) {

            for (ConnectionInfo info :
                    remotePeerConnections) {
                if (info.userID.equalsIgnoreCase(UID)) {
                    connectionInfo = info;
                    break;
                }
            }
        }


        if (connectionInfo == null) {
            connectionInfo = new ConnectionInfo();
            connectionInfo.userID = UID;
            remotePeerConnections.add(connectionInfo);
        }

        return connectionInfo;
    }

    /**
     * Returns null when no entry holds this handler. Entries without a handler never match.
     */
    private ConnectionInfo getConnectoinInfoByHandler(webRTCPeerConnectionHandler handler) {
        ConnectionInfo connectionInfo = null;
        for (ConnectionInfo info : remotePeerConnections) {
            if (handler.equals(info.peerConnectionHandler)) {
                connectionInfo = info;
                break;
            }
        }
        return connectionInfo;
    }

    /**
     * Creates the factory and the main handler on first use. rootEglBase is handed to the handler
     * again on every call before the handler starts the connection for this user.
     */
    public void initWebRTCConnectionWithUserID(String userID, Boolean isCallee, webRTCDefine.CallType callType) {
        if (peerConnectionFactory == null) {
            initPeerconnectionFactory();
        }

        if (theMainPeerConnectionHandler == null) {
            theMainPeerConnectionHandler = new webRTCPeerConnectionHandler(this, theContext, peerConnectionFactory);
            // The logger is attached right after creation so the handler has it before any of its
            // own calls.
            theMainPeerConnectionHandler.theLogger = theLogger;
        }

        theMainPeerConnectionHandler.setRootEglBase(rootEglBase);
        theMainPeerConnectionHandler.initWebRTCConnectionWithUserID(userID, isCallee, callType, true);


    }

    /**
     * Each call replaces this user's handler with a fresh one, releasing the previous one unless it
     * is the main handler, and overwrites the channel.
     * peerConnection is read only after addConferenceVideoWithSDP, so it picks up the connection
     * the handler holds after that call.
     */
    public void addConferenceVideoWithSDP(String remoteSDP, String userID, String channel) {

        ConnectionInfo info = getConnectionInfoByUID(userID);
        if (info != null) {
            if (info.peerConnectionHandler != null && info.peerConnectionHandler != theMainPeerConnectionHandler) {
                info.peerConnectionHandler.releaseCurrentCall();
            }
            // The new handler shares the one factory with the main handler; if no factory exists
            // yet, null is passed.
            info.peerConnectionHandler = new webRTCPeerConnectionHandler(this, theContext, peerConnectionFactory);
            info.channel = channel;
            // The logger is set first, because the answer is created on another thread.
            info.peerConnectionHandler.theLogger = theLogger;
            info.peerConnectionHandler.addConferenceVideoWithSDP(remoteSDP, true, currentCallType, userID);
            info.peerConnection = info.peerConnectionHandler.thePeerconnection;
        }
    }

    /**
     * Goes straight to the main handler, so it needs initWebRTCConnectionWithUserID or
     * setRemoteSDP(String, Boolean) to have run first.
     */
    public void bindLocalView(SurfaceViewRenderer theLocalView) {
        theMainPeerConnectionHandler.bindLocalView(theLocalView);
    }

    /*
     * 一个新的大屏幕视频，需要对上一个视频进行关闭
     *
     * */
    public void updateRemoteView(SurfaceViewRenderer theRemoteView, String userID) {
        // This lookup registers the user if unknown, giving an entry with no handler, which then
        // falls back to the main handler below.
        ConnectionInfo info = getConnectionInfoByUID(userID);
        if (info.peerConnectionHandler == null) {
            info.peerConnection = theMainPeerConnection;
            info.peerConnectionHandler = theMainPeerConnectionHandler;
        }

        // The previous view is blanked before it is replaced, so it does not keep showing the last
        // frame of the old stream.
        if (info.theRemoteView != null) {
            info.theRemoteView.clearImage();
        }

        // The handler is given null before the new view, so it sees its old binding end before the
        // new view is attached.
        info.peerConnectionHandler.bindRemoteView(null);
        info.theRemoteView = theRemoteView;

        info.peerConnectionHandler.bindRemoteView(theRemoteView);
    }

    public void addRemoteView(SurfaceViewRenderer theRemoteView, String UID) {
        // Falls back to the main handler like updateRemoteView, but does not clear or unbind a
        // previously bound view. The lookup has already registered the entry.
        ConnectionInfo info = getConnectionInfoByUID(UID);
        if (info.peerConnectionHandler == null) {
            info.peerConnectionHandler = theMainPeerConnectionHandler;
            info.peerConnection = theMainPeerConnection;
        }

        info.theRemoteView = theRemoteView;
        info.peerConnectionHandler.bindRemoteView(theRemoteView);
    }

    /*
     * 收到远端SDP时，必要时先创建PeerConnectionFactory和主handler
     * */
    public void setRemoteSDP(String strRemoteSDP, Boolean isCallee) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("action", "setRemoteSDP start");
            theLogger.addLogWithFrom("SDKInternal", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (peerConnectionFactory == null) {
            initPeerconnectionFactory();
        }

        if (theMainPeerConnectionHandler == null) {
            theMainPeerConnectionHandler = new webRTCPeerConnectionHandler(this, theContext, peerConnectionFactory);
            theMainPeerConnectionHandler.theLogger = theLogger;
        }

        theMainPeerConnectionHandler.setRootEglBase(rootEglBase);
        theMainPeerConnectionHandler.setRemoteDescription(strRemoteSDP, isCallee);
    }

    /**
     * Candidates given without a user ID always go to the main handler, which must already exist.
     */
    public void updateICE(String id, Integer label, String candidate) {
        IceCandidate iceCandidate = new IceCandidate(id, label, candidate);
        theMainPeerConnectionHandler.addIceCandidate(iceCandidate);
    }

    /*
     * 给指定用户的子连接添加ICE候选，handler不存在时忽略
     * */
    public void updateICE(String id, Integer label, String candidate, String userID) {
        // An unknown user ID is registered here with no handler, so the candidate is dropped
        // without error.
        ConnectionInfo info = getConnectionInfoByUID(userID);
        if (info != null && info.peerConnectionHandler != null) {
            IceCandidate iceCandidate = new IceCandidate(id, label, candidate);
            info.peerConnectionHandler.addIceCandidate(iceCandidate);
        }
    }

    public void setRemoteSDP(String remoteSDP, String userID) {
        if (peerConnectionFactory == null) {
            initPeerconnectionFactory();
        }


    }

    /**
     * Always returns true. The main handler must exist.
     */
    public Boolean pauseAudio(Boolean isPause) {
        theMainPeerConnectionHandler.pauseAudio(isPause);
        return true;
    }

    public Boolean pauseVideo(Boolean isPause) {
        theMainPeerConnectionHandler.pauseVideo(isPause);
        return true;
    }


    /**
     * Fires for the main handler and for every conference handler alike. Only calleeSetRemoteSDP
     * reaches the app, as the event {"event":"offer","source":"peer","medium":"video"} sent to
     * didSetRemoteSDPSuccess; every other state does nothing.
     */
    @Override
    public void onSetSuccess(webRTCPeerConnectionHandler peerHandler, webRTCDefine.peerConnectionState state) {

        if (state == webRTCDefine.peerConnectionState.calleeSetRemoteSDP) {
            JSONObject jsonObject = new JSONObject();
            getConnectoinInfoByHandler(peerHandler);

            try {
                jsonObject.put("event", "offer");
                jsonObject.put("source", "peer");
                jsonObject.put("medium", "video");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            theCallback.didSetRemoteSDPSuccess(jsonObject);

        } else if (state == webRTCDefine.peerConnectionState.setLocalSDP) {
            // 这里主要为setlocaldescription做设计，现在用不到
        }
    }

    /*
     * 获取本地SDP的响应消息
     * */
    @Override
    public void onCreateSuccess(SessionDescription description, webRTCPeerConnectionHandler peerHandler, webRTCDefine.peerConnectionState state) {
        // For the main handler, the created SDP is always set as local description, but its text
        // is only forwarded for createAnswer and createOffer. For any other handler, the entry
        // holding it is found, its handler (the same one, matched by equals) applies the SDP, and
        // the text goes out with that entry's userID through didCreateAnswerSDP.
        if (peerHandler.equals(theMainPeerConnectionHandler)) {
            theMainPeerConnectionHandler.setLocalDescription(description);

            if (state == webRTCDefine.peerConnectionState.createAnswer) {
                theCallback.didReceiveLocalSDP(description.description);
            } else if (state == webRTCDefine.peerConnectionState.createOffer) {
                theCallback.didReceiveLocalSDP(description.description);
            }
        } else {
            // 如果是子PeerConnectionHandler的转发
            ConnectionInfo info = getConnectoinInfoByHandler(peerHandler);
            info.peerConnectionHandler.setLocalDescription(description);
            theCallback.didCreateAnswerSDP(description.description, info.userID);
        }

    }

    @Override
    public void onCreateFailure(String error, webRTCPeerConnectionHandler peerHandler, webRTCDefine.peerConnectionState state) {

    }

    @Override
    public void onSDPCreateSuccess(SessionDescription description, webRTCPeerConnectionHandler peerHandler) {
        /**
         *   对外面的SDP不做处理
         * */

    }

    @Override
    public void onSetFailure(String error, webRTCPeerConnectionHandler peerHandler, webRTCDefine.peerConnectionState state) {

    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState, webRTCPeerConnectionHandler peerHandler) {

    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState, webRTCPeerConnectionHandler peerHandler) {

    }

    @Override
    public void onIceConnectionReceivingChange(boolean receiving, webRTCPeerConnectionHandler peerHandler) {

    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState, webRTCPeerConnectionHandler peerHandler) {

    }

    @Override
    public void onIceCandidate(IceCandidate iceCandidate, webRTCPeerConnectionHandler peerHandler) {

    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] iceCandidates, webRTCPeerConnectionHandler peerHandler) {

    }

    @Override
    public void onAddStream(MediaStream mediaStream, webRTCPeerConnectionHandler peerHandler, webRTCDefine.peerConnectionState state) {

    }

    @Override
    public void onRemoveStream(MediaStream mediaStream, webRTCPeerConnectionHandler peerHandler, webRTCDefine.peerConnectionState state) {

    }

    @Override
    public void onDataChannel(DataChannel dataChannel, webRTCPeerConnectionHandler peerHandler) {

    }

    @Override
    public void onRenegotiationNeeded(webRTCPeerConnectionHandler peerHandler) {

    }

    @Override
    public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams, webRTCPeerConnectionHandler peerHandler, webRTCDefine.peerConnectionState state) {

    }

    /**
     * The side is recorded before delegating, so currentCameraSide changes even though switching
     * happens in the main handler, which must exist.
     */
    public void switchCameraTo(webRTCDefine.cameraType cameraType) {
        currentCameraSide = cameraType;
        theMainPeerConnectionHandler.switchCameraTo(cameraType);
    }

    public void releaseCurrentCall() {
        // The main handler is released first, then each entry's handler. Entries that fell back to
        // the main handler release it a second time. Entries without a handler are skipped.
        if (theMainPeerConnectionHandler != null) {
            theMainPeerConnectionHandler.releaseCurrentCall();
        }
        if (remotePeerConnections != null && remotePeerConnections.size() > 0) {
            for (ConnectionInfo info :
                    remotePeerConnections) {
                if (info.peerConnectionHandler != null) {
                    info.peerConnectionHandler.releaseCurrentCall();
                }
            }
            // After clearing, later lookups create fresh entries. The main handler field is kept,
            // so a later init or setRemoteSDP reuses that handler instead of building a new one.
            remotePeerConnections.clear();
        }
    }

    public void releaseConnenctionByPeerUID(String userID) {
        ConnectionInfo info = getConnectionInfoByUID(userID);
        // Entries whose handler is the main handler are left in the list along with the main call,
        // so releasing a fallen-back user does not end the primary call.
        if (info != null && info.peerConnectionHandler != theMainPeerConnectionHandler) {
            // An entry that fell back to the main handler keeps it and the main call. An entry
            // created just now by the lookup has no handler, and is only taken out again.
            if (info.peerConnectionHandler != null) {
                info.peerConnectionHandler.releaseCurrentCall();
            }
            remotePeerConnections.remove(info);
        }

    }

    /**
     * Unlike the pause methods, this does nothing when the main handler has not been created yet.
     */
    public void setAudioOutput(webRTCDefine.audioOutType audioOutType) {
        if (theMainPeerConnectionHandler != null) {
            theMainPeerConnectionHandler.setAudioOutput(audioOutType);
        }
    }

    /**
     * Only the map entry for this ID is removed; views, tracks and connections are left as they
     * are.
     */
    public void removeRemoteViewWithID(String deleteID) {
        if (remoteVideoViews != null) {
            remoteVideoViews.remove(deleteID);
        }
    }
}
