/*
 * Stand-in for org.webrtc (the WebRTC Android library): its native media engine, camera and
 * renderer cannot run here. This plain stand-in lets the call flow run: a local or remote audio track.
 */
package org.webrtc;

public class AudioTrack {
    final String id;
    boolean enabled = true;

    AudioTrack(String id) {
        this.id = id;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
