/*
 * Stand-in for org.webrtc (the WebRTC Android library): its native media engine, camera and
 * renderer cannot run here. This plain stand-in lets the call flow run: a data channel (none is opened).
 */
package org.webrtc;

public class DataChannel {
}
