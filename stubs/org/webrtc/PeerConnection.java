/*
 * Stand-in for org.webrtc (the WebRTC Android library): its native media engine, camera and
 * renderer cannot run here. This plain stand-in lets the call flow run: a peer connection that
 * writes offers and answers as SDP text from its streams and constraints, keeps the signaling
 * state, reports the remote description's streams and takes remote ICE candidates. No media,
 * ICE checks or DTLS run.
 */
package org.webrtc;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Signaling follows the offer/answer table in next, and every description's text comes from
 * describe. Unlike the library, each SdpObserver and Observer callback runs at once on the calling
 * thread rather than later on a signaling thread, and no local ICE candidate is ever reported.
 */
public class PeerConnection {
    public enum TcpCandidatePolicy { ENABLED }

    public enum IceTransportsType { ALL }

    public enum BundlePolicy { BALANCED }

    public enum RtcpMuxPolicy { NEGOTIATE }

    public enum ContinualGatheringPolicy { GATHER_CONTINUALLY }

    public enum KeyType { ECDSA }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

    /** No ICE checks run here, so no state change is reported. */
    public enum IceConnectionState { NEW }

    /** No candidates are gathered here, so no state change is reported. */
    public enum IceGatheringState { NEW }

    public static class IceServer {
    }

    public static class RTCConfiguration {
        public final List<IceServer> iceServers;
        public TcpCandidatePolicy tcpCandidatePolicy;
        public IceTransportsType iceTransportsType;
        public BundlePolicy bundlePolicy;
        public RtcpMuxPolicy rtcpMuxPolicy;
        public ContinualGatheringPolicy continualGatheringPolicy;
        public Boolean enableDtlsSrtp;
        public KeyType keyType;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    private final Observer observer;
    private final List<MediaStream> localStreams = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private final long sessionId;
    private final String ufrag;
    private final String pwd;
    private final String fingerprint;
    private SessionDescription remote;
    private SignalingState state = SignalingState.STABLE;

