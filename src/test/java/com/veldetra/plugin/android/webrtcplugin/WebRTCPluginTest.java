package com.veldetra.plugin.android.webrtcplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.galsaro.mbank.MainActivity;
import com.galsaro.mbank.R;
import com.selsario.rtcphonesdk.webRTCCallManager;
import com.selsario.rtcphonesdk.webRTCPeerConnectionHandler;
import com.squareup.picasso.PicassoProvider;

import org.apache.cordova.PageHost;
import org.apache.cordova.PluginResult;
import org.java_websocket.WebSocket;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPackageManager;
import org.webrtc.PeerConnection;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;

import standin.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class WebRTCPluginTest {
    private MainActivity main;
    private MediaServer server;
    private String phoneServer;

    @Before
    public void setUp() throws Exception {
        // Android creates the app's declared content providers at its start; Robolectric leaves it to the host
        Robolectric.setupContentProvider(PicassoProvider.class);
        main = PageHost.start(Intent.ACTION_MAIN).get();
        ShadowPackageManager pm = shadowOf(main.getPackageManager());
        pm.setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        pm.setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        PageHost.refuse();
        server = new MediaServer(500);
        phoneServer = server.begin();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private static JSONArray request(String phoneServer, String waitingNo, String restrictWaitingNo) throws Exception {
        return new JSONArray().put(new JSONObject().put("callerNum", "0912345678").put("calleeNum", "8001")
                .put("phoneServer", phoneServer).put("module", "p2px").put("userData", "case=A17")
                .put("waitingNo", waitingNo).put("waitingTime", "30").put("restrictWaitingNo", restrictWaitingNo)
                .put("videoAuthKey", "K-42"));
    }

    private static JSONObject answer(List<PluginResult> results) throws Exception {
        assertEquals(1, results.size());
        assertEquals(PluginResult.Status.OK.ordinal(), results.get(0).getStatus());
        return new JSONObject(results.get(0).getMessage());
    }

    private static void none(List<PluginResult> results) {
        assertTrue(results.isEmpty() ? "" : results.get(0).getMessage(), results.isEmpty());
    }

    private JSONObject exec(JSONArray args) throws Exception {
        return answer(PageHost.exec(main, "WebRTCPlugin", "makeVideoCall", args, 30000));
    }

    /** The page asks for a call and the call screen shows. */
    private callingViewActivity open(JSONArray args) {
        none(PageHost.exec(main, "WebRTCPlugin", "makeVideoCall", args, 0));
        none(PageHost.await(main, 30000, () -> PageHost.shown() != null));
        return (callingViewActivity) PageHost.shown();
    }

    /** Opens the call screen and waits until the agent's video joined and the picture shows. */
    private callingViewActivity callUntilVideo() throws Exception {
        callingViewActivity call = open(request(phoneServer, "0", "5"));
        none(PageHost.await(main, 30000, () -> {
            // the clock moves on, for Picasso's batching
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return call.videoAgentImage != null && call.videoAgentImage.getDrawable() != null;
        }));
        assertNotNull(call.videoAgentImage.getDrawable());
        return call;
    }

    private JSONObject received(String action) {
        for (JSONObject message : server.received) {
            if (message.optString("action").equals(action)) {
                return message;
            }
        }
        return null;
    }

    @Test
    public void deviceAndPermissionChecksAnswerWithTheirCodes() throws Exception {
        ShadowPackageManager pm = shadowOf(main.getPackageManager());
        pm.setSystemFeature(PackageManager.FEATURE_MICROPHONE, false);
        JSONObject noMic = exec(request(phoneServer, "0", "5"));
        assertEquals("6", noMic.getString("videoCallEndType"));
        assertEquals("無麥克風", noMic.getString("cause"));
        assertEquals("K-42", noMic.getString("videoAuthKey"));
        pm.setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        pm.setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false);
        assertEquals("無視訊鏡頭", exec(request(phoneServer, "0", "5")).getString("cause"));
        pm.setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);

        PageHost.refuse(Manifest.permission.RECORD_AUDIO);
        JSONObject noAudio = exec(request(phoneServer, "0", "5"));
        assertEquals("3", noAudio.getString("videoCallEndType"));
        assertEquals("無授權使用麥克風", noAudio.getString("cause"));
        PageHost.refuse(Manifest.permission.CAMERA);
        JSONObject noCamera = exec(request(phoneServer, "0", "5"));
        assertEquals("4", noCamera.getString("videoCallEndType"));
        assertEquals("無授權使用鏡頭", noCamera.getString("cause"));
        assertNull(PageHost.shown());

        // once both are granted, a request that lacks a value is answered with an error
        PageHost.refuse();
        JSONArray noModule = request(phoneServer, "0", "5");
        noModule.getJSONObject(0).remove("module");
        List<PluginResult> error = PageHost.exec(main, "WebRTCPlugin", "makeVideoCall", noModule, 30000);
        assertEquals(PluginResult.Status.ERROR.ordinal(), error.get(0).getStatus());
        assertTrue(error.get(0).getMessage().contains("module"));
        assertTrue(server.received.isEmpty());
    }

    @Test
    public void callEndsByTheUserAfterVideoWithItsFiguresAndLogs() throws Exception {
        callingViewActivity call = callUntilVideo();
        assertEquals(View.VISIBLE, call.localVideoView.getVisibility());
        assertEquals(View.INVISIBLE, call.videoSpeedWarnLabel.getVisibility());
        webRTCPeerConnectionHandler media = webRTCCallManager.getInstance().theWebRTCManager.theMainPeerConnectionHandler;
        assertEquals(PeerConnection.SignalingState.STABLE, media.thePeerconnection.signalingState());
        assertNotNull(media.remoteVideoTrack);
        JSONObject offer = received("offer");
        assertEquals("0912345678", offer.getString("caller"));
        assertEquals("8001", offer.getString("callee"));
        assertEquals("p2px", offer.getString("module"));
        assertEquals("case=A17", offer.getString("meta"));
        assertEquals("2", offer.getString("medium"));
        String sdp = offer.getJSONObject("offer").getString("sdp");
        assertTrue(sdp, sdp.contains("m=video") && sdp.contains("a=imageattr:96 send [x=1024,y=720]") && sdp.contains("a=sendrecv"));
        assertEquals("Audio_Speaker", received("event").getString("event"));
        // the page hears the call's stages, and every 4 minutes the session is kept
        assertTrue(PageHost.lastLoaded(main).startsWith("javascript:WL.App.__nativeAction(\"videoApplyLog\""));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(240));
        assertEquals("javascript:WL.App.__nativeAction(\"keepSession\",{})", PageHost.lastLoaded(main));
        assertTrue(call.txtCallState.getText().toString().matches("範例公司客服專員 \\d\\d:\\d\\d"));

        call.btnHangup.performClick();
        JSONObject rs = answer(PageHost.await(main, 10000, () -> false));
        assertEquals("1", rs.getString("videoCallEndType"));
        assertEquals("self release", rs.getString("cause"));
        assertEquals("K-42", rs.getString("videoAuthKey"));
        assertTrue(rs.toString(), Integer.parseInt(rs.getString("phoneTime")) > 200);
        assertTrue(rs.getString("callEndTime").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        JSONObject quality = rs.getJSONObject("callQuality");
        assertTrue(quality.getDouble("myJitterMin") <= quality.getDouble("myJitterAvg"));
        assertTrue(quality.getDouble("myJitterAvg") <= quality.getDouble("myJitterMax"));
        assertEquals(0, quality.getInt("peerPckLossMax"));
        String released = rs.getString("roomId") + " release normal release";
        assertTrue(PageHost.await(main, 30000, () -> server.endings.contains(released)).isEmpty());
        String log = PageHost.lastLoaded(main);
        assertTrue(log, log.contains("\"event\":\"release\"") && log.contains("\"cause\":\"self release\""));
        assertNull(PageHost.shown());
    }

    @Test
    public void serverReleaseEndsTheCallWithItsCause() throws Exception {
        callUntilVideo();
        server.release("resource not available");
        JSONObject unavailable = answer(PageHost.await(main, 30000, () -> false));
        assertEquals("8", unavailable.getString("videoCallEndType"));
        assertEquals("resource not available", unavailable.getString("cause"));

        // a release without a cause ends a second call at once, as a remote release
        callUntilVideo();
        server.release("");
        JSONObject plain = answer(PageHost.await(main, 30000, () -> false));
        assertEquals("2", plain.getString("videoCallEndType"));
        assertEquals("", plain.getString("cause"));
        assertEquals(2, server.endings.size());
    }

    @Test
    public void waitingNumberPicksTheLayoutAndEarlyHangupOrBackAnswersZero() throws Exception {
        // the server takes the call and no agent ever answers it: the call waits until the user
        // leaves (an unreachable server would end it on its own 1.5 s after the screen opened)
        server.shutdown();
        server = new MediaServer(500) {
            @Override
            public void onMessage(WebSocket conn, String text) {
            }
        };
        String waiting = server.begin();
        String[][] cases = {{"3", "5", "queue"}, {"0", "5", "connect"}, {"6", "5", "back"}};
        for (String[] c : cases) {
            callingViewActivity call = open(request(waiting, c[0], c[1]));
            boolean queue = c[2].equals("queue");
            assertEquals(queue, call.findViewById(R.id.queueRippleView) != null);
            assertEquals(!queue, call.findViewById(R.id.connectRippleView) != null);
            if (queue) {
                assertEquals("你是第 3 順位", ((TextView) call.findViewById(R.id.queueRankLabel)).getText().toString());
                call.findViewById(R.id.queueBtnHangup).performClick();
            } else if (c[2].equals("connect")) {
                call.findViewById(R.id.connectBtnHangup).performClick();
            } else {
                call.onBackPressed();
            }
            JSONObject rs = answer(PageHost.await(main, 30000, () -> false));
            assertEquals(c[2], "0", rs.getString("videoCallEndType"));
            assertEquals("self release", rs.getString("cause"));
            assertEquals("", rs.getString("roomId"));
        }
    }

    @Test
    public void unreachableServerEndsWithNine() throws Exception {
        int closed;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        JSONObject rs = exec(request("localhost:" + closed, "0", "5"));
        assertEquals("9", rs.getString("videoCallEndType"));
        assertEquals("open timeout", rs.getString("cause"));
        assertEquals("", rs.getString("serverConnectSuccessTime"));
        assertNull(PageHost.shown());
    }
}
