/*
 * Stand-in for org.webrtc (the WebRTC Android library): its native media engine, camera and
 * renderer cannot run here. This plain stand-in lets the call flow run: a local or remote video track and the sinks it feeds.
 */
package org.webrtc;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class VideoTrack {
    final String id;
    final VideoSource source;
    final Set<VideoSink> sinks = new CopyOnWriteArraySet<>();
    boolean enabled = true;

    VideoTrack(String id, VideoSource source) {
        this.id = id;
        this.source = source;
    }

    public void addSink(VideoSink sink) {
        sinks.add(sink);
    }

    public void removeSink(VideoSink sink) {
        sinks.remove(sink);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