    /**
     * The fingerprint is 32 random bytes rather than a sha-256 digest of a DTLS certificate, as
     * the library produces, so it matches no certificate.
     */
    PeerConnection(Observer observer) {
        this.observer = observer;
        SecureRandom random = new SecureRandom();
        sessionId = random.nextLong() & Long.MAX_VALUE;
        ufrag = Long.toString(random.nextLong() & Long.MAX_VALUE, 36).substring(0, 4);
        pwd = Long.toString(random.nextLong() & Long.MAX_VALUE, 36) + Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
        StringBuilder print = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            print.append(i == 0 ? "" : ":").append(String.format("%02X", random.nextInt(256)));
        }
        fingerprint = print.toString();
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        List<String> kinds = new ArrayList<>();
        for (String kind : new String[] {"audio", "video"}) {
            if (!localTracks(kind).isEmpty() || constraints.isTrue(receiveKey(kind))) {
                kinds.add(kind);
            }
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, describe(kinds, constraints, "actpass")));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (state != SignalingState.HAVE_REMOTE_OFFER) {
            sdpObserver.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription.");
            return;
        }
        List<String> kinds = new ArrayList<>();
        for (String line : remote.description.split("\r\n")) {
            if (line.startsWith("m=")) {
                kinds.add(line.substring(2, line.indexOf(' ')));
            }
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, describe(kinds, constraints, "active")));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        SignalingState next = next(sdp.type, true);
        if (next == null) {
            sdpObserver.onSetFailure("Failed to set local " + sdp.type + " sdp: Called in wrong state: " + state);
            return;
        }
        change(next);
        sdpObserver.onSetSuccess();
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        SignalingState next = next(sdp.type, false);
        // Only the leading v=0 and the presence of an m= line are checked, whereas the library
        // parses the whole description and fails on any bad line.
        if (!sdp.description.startsWith("v=0") || !sdp.description.contains("\nm=")) {
            sdpObserver.onSetFailure("Failed to parse SessionDescription.");
            return;
        } else if (next == null) {
            sdpObserver.onSetFailure("Failed to set remote " + sdp.type + " sdp: Called in wrong state: " + state);
            return;
        }
        remote = sdp;
        change(next);
        // the remote tracks, as its a=ssrc ... msid:<stream> <track> lines name them
        Map<String, MediaStream> streams = new LinkedHashMap<>();
        String kind = "";
        for (String line : sdp.description.split("\r\n")) {
            if (line.startsWith("m=")) {
                kind = line.substring(2, line.indexOf(' '));
            } else if (line.startsWith("a=ssrc:") && line.contains(" msid:")) {
                String[] msid = line.substring(line.indexOf(" msid:") + 6).split(" ");
                MediaStream stream = streams.computeIfAbsent(msid[0], MediaStream::new);
                if (kind.equals("video")) {
                    stream.addTrack(new VideoTrack(msid[1], null));
                } else {
                    stream.addTrack(new AudioTrack(msid[1]));
                }
            }
        }
        for (MediaStream stream : streams.values()) {
            observer.onAddStream(stream);
            for (int i = 0; i < stream.audioTracks.size() + stream.videoTracks.size(); i++) {
                observer.onAddTrack(new RtpReceiver(), new MediaStream[] {stream});
            }
        }
        sdpObserver.onSetSuccess();
    }

    public boolean addStream(MediaStream stream) {
        return localStreams.add(stream);
    }

    public void removeStream(MediaStream stream) {
        localStreams.remove(stream);
    }

    /** A candidate counts only once a remote description names its media section. */
    public boolean addIceCandidate(IceCandidate candidate) {
        // Only the mid is matched, and the candidate's sdp text is stored unparsed, whereas the
        // library parses it and rejects a malformed candidate.
        if (remote == null || !remote.description.contains("\r\na=mid:" + candidate.sdpMid + "\r\n")) {
            return false;
        }
        return remoteCandidates.add(candidate);
    }

    public SignalingState signalingState() {
        return state;
    }

    public void close() {
        if (state != SignalingState.CLOSED) {
            localStreams.clear();
            change(SignalingState.CLOSED);
        }
    }

    /** Closes the connection if still open; no native object is held to free. */
    public void dispose() {
        close();
    }

    private void change(SignalingState next) {
        state = next;
        observer.onSignalingChange(next);
    }

    /** offer: stable to have-offer; answer: have-offer (of the other side) to stable. */
    private SignalingState next(SessionDescription.Type type, boolean local) {
        if (type == SessionDescription.Type.OFFER && state == SignalingState.STABLE) {
            return local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
        }
        SignalingState offered = local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER;
        return type == SessionDescription.Type.ANSWER && state == offered ? SignalingState.STABLE : null;
    }

    private static String receiveKey(String kind) {
        return kind.equals("video") ? "OfferToReceiveVideo" : "OfferToReceiveAudio";
    }

    /** "<stream> <track>" of each local track of the kind, with the video source if any. */
    private List<Object[]> localTracks(String kind) {
        List<Object[]> tracks = new ArrayList<>();
        for (MediaStream stream : localStreams) {
            if (kind.equals("video")) {
                for (VideoTrack track : stream.videoTracks) {
                    tracks.add(new Object[] {stream.id + " " + track.id, track.source});
                }
            } else {
                for (AudioTrack track : stream.audioTracks) {
                    tracks.add(new Object[] {stream.id + " " + track.id, null});
                }
            }
        }
        return tracks;
    }

    private String describe(List<String> kinds, MediaConstraints constraints, String setup) {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + sessionId + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        sdp.append("a=group:BUNDLE ").append(String.join(" ", kinds)).append("\r\n");
        for (String kind : kinds) {
            boolean video = kind.equals("video");
            List<Object[]> tracks = localTracks(kind);
            boolean send = !tracks.isEmpty();
            boolean receive = constraints.isTrue(receiveKey(kind));
            String payload = video ? "96" : "111";
            sdp.append("m=").append(kind).append(" 9 UDP/TLS/RTP/SAVPF ").append(payload).append("\r\n")
                    .append("c=IN IP4 0.0.0.0\r\n")
                    .append("a=ice-ufrag:").append(ufrag).append("\r\n")
                    .append("a=ice-pwd:").append(pwd).append("\r\n")
                    .append("a=fingerprint:sha-256 ").append(fingerprint).append("\r\n")
                    .append("a=setup:").append(setup).append("\r\n")
                    .append("a=mid:").append(kind).append("\r\n")
                    .append("a=").append(send && receive ? "sendrecv" : send ? "sendonly" : receive ? "recvonly" : "inactive").append("\r\n")
                    .append("a=rtcp-mux\r\n")
                    .append("a=rtpmap:").append(payload).append(video ? " VP8/90000" : " opus/48000/2").append("\r\n");
            for (Object[] track : tracks) {
                VideoSource source = (VideoSource) track[1];
                if (source != null && source.capturing) {
                    sdp.append("a=imageattr:96 send [x=").append(source.width).append(",y=").append(source.height).append("]\r\n")
                            .append("a=framerate:").append(source.framerate).append("\r\n");
                }
                // The ssrc is derived from a hash of the stream, the track and the session id
                // rather than chosen at random as the library does.
                long ssrc = (track[0] + "/" + sessionId).hashCode() & 0x7fffffffL;
                sdp.append("a=ssrc:").append(ssrc).append(" msid:").append(track[0]).append("\r\n");
            }
        }
        return sdp.toString();
    }
}
