/*
 * Stand-in for org.webrtc (the WebRTC Android library): its native media engine, camera and
 * renderer cannot run here. This plain stand-in lets the call flow run: lists the device's cameras and makes capturers for them.
 */
package org.webrtc;

public interface CameraEnumerator {
    String[] getDeviceNames();

    boolean isFrontFacing(String deviceName);

    boolean isBackFacing(String deviceName);

    CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler);
}
