/*
 * Stand-in for org.webrtc (the WebRTC Android library): its native media engine, camera and
 * renderer cannot run here. This plain stand-in lets the call flow run: a camera capturer that can switch between the device's cameras.
 */
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
    interface CameraEventsHandler {
    }

    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    void switchCamera(CameraSwitchHandler handler);
}
