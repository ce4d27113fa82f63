package com.selsario.rtcphonesdk;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;
import org.webrtc.SessionDescription;

/**
 * WebRTC PeerConnection Handler Observer.
 */

public interface webRTCPeerConnectionHandlerObserver {
    /**
     * create localSDP success
     */
    void onSDPCreateSuccess(SessionDescription sessionDescription, webRTCPeerConnectionHandler handler);

    /**
     * Signaling state changed.
     */
    void onSignalingChange(PeerConnection.SignalingState signalingState, webRTCPeerConnectionHandler handler);

    /**
     * Ice connection state changed.
     */
    void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState, webRTCPeerConnectionHandler handler);

    /**
     * Ice connection receiving state changed.
     */
    void onIceConnectionReceivingChange(boolean receiving, webRTCPeerConnectionHandler handler);

    /**
     * ICE gathering state changed.
     */
    void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState, webRTCPeerConnectionHandler handler);

    /**
     * New Ice candidate gathered.
     */
    void onIceCandidate(IceCandidate candidate, webRTCPeerConnectionHandler handler);

    /**
     * Some ICE candidates removed.
     */
    void onIceCandidatesRemoved(IceCandidate[] candidates, webRTCPeerConnectionHandler handler);

    /**
     * New media stream added.
     */
    void onAddStream(MediaStream stream, webRTCPeerConnectionHandler handler, webRTCDefine.peerConnectionState state);

    /**
     * Media stream removed.
     */
    void onRemoveStream(MediaStream stream, webRTCPeerConnectionHandler handler, webRTCDefine.peerConnectionState state);

    /**
     * DataChannel received.
     */
    void onDataChannel(DataChannel dataChannel, webRTCPeerConnectionHandler handler);

    /**
     * Renegotiation needed.
     */
    void onRenegotiationNeeded(webRTCPeerConnectionHandler handler);

    /**
     * Function called when local description is successfully created.
     *
     * @param sdp The local session description.
     */
    void onCreateSuccess(SessionDescription sdp, webRTCPeerConnectionHandler handler, webRTCDefine.peerConnectionState state);

    /**
     * Function called when local or remote description is successfully set.
     */
    void onSetSuccess(webRTCPeerConnectionHandler handler, webRTCDefine.peerConnectionState state);

    /**
     * Function called when a setter call fails.  |error| describes the failure.
     */
    void onSetFailure(String error, webRTCPeerConnectionHandler handler, webRTCDefine.peerConnectionState state);

    /**
     * Function called when a creation call fails.  |error| describes the failure.
     */
    void onCreateFailure(String error, webRTCPeerConnectionHandler handler, webRTCDefine.peerConnectionState state);

    /**
     * New track added.
     */
    void onAddTrack(RtpReceiver receiver,MediaStream[] mediaStreams, webRTCPeerConnectionHandler handler, webRTCDefine.peerConnectionState state);
}
