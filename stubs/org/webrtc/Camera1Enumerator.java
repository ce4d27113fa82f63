/*
 * Stand-in for org.webrtc (the WebRTC Android library): its native media engine, camera and
 * renderer cannot run here. This plain stand-in lets the call flow run: the device's cameras as android.hardware.Camera lists them; a capturer only
 * records its state, as no frames are taken.
 */
package org.webrtc;

import android.content.Context;
import android.hardware.Camera;

/**
 * Device names take the form "Camera <i>, Facing <front|back>" and are parsed back to the index.
 * Unlike the library, a capturer never opens the camera or delivers frames, and startCapture
 * reports success at once.
 */
public class Camera1Enumerator implements CameraEnumerator {
    public Camera1Enumerator(boolean captureToTexture) {
    }

    private static boolean front(int index) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(index, info);
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    private static int index(String deviceName) {
        return Integer.parseInt(deviceName.substring("Camera ".length(), deviceName.indexOf(',')));
    }

    @Override
    public String[] getDeviceNames() {
        String[] names = new String[Camera.getNumberOfCameras()];
        for (int i = 0; i < names.length; i++) {
            names[i] = "Camera " + i + ", Facing " + (front(i) ? "front" : "back");
        }
        return names;
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return front(index(deviceName));
    }

    @Override
    public boolean isBackFacing(String deviceName) {
        return !front(index(deviceName));
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new Capturer(index(deviceName));
    }

    private static class Capturer implements CameraVideoCapturer {
        private int camera;
        private CapturerObserver observer;
        private boolean capturing;

        Capturer(int camera) {
            this.camera = camera;
        }

        @Override
        public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {
            this.observer = observer;
        }

        @Override
        public void startCapture(int width, int height, int framerate) {
            capturing = true;
            observer.onCaptureFormat(width, height, framerate);
            observer.onCapturerStarted(true);
        }

        @Override
        public void stopCapture() {
            if (capturing) {
                capturing = false;
                observer.onCapturerStopped();
            }
        }

        @Override
        public void dispose() {
            stopCapture();
        }

        @Override
        public boolean isScreencast() {
            return false;
        }

        @Override
        public void switchCamera(CameraSwitchHandler handler) {
            int count = Camera.getNumberOfCameras();
            if (count < 2) {
                handler.onCameraSwitchError("No camera to switch to.");
                return;
            }
            camera = (camera + 1) % count;
            handler.onCameraSwitchDone(front(camera));
        }
    }
}
