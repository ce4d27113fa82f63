/*
 * Stand-in for org.webrtc (the WebRTC Android library): its native media engine, camera and
 * renderer cannot run here. This plain stand-in lets the call flow run: whatever a video track hands its frames to.
 */
package org.webrtc;

public interface VideoSink {
}
