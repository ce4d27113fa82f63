/*
 * Stand-in for org.webrtc (the WebRTC Android library): its native media engine, camera and
 * renderer cannot run here. This plain stand-in lets the call flow run: no Camera2 path here; the device's cameras come from the Camera1 list.
 */
package org.webrtc;

import android.content.Context;

public class Camera2Enumerator extends Camera1Enumerator {
    public Camera2Enumerator(Context context) {
        super(false);
    }

    public static boolean isSupported(Context context) {
        return false;
    }
}
