/*
 * Drives a WebRTC peer connection for a call: it builds the connection with no ICE servers,
 * captures camera and microphone into a local stream, and produces or applies SDP offers and
 * answers. The handler is its own SdpObserver and PeerConnection.Observer, so SDP results and
 * connection events return through its overrides, which log through theLogger and forward to
 * theCallback with this handler and, for SDP, stream and track events, currentState. currentState
 * is written just before each asynchronous step so the listener can tell which step a callback
 * belongs to. A callee applies the remote offer with setRemoteDescription before
 * initWebRTCConnectionWithUserID creates the answer; a caller calls initWebRTCConnectionWithUserID
 * to create the offer and later applies the answer with setRemoteDescription. Views are attached
 * as track sinks through bindLocalView and bindRemoteView, and releaseCurrentCall tears the call
 * down.
 */
package com.selsario.rtcphonesdk;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.selsario.rtcphonesdk.webRTCDefine.CallType;
import com.selsario.rtcphonesdk.webRTCDefine.audioOutType;
import com.selsario.rtcphonesdk.webRTCDefine.cameraType;
import com.selsario.rtcphonesdk.webRTCDefine.peerConnectionState;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class webRTCPeerConnectionHandler implements SdpObserver, PeerConnection.Observer{
    public static final String TAG = "PeerConnectionHandler";
    public Context theCallerContext = null;
    /**
     * Static, so one worker thread serves every handler instance: createOffer, createAnswer and
     * switchCamera tasks from all handlers run one at a time in the order submitted.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    public webRTCPeerConnectionHandlerObserver theCallback = null;
    public PeerConnection thePeerconnection = null;
    /**
     * Only when true does initWebRTCConnectionWithUserID build the connection, the local media and
     * the offer or answer; otherwise it just records its arguments.
     */
    public Boolean isMainConnection = false;
    public Boolean isCallee = false;
    public String userID = "";
    /**
     * Its ordinal decides whether local video is set up; for example an ordinal of 2 turns on
     * camera capture and OfferToReceiveVideo, while 1 or 3 gives an audio-only stream.
     */
    public CallType currentCalltype = CallType.CallTypeLoop;
    public cameraType currentCameraSide =  cameraType.cameraTypeFront;
    public EglBase rootEglBase;
    public WebRTCLoger theLogger;

    /**
     * Written on the calling thread right before each asynchronous SDP step and read by the
     * observer callbacks, which hand it to theCallback; with one step in flight at a time, the
     * value a callback reports names that step.
     */
    public peerConnectionState currentState =  peerConnectionState.Init;

    /**
     * Fixed IDs for the local tracks built in createLocalMediaStream and switchCameraTo; a rebuilt
     * video track reuses VIDEO_TRACK_ID.
     */
    public static final String AUDIO_TRACK_ID = "ARDAMSa0";
    public static final String VIDEO_TRACK_ID = "ARDAMSv0";
    /**
     * Key of the mandatory constraint, set to true, that createLocalMediaStream passes when it
     * creates the audio source.
     */
    public static final String AUDIO_LEVEL_CONTROL_CONSTRAINT = "levelControl";
    public static final String EXTRA_VIDEO_FILE_AS_CAMERA = "org.appspot.apprtc.VIDEO_FILE_AS_CAMERA";
    /**
     * Intent extra keys read from the caller's Activity: EXTRA_CAPTURETOTEXTURE_ENABLED by
     * captureToTexture with default false, and EXTRA_CAMERA2 by useCamera2 with default true.
     */
    public static final String EXTRA_CAPTURETOTEXTURE_ENABLED = "org.appspot.apprtc.CAPTURETOTEXTURE";
    public static final String EXTRA_CAMERA2 = "org.appspot.apprtc.CAMERA2";

    public SessionDescription localSdp;
    public SurfaceViewRenderer localVideoView;
    public SurfaceViewRenderer remoteVideoView;
    /**
     * Local stream built by initWebRTCConnectionWithUserID; pauseAudio, pauseVideo and
     * setAudioOutput do nothing while it is null, and releaseCurrentCall clears it when a
     * connection exists.
     */
    public MediaStream mediaStream = null;
    public MediaConstraints sdpMediaConstraints;
    /**
     * Camera capturer; stays null for audio-only calls or when no camera matches, and
     * createLocalMediaStream only builds a new one while this is null.
     */
    public VideoCapturer videoCapturerAndroid;
    public MediaConstraints audioConstraints;
    public MediaConstraints videoConstraints;
    public VideoTrack localVideoTrack, remoteVideoTrack;
    public AudioTrack localAudioTrack;
    public VideoSource videoSource;
    public AudioSource audioSource;
    /**
     * Supplied by the constructor; releaseCurrentCall disposes the connection, sources and helper
     * built from it but not the factory itself.
     */
    public PeerConnectionFactory peerConnectionFactory;

    /**
     * Created on the first video setup and kept across camera switches so each new capturer reuses
     * the same capture thread; disposed in releaseCurrentCall.
     */
    public SurfaceTextureHelper surfaceTextureHelper = null;
    public boolean isSwitchCamera = false;
    /**
     * Fetched lazily from theCallerContext by controlSpeakerOut and then kept.
     */
    public AudioManager _audioManager;

    /**
     * Only stores its arguments; the peer connection is created later by
     * initWebRTCConnectionWithUserID, addConferenceVideoWithSDP or setRemoteDescription, whichever
     * runs first. theLogger, and for video calls rootEglBase, must be set separately before the
     * first call that uses them.
     */
    public webRTCPeerConnectionHandler(webRTCPeerConnectionHandlerObserver callback,  Context theCallerContext, PeerConnectionFactory theFactory){
        this.theCallback = callback;
        this.theCallerContext = theCallerContext;
        this.peerConnectionFactory = theFactory;
        this.isSwitchCamera = false;
    }

    /**
     * Records the call parameters and, for the main connection, creates or reuses the peer
     * connection, builds the local stream, adds it, and queues offer or answer creation on the
     * executor; the result arrives later at onCreateSuccess. For a video call rootEglBase must
     * already be set, because createLocalMediaStream builds the SurfaceTextureHelper from it, and
     * theLogger must be non-null because both branches log through it.
     */
    public void initWebRTCConnectionWithUserID(String userID, Boolean isCallee, CallType calltype, Boolean isMainConn ){
        this.isMainConnection = isMainConn;
        this.isCallee = isCallee;
        this.userID = userID;
        this.currentCalltype = calltype;
        if(this.isMainConnection){
            // No STUN or TURN servers are configured, so ICE gathers only the device's own host
            // candidates.
            List<PeerConnection.IceServer> iceServers =  new ArrayList<PeerConnection.IceServer>();
            PeerConnection.RTCConfiguration rtcConfig =
                    new PeerConnection.RTCConfiguration(iceServers);
            rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED;
            rtcConfig.iceTransportsType = PeerConnection.IceTransportsType.ALL;
            rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.BALANCED;
            rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.NEGOTIATE;
            // Gathering continues after the first round, so onIceCandidate can keep firing as
            // networks change during the call.
            rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
            rtcConfig.enableDtlsSrtp = true;
            rtcConfig.keyType = PeerConnection.KeyType.ECDSA;
            // Reused when setRemoteDescription already created the connection, so the remote offer
            // applied there stays in place for the answer made below.
            if(thePeerconnection ==null){
                thePeerconnection = this.peerConnectionFactory.createPeerConnection(rtcConfig, this);
            }
            MediaConstraints mediaConstraints;
            Boolean isVideoCall = false;
            // call types with ordinal 0, 2 and 4 carry video
            int callTypeIndex = this.currentCalltype.ordinal();
            if (callTypeIndex == 0 || callTypeIndex == 2 || callTypeIndex == 4){
                isVideoCall = true;
            }
            // For a video call this also opens the camera and starts capture before any SDP
            // exists.
            mediaStream = createLocalMediaStream();
            // If no stream comes back, neither an offer nor an answer is created and the method
            // ends without a callback.
            if(mediaStream !=null){
                addStream(mediaStream);
                // A true isCallee leads to createAnswer. The remote offer must already be applied
                // through setRemoteDescription, or answer creation fails and arrives at
                // onCreateFailure.
                if (isCallee){
                    // An audio call may have no local view bound.
                    if (localVideoView != null) {
                        localVideoView.setMirror(true);
                    }
                    mediaConstraints = new MediaConstraints();
                    this.sdpMediaConstraints = mediaConstraints;
                    mediaConstraints.mandatory.add(
                            new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
                    if(isVideoCall){
                        mediaConstraints.mandatory.add(
                                new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));

                        // These size and frame-rate pairs go only into the SDP constraints passed
                        // to createAnswer; the camera itself is started at 1024 by 720 at 30 fps
                        // in createLocalMediaStream.
                        mediaConstraints.mandatory.add(
                                new MediaConstraints.KeyValuePair("minWidth", "360"));

                        mediaConstraints.mandatory.add(
                                new MediaConstraints.KeyValuePair("minHeight", "640"));

                        mediaConstraints.mandatory.add(
                                new MediaConstraints.KeyValuePair("mixWidth", "720"));

                        mediaConstraints.mandatory.add(
                                new MediaConstraints.KeyValuePair("mixHeight", "1280"));

                        mediaConstraints.mandatory.add(
                                new MediaConstraints.KeyValuePair("minFrameRate", "7"));

                        mediaConstraints.mandatory.add(
                                new MediaConstraints.KeyValuePair("minAspectRatio", "1.77"));
                    }
                    try {
                        JSONObject obj = new JSONObject();

                        // Logged before createAnswer changes currentState, so the prefix comes
                        // from the previous step, for a callee after setRemoteDescription the
                        // value of calleeSetRemoteSDP.
                        obj.put("action", this.currentState.getValue()+"call create answer SDP Success");
                        this.theLogger.addLogWithFrom("SDKInternal", obj);

                    }catch (JSONException e){
                        e.printStackTrace();
                    }

                    this.createAnswer(mediaConstraints);
                }else
                {
                    mediaConstraints = new MediaConstraints();
                    this.sdpMediaConstraints = mediaConstraints;
                    mediaConstraints.mandatory.add(
                            new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
                    if(isVideoCall){
                        mediaConstraints.mandatory.add(
                                new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
                    }
                    // DTLS-SRTP key agreement is requested only on the offer path; the answer
                    // branch above does not add it.
                    mediaConstraints.optional.add(
                            new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));

                    try {
                        JSONObject obj = new JSONObject();

                        obj.put("action", this.currentState.getValue()+"call create offer SDP Success");
                        this.theLogger.addLogWithFrom("SDKInternal", obj);

                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                    this.createOffer(mediaConstraints);
                }
            }
        }
    }

    /**
     * Answers a remote offer for a receive-only video leg: it creates the connection if needed,
     * applies the offer through its own SdpObserver and, once that succeeds, asks for an answer
     * that wants video but not audio. No local stream is added on this path. Failures while
     * applying the offer end in the empty handlers below and are not forwarded to theCallback.
     */
    public void addConferenceVideoWithSDP(String sdp,  Boolean isCallee, CallType calltype, String userID){
        this.isCallee = isCallee;
        this.currentCalltype = calltype;
        this.userID = userID;
        SessionDescription sdpOffer = new SessionDescription(SessionDescription.Type.OFFER, sdp);
        List<PeerConnection.IceServer> iceServers =  new ArrayList<PeerConnection.IceServer>();
        PeerConnection.RTCConfiguration rtcConfig =
                new PeerConnection.RTCConfiguration(iceServers);
        rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED;
        rtcConfig.iceTransportsType = PeerConnection.IceTransportsType.ALL;
        rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.BALANCED;
        rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.NEGOTIATE;
        rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        rtcConfig.enableDtlsSrtp = true;
        rtcConfig.keyType = PeerConnection.KeyType.ECDSA;
        if(this.thePeerconnection ==null){
            this.thePeerconnection = this.peerConnectionFactory.createPeerConnection(rtcConfig, this);
        }
        // Marks the step in progress; createAnswer replaces it once the offer has been applied.
        this.currentState = peerConnectionState.setOffer;
        this.thePeerconnection.setRemoteDescription(new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                currentState = peerConnectionState.createAnswer;

                setLocalDescription(sessionDescription);
                theCallback.onCreateSuccess(sessionDescription, webRTCPeerConnectionHandler.this, currentState);
            }

            @Override
            public void onSetSuccess() {

                // Runs only after the remote offer is in place, which answer creation needs; audio
                // is declined and video accepted.
                MediaConstraints mediaConstraints;
                mediaConstraints = new MediaConstraints();
                mediaConstraints.mandatory.add(
                        new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "false"));
                mediaConstraints.mandatory.add(
                        new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
                // The answer reaches this handler's own onCreateSuccess, not the anonymous
                // onCreateSuccess above, because createAnswer registers
                // webRTCPeerConnectionHandler.this as observer.
                createAnswer(mediaConstraints);
            }

            @Override
            public void onCreateFailure(String s) {

            }

            @Override
            public void onSetFailure(String s) {

            }
        }, sdpOffer);
    }

    public void createOffer(MediaConstraints constraints){
        this.currentState = peerConnectionState.createOffer;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Checked inside the task because releaseCurrentCall may clear the connection
                // between queueing and running.
                if (thePeerconnection != null){

                    thePeerconnection.createOffer(webRTCPeerConnectionHandler.this, constraints);
                }
            }
        });
    }

    public void createAnswer(MediaConstraints constraints){
        // Set before queueing, so the log line inside the task and the later callback both report
        // createAnswer.
        this.currentState = peerConnectionState.createAnswer;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try
                {
                    JSONObject obj = new JSONObject();
                    obj.put("action", currentState.getValue() + "start create SDP" );
                    theLogger.addLogWithFrom("SDKInternal", obj);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                if (thePeerconnection != null){
                    thePeerconnection.createAnswer(webRTCPeerConnectionHandler.this, constraints);
                }
            }
        });
    }




    /**
     * Applies a remote SDP, creating the connection first if none exists yet. isCallee true treats
     * sdp as an OFFER; false or null treats it as an ANSWER. The outcome arrives at onSetSuccess
     * or onSetFailure with currentState set to calleeSetRemoteSDP or callerSetRemoteSDP, which
     * lets the listener decide its next step.
     */
    public void setRemoteDescription(String sdp, Boolean isCallee){
        this.isCallee = isCallee;
        if (thePeerconnection == null){
            List<PeerConnection.IceServer> iceServers =  new ArrayList<PeerConnection.IceServer>();
            PeerConnection.RTCConfiguration rtcConfig =
                    new PeerConnection.RTCConfiguration(iceServers);
            rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED;
            rtcConfig.iceTransportsType = PeerConnection.IceTransportsType.ALL;
            rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.BALANCED;
            rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.NEGOTIATE;
            rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
            rtcConfig.keyType = PeerConnection.KeyType.ECDSA;
            thePeerconnection = this.peerConnectionFactory.createPeerConnection(rtcConfig, this);
        }
        SessionDescription sdpDescription = null;
        // A null isCallee falls to the ANSWER branch instead of throwing on unboxing.
        if(isCallee !=null && isCallee){
            try
            {
                JSONObject obj = new JSONObject();
                obj.put("action", "create offer start" );
                theLogger.addLogWithFrom("SDKInternal", obj);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            this.currentState = peerConnectionState.calleeSetRemoteSDP;
            sdpDescription = new SessionDescription(SessionDescription.Type.OFFER, sdp);
        }

        else
        {
            try
            {
                JSONObject obj = new JSONObject();
                obj.put("action", "create caller remote SDP" );
                theLogger.addLogWithFrom("SDKInternal", obj);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            this.currentState = peerConnectionState.callerSetRemoteSDP;
            sdpDescription = new SessionDescription(SessionDescription.Type.ANSWER, sdp);
        }
        // The handler itself is the SdpObserver, so the result reaches the overrides further down.
        thePeerconnection.setRemoteDescription(this, sdpDescription);
        Objects.toString(thePeerconnection.signalingState());
    }

    /**
     * Requires thePeerconnection to exist; initWebRTCConnectionWithUserID calls it right after the
     * local stream is built.
     */
    public void addStream(MediaStream stream){
        this.thePeerconnection.addStream(stream);
    }



    /**
     * Requires a connection created earlier; the candidate is passed straight through with no
     * queueing here.
     */
    public void addIceCandidate(IceCandidate candidateToAdd){

        thePeerconnection.addIceCandidate(candidateToAdd);
    }

    /**
     * Meant for a description delivered to onCreateSuccess; the outcome arrives at onSetSuccess or
     * onSetFailure with currentState setLocalSDP.
     */
    public void setLocalDescription(SessionDescription desc){
        this.currentState = peerConnectionState.setLocalSDP;
        thePeerconnection.setLocalDescription(this, desc);
    }
    /**
     * Gets AudioManager lazily and returns without effect when there is no context. The speaker
     * choice sets MODE_NORMAL with speakerphone on; any other value, including null, sets
     * MODE_IN_CALL with speakerphone off.
     */
    private void controlSpeakerOut(audioOutType output){
        if (this._audioManager ==null){
            if (this.theCallerContext != null)
            {
                this._audioManager = (AudioManager) this.theCallerContext.getSystemService(Context.AUDIO_SERVICE);
            }
        }
        if (this._audioManager ==null)
        {
            return;
        }
        if (output ==audioOutType.audioOutTypeSpeaker)
        {
            this._audioManager.setMode(AudioManager.MODE_NORMAL);
            this._audioManager.setSpeakerphoneOn(true);
        }
        else
        {
            this._audioManager.setMode(AudioManager.MODE_IN_CALL);
            this._audioManager.setSpeakerphoneOn(false);
        }

    }
    /**
     * Toggles the microphone track's enabled flag while the track stays in the stream, so the SDP
     * is unchanged. A null argument throws on unboxing, and nothing happens before the stream
     * exists.
     */
    public void pauseAudio(Boolean pause){
        if(this.mediaStream !=null && this.localAudioTrack !=null){
            if (pause)
            {
                this.localAudioTrack.setEnabled(false);
            }
            else
            {
                this.localAudioTrack.setEnabled(true);
            }

        }
    }

    /**
     * Same as pauseAudio for the camera track; in an audio-only call localVideoTrack is null, so
     * this does nothing.
     */
    public void pauseVideo(Boolean pause){
        if (this.mediaStream !=null && this.localVideoTrack !=null)
        {
            if (pause)
            {
                this.localVideoTrack.setEnabled(false);
            }
            else
            {
                this.localVideoTrack.setEnabled(true);
            }
        }

    }

    /**
     * Routes audio only once a local audio track exists, that is after
     * initWebRTCConnectionWithUserID built the stream and before releaseCurrentCall.
     */
    public void setAudioOutput(audioOutType output){
        if(this.mediaStream !=null && this.localAudioTrack !=null){
            this.controlSpeakerOut(output);
        }
    }

    /**
     * Dereferences localSdp, so it throws NullPointerException while that field is null.
     */
    public String getLocalDesctipion(){
        return this.localSdp.description;
    }


    /**
     * Order matters: capture stops before the track sinks are detached, and tracks and the stream
     * are removed before close(). If stopCapture is interrupted, videoCapturerAndroid stays
     * non-null. The connection, sources and capture helper are disposed last.
     */
    public void releaseCurrentCall(){
        // An interrupted stopCapture is only printed; the teardown steps below still run.
        if(this.videoCapturerAndroid !=null){
            try {
                this.videoCapturerAndroid.stopCapture();
                this.videoCapturerAndroid.dispose();
                this.videoCapturerAndroid = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
        if(this.localVideoTrack !=null){
            localVideoTrack.removeSink(localVideoView);
            this.localVideoTrack = null;
        }

        if (this.remoteVideoTrack !=null){
            this.remoteVideoTrack.removeSink(remoteVideoView);
            this.remoteVideoTrack = null;
        }

        // removeStream runs before close, and dispose follows close to free the native connection;
        // the field is then cleared so later calls see no connection.
        if (this.thePeerconnection !=null){
            if (this.mediaStream !=null)
            {
                if (this.localAudioTrack !=null)
                {
                    this.mediaStream.removeTrack(this.localAudioTrack);
                    this.localAudioTrack = null;
                }
                if (this.localVideoTrack !=null)
                {
                    this.mediaStream.removeTrack(this.localVideoTrack);
                    this.localVideoTrack.setEnabled(false);
                    this.localVideoTrack = null;
                }
                if (this.remoteVideoTrack !=null)
                {
                    this.mediaStream.removeTrack(this.remoteVideoTrack);
                    this.remoteVideoTrack = null;
                }

                if (this.mediaStream !=null){
                    this.thePeerconnection.removeStream(this.mediaStream);
                    this.mediaStream = null;
                }

            }
            this.thePeerconnection.close();
            this.thePeerconnection.dispose();
            this.thePeerconnection = null;
        }
        // Sources are disposed only after the connection and its tracks are gone.
        if (this.videoSource !=null){
            this.videoSource.dispose();
            this.videoSource = null;
        }
        if (this.audioSource !=null){
            this.audioSource.dispose();
            this.audioSource = null;
        }
        // The helper shared across camera switches goes last and is recreated by the next video
        // setup.
        if (this.surfaceTextureHelper !=null){
            this.surfaceTextureHelper.dispose();
            this.surfaceTextureHelper = null;
        }
    }

    /**
     * Moves the local preview sink from the previously bound view to localRenderer and stores
     * localRenderer even when no track exists yet, so createLocalMediaStream can attach it later.
     * Passing null detaches the old view. Mirroring is switched on only while the front camera is
     * selected.
     */
    public void bindLocalView(SurfaceViewRenderer localRenderer){

        if (this.localVideoView != null && this.localVideoTrack != null){
            this.localVideoTrack.removeSink(this.localVideoView);
        }
        if (this.localVideoTrack !=null)
        {
            if (localRenderer != null){
                this.localVideoTrack.addSink(localRenderer);
                if (this.currentCameraSide == cameraType.cameraTypeFront)
                {
                    localRenderer.setMirror(true);
                }
            }
            else
            {
                if(this.localVideoView !=null){
                    this.localVideoTrack.removeSink(this.localVideoView);
                }
            }
        }
        this.localVideoView = localRenderer;
    }

    /**
     * Detaches the remote track from the old view, attaches it to remoteRenderer and stores
     * remoteRenderer; if the remote track has not arrived, onAddTrack attaches the stored view
     * when it does. Passing null unbinds.
     */
    public void bindRemoteView(SurfaceViewRenderer remoteRenderer){

        if (this.remoteVideoTrack != null){
            if (this.remoteVideoView !=null)
            {
                this.remoteVideoTrack.removeSink(this.remoteVideoView);
            }
        }
        if (remoteRenderer !=null && this.remoteVideoTrack != null)
        {
            this.remoteVideoTrack.addSink(remoteRenderer);

        }
        this.remoteVideoView = remoteRenderer;
    }

    /**
     * Must be called before a video call builds its media, since the SurfaceTextureHelper is
     * created from this EGL context.
     */
    public void setRootEglBase(EglBase rootEglBase){
        this.rootEglBase = rootEglBase;
    }

    /**
     * Uses the Camera2 API when useCamera2 allows it, otherwise Camera1 with texture capture off,
     * and picks a device for currentCameraSide; returns null when no camera yields a capturer.
     */
    private VideoCapturer createVideoCapturer() {
        CameraEnumerator cameraEnumerator =
                (useCamera2() ? new Camera2Enumerator(this.theCallerContext) : new Camera1Enumerator(false));
        VideoCapturer videoCapturer  = null;
        videoCapturer = createCameraCapturerForSide(cameraEnumerator);
        if (videoCapturer == null)
        {
            return null;
        }
        return videoCapturer;
    }
    /**
     * Logs the device names, then makes a first pass that returns the first device facing
     * currentCameraSide that yields a capturer; the pass after it is the fallback.
     */
    private VideoCapturer  createCameraCapturerForSide(CameraEnumerator enumerator){
        final String[] deviceNames = enumerator.getDeviceNames();
        try
        {
            JSONObject obj = new JSONObject();
            String cameraNamesString = "";
            for (String deviceName: deviceNames)
            {
                // Each name is followed by the separator, so cameras named a and b give the logged
                // value a[<>]b[<>].
                cameraNamesString += deviceName + "[<>]";
            }
            obj.put("action", "Camera Names of:"+this.currentCameraSide.toString());
            obj.put("values", cameraNamesString);
            this.theLogger.addLogWithFrom("SDKInternal", obj);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        for (String deviceName: deviceNames)
        {
            if (this.currentCameraSide == cameraType.cameraTypeFront)
            {
                if (enumerator.isFrontFacing(deviceName))
                {
                    // No event handler is passed, so camera open and error events are not observed
                    // here.
                    CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);
                    if (videoCapturer != null)
                    {
                        return videoCapturer;
                    }
                }
            }
            else
            {
                if (enumerator.isBackFacing(deviceName))
                {
                    try
                    {
                        JSONObject obj = new JSONObject();
                        obj.put("action", "set Camera Name");
                        obj.put("value", deviceName);
                        this.theLogger.addLogWithFrom("SDKInternal", obj);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                    CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);
                    if (videoCapturer != null)
                    {
                        return videoCapturer;
                    }
                }
            }

        }
        // Fallback pass over any camera not facing front: a front request with no front camera
        // gets a rear one, but a rear request never falls back to a front camera, so a device with
        // only a front camera returns null for a rear request.
        for (String deviceName: deviceNames)
        {
            if (!enumerator.isFrontFacing(deviceName))
            {
                CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);
                if (videoCapturer != null)
                {
                    return videoCapturer;
                }
            }
        }

        return null;
    }
    /**
     * Camera2 is used only if the platform supports it and the launching Intent does not set
     * EXTRA_CAMERA2 to false. The check short-circuits, so theCallerContext must be an Activity
     * only when Camera2 is supported.
     */
    private boolean useCamera2() {
        return Camera2Enumerator.isSupported(this.theCallerContext) && ((Activity)(this.theCallerContext)).getIntent().getBooleanExtra(EXTRA_CAMERA2, true);
    }
    /**
     * Builds the local stream: for a video call it creates the capturer if none exists, wraps it
     * in a VideoSource through the shared SurfaceTextureHelper, adds a video track, starts capture
     * and attaches any bound view; it then adds an audio track for every call type. The stream is
     * not added to the connection here; initWebRTCConnectionWithUserID does that.
     */
    private MediaStream createLocalMediaStream() {

        Boolean isVideoCall = false;
        // call types with ordinal 0, 2 and 4 carry video
        int callTypeIndex = this.currentCalltype.ordinal();
        if (callTypeIndex == 0 || callTypeIndex == 2 || callTypeIndex == 4){
            isVideoCall = true;
        }
        // An existing capturer is kept, so a repeat call reuses the open camera and its earlier
        // videoSource instead of building new ones.
        if (this.videoCapturerAndroid == null){
            if(isVideoCall == true){
                videoCapturerAndroid = this.createVideoCapturer();
                if (videoCapturerAndroid !=null){
                    if (this.surfaceTextureHelper == null){
                        this.surfaceTextureHelper = SurfaceTextureHelper.create(
                                "CaptureThread",
                                this.rootEglBase.getEglBaseContext());
                    }
                    this.videoSource = this.peerConnectionFactory.createVideoSource(videoCapturerAndroid.isScreencast());
                    // The capturer must be initialized with the helper and the source's observer
                    // before startCapture, which is why this runs before the track is built.
                    this.videoCapturerAndroid.initialize(
                            surfaceTextureHelper,
                            this.theCallerContext.getApplicationContext(),
                            videoSource.getCapturerObserver());

                }
            }
        }


        this.audioConstraints = new MediaConstraints();
        this.videoConstraints = new MediaConstraints();
        // A new stream is created on each call, and the caller stores the returned one in
        // mediaStream.
        MediaStream mediaStream = this.peerConnectionFactory.createLocalMediaStream("ARDAMS");
        if (isVideoCall){
            this.localVideoTrack =
                    this.peerConnectionFactory.createVideoTrack(VIDEO_TRACK_ID, videoSource);
            if (this.localVideoTrack != null){
                mediaStream.addTrack(localVideoTrack);
                if(this.videoCapturerAndroid != null){
                    this.videoCapturerAndroid.startCapture(1024, 720, 30);
                }
                if (this.localVideoView != null){
                    this.localVideoView.setVisibility(View.VISIBLE);
                    this.localVideoTrack.addSink(this.localVideoView);
                }

            }
        }

        this.audioConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair(AUDIO_LEVEL_CONTROL_CONSTRAINT, "true"));
        this.audioSource = this.peerConnectionFactory.createAudioSource(this.audioConstraints);
        this.localAudioTrack = this.peerConnectionFactory.createAudioTrack(AUDIO_TRACK_ID, audioSource);
        if (this.localAudioTrack != null)
        {
            mediaStream.addTrack(this.localAudioTrack);
        }

        if (mediaStream != null){
            return mediaStream;
        }
        return null;
    }
    /**
     * Reads EXTRA_CAPTURETOTEXTURE_ENABLED from the launching Intent, default false; requires
     * theCallerContext to be an Activity.
     */
    private boolean captureToTexture() {
        return ((Activity)(this.theCallerContext)).getIntent().getBooleanExtra(EXTRA_CAPTURETOTEXTURE_ENABLED, false);
    }

    /**
     * Rebuilds the camera pipeline for cameraType: it stops and disposes the current capturer,
     * removes the old video track from the local stream, creates a capturer for the new side,
     * wraps it in a new VideoSource on the same SurfaceTextureHelper, and adds a fresh track with
     * the same ID before restarting capture and re-attaching the preview. It needs a prior video
     * setup, because videoCapturerAndroid is dereferenced first; in an audio-only call this throws
     * NullPointerException.
     */
    public void switchCameraTo(cameraType cameraType){
        // Stored first, because createVideoCapturer picks the device from this field.
        this.currentCameraSide = cameraType;
        try {
            this.videoCapturerAndroid.stopCapture();
            this.videoCapturerAndroid.dispose();
            if (this.localVideoTrack != null)
            {
                this.mediaStream.removeTrack(this.localVideoTrack);
            }

            videoCapturerAndroid = this.createVideoCapturer();
            if (videoCapturerAndroid !=null){
                if (this.surfaceTextureHelper == null){
                    this.surfaceTextureHelper = SurfaceTextureHelper.create(
                            "CaptureThread",
                            this.rootEglBase.getEglBaseContext());
                }
                this.videoSource = this.peerConnectionFactory.createVideoSource(videoCapturerAndroid.isScreencast());
                this.videoCapturerAndroid.initialize(
                        surfaceTextureHelper,
                        this.theCallerContext.getApplicationContext(),
                        videoSource.getCapturerObserver());
            }
            this.audioConstraints = new MediaConstraints();
            this.videoConstraints = new MediaConstraints();
            this.localVideoTrack =
                    this.peerConnectionFactory.createVideoTrack(VIDEO_TRACK_ID, videoSource);
            if (this.localVideoTrack != null){
                mediaStream.addTrack(localVideoTrack);
                if(this.videoCapturerAndroid != null){
                    this.videoCapturerAndroid.startCapture(1024, 720, 30);
                }
                if (this.localVideoView != null){
                    this.localVideoView.setVisibility(View.VISIBLE);

                    // The preview is mirrored for the front camera and unmirrored for the rear
                    // one.
                    if (this.currentCameraSide == cameraType.cameraTypeFront)
                    {
                        this.localVideoView.setMirror(true);
                    }else
                    {
                        this.localVideoView.setMirror(false);
                    }
                   this.localVideoTrack.addSink(this.localVideoView);
                }

            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    /**
     * Queues the camera flip on the shared executor so it runs after any pending SDP work.
     */
    private void switchCamera() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                switchCameraInternal();
            }
        });
    }

    /**
     * Asks the camera capturer to move to its next camera and, when the switch reports a facing
     * that differs from currentCameraSide, switches again. For example, with currentCameraSide set
     * to rear and the capturer on the front camera, a switch landing on a rear camera reports
     * isFront false and the chain stops. Only a CameraVideoCapturer can switch; any other capturer
     * is left as it is.
     */
    private void switchCameraInternal( ) {
        if (this.videoCapturerAndroid instanceof CameraVideoCapturer) {
            CameraVideoCapturer cameraVideoCapturer = (CameraVideoCapturer) this.videoCapturerAndroid;
            cameraVideoCapturer.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
                @Override
                public void onCameraSwitchDone(boolean isFront) {
                    Toast.makeText(theCallerContext, "is Front="+isFront+",cur="+currentCameraSide, Toast.LENGTH_LONG).show();
                    if (isFront && currentCameraSide == cameraType.cameraTypeFront){
                        return;
                    }else if (!isFront && currentCameraSide == cameraType.cameraTypeRear){
                        return;
                    }
                    switchCameraInternal();
                }
                @Override
                public void onCameraSwitchError(String s) {

                }
            });
        }
    }
    /**
     * Picks the first front-facing camera that yields a capturer, then falls back to the first
     * other camera, and returns null if none does; unlike createCameraCapturerForSide it ignores
     * currentCameraSide and shows the device names in a Toast.
     */
    private VideoCapturer createCameraCapturer(CameraEnumerator enumerator) {
        final String[] deviceNames = enumerator.getDeviceNames();
        Toast.makeText(this.theCallerContext, TextUtils.join("\n", deviceNames),Toast.LENGTH_LONG).show(); //show the camera names

        // First, try to find front facing camera
        Logging.d(TAG, "Looking for front facing cameras.");
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                Logging.d(TAG, "Creating front facing camera capturer.");
                CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        // Front facing camera not found, try something else
        Logging.d(TAG, "Looking for other cameras.");
        for (String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                Logging.d(TAG, "Creating other camera capturer.");
                CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);
                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }
        return null;
    }

    /**
     * Logs and hands the new offer or answer to theCallback with currentState, normally
     * createOffer or createAnswer. The description is not applied here; applying it takes a
     * separate setLocalDescription call.
     */
    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        try
        {
            JSONObject obj = new JSONObject();
            obj.put("action", currentState.getValue() + " create SDP Success");
            this.theLogger.addLogWithFrom("SDKInternal", obj);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        this.theCallback.onCreateSuccess(sessionDescription, this, currentState);
    }
    /**
     * Fires after both remote and local descriptions are applied through this observer;
     * currentState tells them apart: calleeSetRemoteSDP or callerSetRemoteSDP after
     * setRemoteDescription, setLocalSDP after setLocalDescription.
     */
    @Override
    public void onSetSuccess() {
        String thePCId = Objects.toString(thePeerconnection.signalingState());
        try
        {
            JSONObject obj = new JSONObject();
            obj.put("action", currentState.getValue()+ " set SDP Success");
            this.theLogger.addLogWithFrom("SDKInternal", obj);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        this.theCallback.onSetSuccess(this, currentState);
    }
    /**
     * Logs and forwards the error text with the step that failed; nothing is retried or cleaned up
     * here.
     */
    @Override
    public void onCreateFailure(String error) {
        try
        {
            JSONObject obj = new JSONObject();
            obj.put("action", currentState.getValue()+ " create SDP Failure");
            this.theLogger.addLogWithFrom("SDKInternal", obj);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        this.theCallback.onCreateFailure(error, this, currentState);

    }
    /**
     * The error string goes to theCallback unchanged, and the connection is left in whatever state
     * the failed set produced.
     */
    @Override
    public void onSetFailure(String error) {
        try
        {
            JSONObject obj = new JSONObject();
            obj.put("action", currentState.getValue() + " set SDP Failure");
            this.theLogger.addLogWithFrom("SDKInternal", obj);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        this.theCallback.onSetFailure(error, this, currentState);
    }

    /**
     * PeerConnection.Observer implementation.
     **/
    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
        // Every PeerConnection.Observer override forwards its arguments unchanged with this
        // handler attached, so a single listener can tell several handlers apart; only
        // onAddStream, onRemoveStream and onAddTrack also pass currentState.
        this.theCallback.onSignalingChange(signalingState, this);
    }
    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
        this.theCallback.onIceConnectionChange(iceConnectionState, this);
    }
    @Override
    public void onIceConnectionReceivingChange(boolean receiving){
        this.theCallback.onIceConnectionReceivingChange(receiving, this);
    }
    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
        this.theCallback.onIceGatheringChange(iceGatheringState, this);
    }
    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
        // With continual gathering this may fire throughout the call; each candidate goes to the
        // listener and is not kept by this handler.
        this.theCallback.onIceCandidate(iceCandidate, this);
    }
    @Override
    public void onIceCandidatesRemoved(IceCandidate[] candidates){
        this.theCallback.onIceCandidatesRemoved(candidates, this);
    }
    @Override
    public void onAddStream(MediaStream mediaStream) {
        this.theCallback.onAddStream(mediaStream, this, currentState);
    }

    @Override
    public void onRemoveStream(MediaStream mediaStream) {
        this.theCallback.onRemoveStream(mediaStream, this, currentState);
    }
    @Override
    public void onDataChannel(DataChannel dataChannel) {
        this.theCallback.onDataChannel(dataChannel, this);
    }
    @Override
    public void onRenegotiationNeeded() {
        this.theCallback.onRenegotiationNeeded(this);
    }
    /**
     * Only mediaStreams[0] is examined, so an empty array throws. The track is stored in
     * remoteVideoTrack whether or not a remote view is bound, so bindRemoteView and
     * releaseCurrentCall can detach it.
     */
    @Override
    public void onAddTrack(RtpReceiver receiver, MediaStream [] mediaStreams) {
        if (mediaStreams[0].videoTracks.size() > 0){
            // Within that stream only the first video track is used; audio tracks are not stored
            // here.
            remoteVideoTrack = mediaStreams[0].videoTracks.get(0);
            if (this.remoteVideoView !=null)
            {
                remoteVideoTrack.addSink(this.remoteVideoView);
            }
        }
        // The listener is notified whether or not a video track was found.
        this.theCallback.onAddTrack(receiver, mediaStreams, this, currentState);
    }




}
