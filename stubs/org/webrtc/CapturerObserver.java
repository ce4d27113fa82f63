/*
 * Stand-in for org.webrtc (the WebRTC Android library): its native media engine, camera and
 * renderer cannot run here. This plain stand-in lets the call flow run: what a capturer reports its start, format and stop to.
 */
package org.webrtc;

public interface CapturerObserver {
    void onCapturerStarted(boolean success);

    void onCapturerStopped();

    /** Stand-in only: the capture format, which the real engine learns from the frames. */
    void onCaptureFormat(int width, int height, int framerate);
}
