package com.selsario.rtcphonesdk;

import org.webrtc.SurfaceViewRenderer;

/**
 * One remote user of a call as webRTCCallManager tracks it: the user ID, the media channel
 * ("peerchannel"), the command channel ("channel" of showvideo/addvideo) and the bound view.
 */
public class CallClientInfo {
    public String userID;
    public String channelID;
    public String commandChannelID;
    public SurfaceViewRenderer videoView;

    public void updateChannel(String channel) {
        channelID = channel;
    }

    public void updateCommandChannel(String channel) {
        commandChannelID = channel;
    }

    public void updateVideoView(SurfaceViewRenderer view) {
        videoView = view;
    }
}
