/*
 * Stand-in for org.webrtc (the WebRTC Android library): its native media engine, camera and
 * renderer cannot run here. This plain stand-in lets the call flow run: the microphone source.
 */
package org.webrtc;

public class AudioSource {
    AudioSource() {
    }

    /** No microphone is opened here, so nothing is left to free. */
    public void dispose() {
    }
}
