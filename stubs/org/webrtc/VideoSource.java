/*
 * Stand-in for org.webrtc (the WebRTC Android library): its native media engine, camera and
 * renderer cannot run here. This plain stand-in lets the call flow run: the source a capturer feeds; it keeps the capture format for the offer.
 */
package org.webrtc;

public class VideoSource {
    final boolean isScreencast;
    boolean capturing;
    int width;
    int height;
    int framerate;

    private final CapturerObserver observer = new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
            capturing = success;
        }

        @Override
        public void onCapturerStopped() {
            capturing = false;
        }

        @Override
        public void onCaptureFormat(int width, int height, int framerate) {
            VideoSource.this.width = width;
            VideoSource.this.height = height;
            VideoSource.this.framerate = framerate;
        }
    };

    VideoSource(boolean isScreencast) {
        this.isScreencast = isScreencast;
    }

    public CapturerObserver getCapturerObserver() {
        return observer;
    }

    /** No native source is held here, so nothing is left to free. */
    public void dispose() {
        capturing = false;
    }
}
