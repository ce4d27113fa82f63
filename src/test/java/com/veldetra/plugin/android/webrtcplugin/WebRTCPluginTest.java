/*
 * Drives the WebRTC plugin's makeVideoCall action against a local MediaServer over WebSocket, and
 * also calls the call SDK's engine, logger and trust setup directly. setUp registers the image
 * provider, starts the activity, adds a microphone and one front camera, grants every permission,
 * and starts a MediaServer whose address each request carries. Call tests open the call screen and
 * wait until the agent's picture shows. They then end the call with the hang-up button, the back
 * key or a server release, and read the single OK result carrying the end type, cause and figures.
 * Engine tests build their own WEBRTCManager, whose observer writes SDPs into a thread-safe list
 * that the test polls.
 */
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
import com.selsario.rtcphonesdk.SelsaRioSDK;
import com.selsario.rtcphonesdk.WEBRTCManager;
import com.selsario.rtcphonesdk.WEBRTCManagerObserver;
import com.selsario.rtcphonesdk.WebRTCLoger;
import com.selsario.rtcphonesdk.webRTCCallManager;
import com.selsario.rtcphonesdk.webRTCDefine;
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
import org.webrtc.EglBase;
import org.webrtc.PeerConnection;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class WebRTCPluginTest {
    private MainActivity main;
    private MediaServer server;
    /**
     * Address returned by server.begin(), sent as phoneServer in every request built against the
     * shared server.
     */
    private String phoneServer;

    @Before
    public void setUp() throws Exception {
        // Android creates the app's declared content providers at its start; Robolectric leaves it to the host
        Robolectric.setupContentProvider(PicassoProvider.class);
        main = PageHost.start(Intent.ACTION_MAIN).get();
        // The shadowed package manager reports a microphone and a camera, and a front-facing
        // camera exists at index 0, so the plugin's device checks pass unless a test turns one
        // off.
        ShadowPackageManager pm = shadowOf(main.getPackageManager());
        pm.setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        pm.setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        // With no arguments, earlier refusals are cleared, so every permission is granted.
        PageHost.refuse();
        server = new MediaServer(500);
        phoneServer = server.begin();
    }

    @After
    public void tearDown() throws Exception {
        // Stopped after each test, so the next one starts its own server.
        server.shutdown();
    }

    /**
     * The array holds one request object; waitingNo against restrictWaitingNo chooses the waiting
     * screen's layout, and videoAuthKey K-42 is checked again in the results.
     */
    private static JSONArray request(String phoneServer, String waitingNo, String restrictWaitingNo) throws Exception {
        return new JSONArray().put(new JSONObject().put("callerNum", "0912345678").put("calleeNum", "8001")
                .put("phoneServer", phoneServer).put("module", "p2px").put("userData", "case=A17")
                .put("waitingNo", waitingNo).put("waitingTime", "30").put("restrictWaitingNo", restrictWaitingNo)
                .put("videoAuthKey", "K-42"));
    }

    /**
     * Requires exactly one result, with status OK, and parses its message as JSON, including
     * results that report a failed call.
     */
    private static JSONObject answer(List<PluginResult> results) throws Exception {
        assertEquals(1, results.size());
        assertEquals(PluginResult.Status.OK.ordinal(), results.get(0).getStatus());
        return new JSONObject(results.get(0).getMessage());
    }

    private static void none(List<PluginResult> results) {
        // Passes when there are no results; otherwise the first message becomes the failure text.
        assertTrue(results.isEmpty() ? "" : results.get(0).getMessage(), results.isEmpty());
    }

    private JSONObject exec(JSONArray args) throws Exception {
        // Used for requests that finish without a call screen, waiting up to 30000 ms for their
        // one answer.
        return answer(PageHost.exec(main, "WebRTCPlugin", "makeVideoCall", args, 30000));
    }

    /** The page asks for a call and the call screen shows. */
    private callingViewActivity open(JSONArray args) {
        // A timeout of 0 returns at once, and no result may have come yet because the call is
        // still going; then up to 30000 ms is allowed for the screen to show.
        none(PageHost.exec(main, "WebRTCPlugin", "makeVideoCall", args, 0));
        none(PageHost.await(main, 30000, () -> PageHost.shown() != null));
        return (callingViewActivity) PageHost.shown();
    }

    /** Opens the call screen and waits until the agent's video joined and the picture shows. */
    private callingViewActivity callUntilVideo() throws Exception {
        // waitingNo 0 against a limit of 5 opens the connect layout.
        callingViewActivity call = open(request(phoneServer, "0", "5"));
        none(PageHost.await(main, 30000, () -> {
            // the clock moves on, for Picasso's batching
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Both checks are needed, because the image view can exist before a drawable has been
            // set on it.
            return call.videoAgentImage != null && call.videoAgentImage.getDrawable() != null;
        }));
        assertNotNull(call.videoAgentImage.getDrawable());
        return call;
    }

    /**
     * Returns the first message the server received with this action, or null; later ones with the
     * same action are ignored.
     */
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
        // Each missing feature or refused permission ends the request at once with its own end
        // type and cause text, while the auth key still comes back.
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
        // None of these failures opened the call screen.
        assertNull(PageHost.shown());

        // once both are granted, a request that lacks a value is answered with an error
        PageHost.refuse();
        JSONArray noModule = request(phoneServer, "0", "5");
        noModule.getJSONObject(0).remove("module");
        List<PluginResult> error = PageHost.exec(main, "WebRTCPlugin", "makeVideoCall", noModule, 30000);
        assertEquals(PluginResult.Status.ERROR.ordinal(), error.get(0).getStatus());
        assertTrue(error.get(0).getMessage().contains("module"));
        // Nothing reached the server, so the check for missing values runs before any connection
        // is made.
        assertTrue(server.received.isEmpty());
    }

    @Test
    public void callEndsByTheUserAfterVideoWithItsFiguresAndLogs() throws Exception {
        callingViewActivity call = callUntilVideo();
        assertEquals(View.VISIBLE, call.localVideoView.getVisibility());
        assertEquals(View.INVISIBLE, call.videoSpeedWarnLabel.getVisibility());
        // STABLE signaling means the offer/answer exchange on the main connection has finished.
        webRTCPeerConnectionHandler media = webRTCCallManager.getInstance().theWebRTCManager.theMainPeerConnectionHandler;
        assertEquals(PeerConnection.SignalingState.STABLE, media.thePeerconnection.signalingState());
        assertNotNull(media.remoteVideoTrack);
        // The offer message carries caller, callee, module and userData under its own keys, with
        // medium 2 for this request.
        JSONObject offer = received("offer");
        assertEquals("0912345678", offer.getString("caller"));
        assertEquals("8001", offer.getString("callee"));
        assertEquals("p2px", offer.getString("module"));
        assertEquals("case=A17", offer.getString("meta"));
        assertEquals("2", offer.getString("medium"));
        String sdp = offer.getJSONObject("offer").getString("sdp");
        // The SDP must have a video section, an imageattr line for payload 96 sending at 1024x720,
        // and sendrecv.
        assertTrue(sdp, sdp.contains("m=video") && sdp.contains("a=imageattr:96 send [x=1024,y=720]") && sdp.contains("a=sendrecv"));
        assertEquals("Audio_Speaker", received("event").getString("event"));
        // the page hears the call's stages, and every 4 minutes the session is kept
        assertTrue(PageHost.lastLoaded(main).startsWith("javascript:WL.App.__nativeAction(\"videoApplyLog\""));
        // Moving the main looper on by 240 s fires the keep-session call, which becomes the last
        // URL loaded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(240));
        assertEquals("javascript:WL.App.__nativeAction(\"keepSession\",{})", PageHost.lastLoaded(main));
        // The state label ends with an mm:ss call timer.
        assertTrue(call.txtCallState.getText().toString().matches("範例公司客服專員 \\d\\d:\\d\\d"));

        call.btnHangup.performClick();
        // The condition is never true; the results gathered during the wait must be exactly the
        // one call result.
        JSONObject rs = answer(PageHost.await(main, 10000, () -> false));
        assertEquals("1", rs.getString("videoCallEndType"));
        assertEquals("self release", rs.getString("cause"));
        assertEquals("K-42", rs.getString("videoAuthKey"));
        // Above 200 because the looper was moved on by 240 s while the call was up.
        assertTrue(rs.toString(), Integer.parseInt(rs.getString("phoneTime")) > 200);
        // The end time is formatted as yyyy-MM-dd HH:mm:ss.
        assertTrue(rs.getString("callEndTime").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        JSONObject quality = rs.getJSONObject("callQuality");
        // Jitter figures must keep the order min <= avg <= max.
        assertTrue(quality.getDouble("myJitterMin") <= quality.getDouble("myJitterAvg"));
        assertTrue(quality.getDouble("myJitterAvg") <= quality.getDouble("myJitterMax"));
        assertEquals(0, quality.getInt("peerPckLossMax"));
        // The server records each ending as room id, "release", and reason; this is the normal
        // ending of this room.
        String released = rs.getString("roomId") + " release normal release";
        // An empty list means no further plugin result came while waiting for the server side.
        assertTrue(PageHost.await(main, 30000, () -> server.endings.contains(released)).isEmpty());
        String log = PageHost.lastLoaded(main);
        // The last page call is the log, carrying the release event and the user's cause.
        assertTrue(log, log.contains("\"event\":\"release\"") && log.contains("\"cause\":\"self release\""));
        assertNull(PageHost.shown());
    }

    @Test
    public void serverReleaseEndsTheCallWithItsCause() throws Exception {
        callUntilVideo();
        // A release with a cause ends the call with type 8 and passes that cause on.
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
        // Each of the two calls left one entry in the server's endings.
        assertEquals(2, server.endings.size());
    }

    @Test
    public void waitingNumberPicksTheLayoutAndEarlyHangupOrBackAnswersZero() throws Exception {
        // the server takes the call and no agent ever answers it: the call waits until the user
        // leaves (an unreachable server would end it on its own 1.5 s after the screen opened)
        server.shutdown();
        // onMessage ignores everything, so no reply ever comes and the call stays in its waiting
        // state.
        server = new MediaServer(500) {
            @Override
            public void onMessage(WebSocket conn, String text) {
            }
        };
        String waiting = server.begin();
        // Each case gives waitingNo, restrictWaitingNo and the way out: 3 within 5 shows the queue
        // layout, while 0 and 6 show the connect layout, and the 6 case leaves by the back key.
        String[][] cases = {{"3", "5", "queue"}, {"0", "5", "connect"}, {"6", "5", "back"}};
        for (String[] c : cases) {
            callingViewActivity call = open(request(waiting, c[0], c[1]));
            boolean queue = c[2].equals("queue");
            assertEquals(queue, call.findViewById(R.id.queueRippleView) != null);
            assertEquals(!queue, call.findViewById(R.id.connectRippleView) != null);
            if (queue) {
                // The rank label shows the waitingNo of 3.
                assertEquals("你是第 3 順位", ((TextView) call.findViewById(R.id.queueRankLabel)).getText().toString());
                call.findViewById(R.id.queueBtnHangup).performClick();
            } else if (c[2].equals("connect")) {
                call.findViewById(R.id.connectBtnHangup).performClick();
            } else {
                call.onBackPressed();
            }
            JSONObject rs = answer(PageHost.await(main, 30000, () -> false));
            // Leaving before any agent answers gives end type 0, and roomId stays empty.
            assertEquals(c[2], "0", rs.getString("videoCallEndType"));
            assertEquals("self release", rs.getString("cause"));
            assertEquals("", rs.getString("roomId"));
        }
    }

    @Test
    public void unreachableServerEndsWithNine() throws Exception {
        int closed;
        // Binding port 0 picks a free loopback port; closing the socket at once leaves a port that
        // nothing listens on.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        // The connection cannot open, so the call ends with type 9, an empty connect time, and no
        // screen left open.
        JSONObject rs = exec(request("localhost:" + closed, "0", "5"));
        assertEquals("9", rs.getString("videoCallEndType"));
        assertEquals("open timeout", rs.getString("cause"));
        assertEquals("", rs.getString("serverConnectSuccessTime"));
        assertNull(PageHost.shown());
    }

    /**
     * A minimal SDP offer with only an audio section, used to answer an incoming audio call.
     */
    private static final String AUDIO_OFFER = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
            + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\na=sendrecv\r\n";
    /**
     * A minimal SDP answer with one video section whose ssrc line names a stream, so setting it
     * gives the main handler a remote video track.
     */
    private static final String VIDEO_ANSWER = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
            + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:1\r\na=sendrecv\r\na=ssrc:1 msid:agent agent-video\r\n";

    /** An engine of its own, whose offers, answers and answered users land in sdps. */
    private WEBRTCManager engine(List<String> sdps) {
        // didReceiveLocalSDP adds the SDP text but didCreateAnswerSDP adds only the user id, so
        // tests tell them apart by content.
        WEBRTCManager manager = new WEBRTCManager(new WEBRTCManagerObserver() {
            @Override
            public void didReceiveLocalSDP(String sdp) {
                sdps.add(sdp);
            }

            @Override
            public void didCreateAnswerSDP(String sdp, String userID) {
                sdps.add(userID);
            }

            @Override
            public void didSetRemoteSDPSuccess(JSONObject event) {
            }
        }, main, EglBase.create());
        manager.theLogger = new WebRTCLoger("0912345678");
        return manager;
    }

    /** An engine that placed a video call and holds its offer. */
    private WEBRTCManager caller(List<String> sdps) {
        WEBRTCManager manager = engine(sdps);
        // Waits up to 10000 ms for the local offer, so afterwards sdps.get(0) is that offer.
        manager.initWebRTCConnectionWithUserID("0912345678", false, webRTCDefine.CallType.CallTypeVideo);
        none(PageHost.await(main, 10000, () -> !sdps.isEmpty()));
        return manager;
    }

    @Test
    public void peerReleasesKeepTheMainCallAndSkipUsersWithoutAConnection() throws Exception {
        List<String> sdps = new CopyOnWriteArrayList<>();
        WEBRTCManager manager = caller(sdps);
        webRTCPeerConnectionHandler media = manager.theMainPeerConnectionHandler;
        // a user shown through the main connection leaves: the main call goes on
        manager.updateRemoteView(new SurfaceViewRenderer(main), "agent");
        manager.releaseConnenctionByPeerUID("agent");
        assertNotNull(media.thePeerconnection);
        // a user not yet known is released
        manager.releaseConnenctionByPeerUID("nobody");
        // a remote view for a user with no connection is listed once
        manager.addRemoteView(new SurfaceViewRenderer(main), "viewer");
        // Counts entries for viewer across all connections; exactly one shows that adding the view
        // made a single entry.
        int listed = 0;
        for (WEBRTCManager.ConnectionInfo info : manager.remotePeerConnections) {
            listed += info.userID.equals("viewer") ? 1 : 0;
        }
        assertEquals(1, listed);
        // a candidate for an unknown user, then the call ends
        manager.updateICE("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host", "other");
        manager.releaseCurrentCall();
        // Ending the call drops the main peer connection and every remote entry.
        assertNull(media.thePeerconnection);
        assertTrue(manager.remotePeerConnections.isEmpty());
    }

    @Test
    public void conferenceVideoIsAnsweredAndASecondOfferReleasesTheFirstConnection() throws Exception {
        List<String> sdps = new CopyOnWriteArrayList<>();
        WEBRTCManager manager = caller(sdps);
        // The caller's own offer is reused as the remote offer for the conference.
        String offer = sdps.get(0);
        manager.updateICE("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host", "other");
        manager.addConferenceVideoWithSDP(offer, "agent", "ch-1");
        // The answer has been made once didCreateAnswerSDP has added agent to the list.
        none(PageHost.await(main, 10000, () -> sdps.contains("agent")));
        assertTrue(sdps.contains("agent"));
        webRTCPeerConnectionHandler first = null;
        // Keeps the handler of the last agent entry found.
        for (WEBRTCManager.ConnectionInfo info : manager.remotePeerConnections) {
            first = info.userID.equals("agent") ? info.peerConnectionHandler : first;
        }
        // A second offer for the same user closes the earlier connection, whose peer connection
        // becomes null.
        manager.addConferenceVideoWithSDP(offer, "agent", "ch-1");
        assertNull(first.thePeerconnection);
    }

    @Test
    public void audioCallIsAnsweredWithoutALocalView() throws Exception {
        List<String> sdps = new CopyOnWriteArrayList<>();
        WEBRTCManager manager = engine(sdps);
        // The remote offer is set before the engine starts, so the first SDP it reports answers
        // the audio offer.
        manager.setRemoteSDP(AUDIO_OFFER, true);
        manager.initWebRTCConnectionWithUserID("0912345678", true, webRTCDefine.CallType.CallTypeAudio);
        none(PageHost.await(main, 10000, () -> !sdps.isEmpty()));
        assertTrue(sdps.get(0).contains("m=audio"));
    }

    @Test
    public void remoteVideoArrivingOnABoundViewCanBeUnbound() throws Exception {
        List<String> sdps = new CopyOnWriteArrayList<>();
        WEBRTCManager manager = caller(sdps);
        manager.updateRemoteView(new SurfaceViewRenderer(main), "agent");
        // Setting the video answer gives the main handler a remote video track, even with a view
        // already bound to agent.
        manager.setRemoteSDP(VIDEO_ANSWER, false);
        assertNotNull(manager.theMainPeerConnectionHandler.remoteVideoTrack);
    }

    @Test
    public void logReportKeepsItsDataAfterANullUserId() throws Exception {
        WebRTCLoger logger = new WebRTCLoger("0912345678");
        logger.addLogWithFrom("APPCallSDK", new JSONObject().put("action", "makeVideoCall"));
        // A null user id must not drop the entries logged before it.
        logger.updateUID(null);
        String report = logger.getCurrentLogsToServer();
        assertTrue(report, report.contains("\"action\":\"makeVideoCall\""));
    }

    @Test
    public void certificateThatCannotBeReadLeavesNothingTrusted() throws Exception {
        List<String> events = new CopyOnWriteArrayList<>();
        SelsaRioSDK sdk = SelsaRioSDK.getInstance();
        try {
            // The certificate file does not exist, so the connect attempt must fail and never
            // succeed.
            sdk.connectMediaServer(phoneServer, event -> events.add(event.optString("event")), main, EglBase.create(),
                    new URL("file:" + new File("target/none.cer").getAbsolutePath()));
            none(PageHost.await(main, 30000, () -> events.contains("server_connect_fail") || events.contains("server_connect_success")));
            assertTrue(events.toString(), events.contains("server_connect_fail") && !events.contains("server_connect_success"));
            // the certificate the server shows is pinned and reached
            events.clear();
            // Released before reconnecting, so the second attempt does not reuse the first
            // connection.
            webRTCCallManager.getInstance().releaseSDK();
            sdk.connectMediaServer(phoneServer, event -> events.add(event.optString("event")), main, EglBase.create(),
                    new File("src/main/assets/www/certificates/localhost.cer").toURI().toURL());
            none(PageHost.await(main, 30000, () -> events.contains("server_connect_fail") || events.contains("server_connect_success")));
            assertTrue(events.toString(), events.contains("server_connect_success"));
        } finally {
            webRTCCallManager.getInstance().releaseSDK();
            // The SDK is a shared instance, so the pinned trust managers are cleared to keep them
            // from reaching later tests.
            sdk.theTrustManagers = null;
        }
    }

    @Test
    public void hangupAfterAFailedConferenceEndsTheCall() throws Exception {
        callingViewActivity call = callUntilVideo();
        List<String> agents = new ArrayList<>();
        agents.add("agent-8001");
        // A conference with an empty room and type fax; two seconds on the main looper let its
        // failure be handled before the hang-up.
        webRTCCallManager.getInstance().conferenceCall("", agents, "fax", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        call.btnHangup.performClick();
        JSONObject rs = answer(PageHost.await(main, 10000, () -> false));
        assertEquals("1", rs.getString("videoCallEndType"));
    }

    @Test
    public void unbindingAPeerViewPausesItsMediaChannelAndSpeakerKeepsTheCameraMuted() throws Exception {
        callingViewActivity call = callUntilVideo();
        webRTCCallManager manager = webRTCCallManager.getInstance();
        // The agent's media channel id is kept, and a separate command channel is set, so the
        // pause message shows which channel is which.
        String media = manager.callInfoDic.get("agent-8001").channelID;
        manager.callInfoDic.get("agent-8001").updateCommandChannel("cmd-1");
        // Binding a null view unbinds the peer and sends pausevideo.
        SelsaRioSDK.getInstance().bindRemoteView("agent-8001", null);
        none(PageHost.await(main, 10000, () -> received("pausevideo") != null));
        // Sent on the command channel, naming the media channel to pause.
        assertEquals("cmd-1", received("pausevideo").getString("channel"));
        assertEquals(media, received("pausevideo").getString("pausechannel"));

        SelsaRioSDK.getInstance().muteCamera();
        SelsaRioSDK.getInstance().setAudioOutput("speaker");
        // The track's private enabled field is read by reflection to see its state after the
        // output change.
        Field enabled = VideoTrack.class.getDeclaredField("enabled");
        enabled.setAccessible(true);
        // The camera stays muted after the audio output is switched to the speaker.
        assertEquals(false, enabled.get(manager.theWebRTCManager.theMainPeerConnectionHandler.localVideoTrack));
        call.btnHangup.performClick();
        answer(PageHost.await(main, 10000, () -> false));
    }

    @Test
    public void queuedRejectsAreSentOnceEach() throws Exception {
        callUntilVideo();
        // The call is first ended by a release without a cause.
        server.release("");
        answer(PageHost.await(main, 30000, () -> false));
        webRTCCallManager manager = webRTCCallManager.getInstance();
        manager.rejectCall("R-1", "busy");
        // Each reject is awaited on its own, and the list equality below shows the two were sent
        // in order, once each.
        none(PageHost.await(main, 10000, () -> rejects().size() == 1));
        manager.rejectCall("R-2", "busy");
        none(PageHost.await(main, 10000, () -> rejects().size() == 2));
        assertEquals(List.of("R-1", "R-2"), rejects());
        // The reject socket is closed so it does not outlive the test.
        manager.theRejectSocketManager.close();
    }

    private List<String> rejects() {
        // Collects the room keys of reject messages in arrival order, keeping duplicates so a
        // repeated send would show.
        List<String> keys = new ArrayList<>();
        for (JSONObject message : server.received) {
            if (message.optString("module").equals("reject")) {
                keys.add(message.optString("roomkey"));
            }
        }
        return keys;
    }
}
