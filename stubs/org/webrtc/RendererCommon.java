/*
 * Stand-in for org.webrtc (the WebRTC Android library): its native media engine, camera and
 * renderer cannot run here. This plain stand-in lets the call flow run: renderer callbacks (none are sent).
 */
package org.webrtc;

public class RendererCommon {
    public interface RendererEvents {
    }
}
