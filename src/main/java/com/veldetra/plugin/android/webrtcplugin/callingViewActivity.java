/*
 * Runs a single video call screen. onCreate reads the caller, callee, server and queue details
 * from the intent extras, shows either a queue layout or a connecting layout, and asks the SDK
 * singleton to connect to the media server with event_callback as observer. From then on the
 * callback drives the call: server_connect_success places the call, dtls_connect starts the wait
 * and keep-session timers, a video Join switches to the calling layout and starts the talk timer,
 * and a release or connect failure ends it. releaseCall runs once, guarded by isRelease, and
 * returns the rsData JSON as the activity result; every timer runs through mHandler on the main
 * looper.
 */
package com.veldetra.plugin.android.webrtcplugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.galsaro.mbank.MainActivity;
import com.galsaro.mbank.R;
import com.selsario.rtcphonesdk.SelsaRioSDK;
import com.selsario.rtcphonesdk.SelsaRioSDKObserver;
import com.selsario.rtcphonesdk.webRTCCallManager;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.SurfaceViewRenderer;

public class callingViewActivity extends Activity {

    public static final String TAG = "callingViewActivity";
    public static int REQUEST_CODE = 1;
    public String strCaller = "";
    public String strCallee = "";

    public String serverURI = "";
    public String strModule = "";
    public String strUserData = "";
    public ImageButton btnHangup;
    public TextView txtCallState;
    public ImageView videoAgentImage, queueRippleView, connectRippleView;
    public TextView queueRankLabel, videoLabelTitle1, videoLabelTitle2, videoAgentLabel, videoAgentYearLabel, videoSpeedWarnLabel;
    public EglBase rootEglBase;
    public SurfaceViewRenderer localVideoView;
    public ImageButton queueBtnHangup, connectBtnHangup;

    /**
     * Queue values arrive as strings and are parsed as integers in onCreate to choose the first
     * layout.
     */
    public String waitingNo = "";
    public String waitingTime = "";
    public String restrictWaitingNo = "";
    public String videoAuthKey = "";
    /**
     * Empty until the call ends. The codes set here are "0" or "1" for a self release (by whether
     * talk time was counted), "2" for a remote release, "8" for "resource not available" and "9"
     * for a failed server connection.
     */
    public String videoCallEndType = "";
    public String cause = "";
    public String roomId = "";
    public String serverConnectSuccessTime = "";
    public String callStartTime = "";
    public String videoServiceEntryTime = "";
    public String callEndTime = "";
    /**
     * Holds the twelve quality keys, all zero until the first resolution event replaces them.
     */
    public JSONObject callQuality = null;
    /**
     * phoneTime counts seconds since the video Join; completeTime counts seconds since
     * dtls_connect. Both are read when the call ends.
     */
    public int phoneTime = 0;
    public int completeTime = 0;
    /**
     * Every sample of the call is kept, so the min, max and average are recomputed over the whole
     * call on each new sample.
     */
    public ArrayList<Integer> myJitterArray = new ArrayList<Integer>();
    public ArrayList<Integer> myPckLossArray = new ArrayList<Integer>();
    public ArrayList<Integer> peerJitterArray = new ArrayList<Integer>();
    public ArrayList<Integer> peerPckLossArray = new ArrayList<Integer>();

    /**
     * These are filled while an event is handled and sent by videoApplyLog. That method clears
     * event, source and cause but not stage, so the last stage carries over into later log
     * records.
     */
    public String log_event = "";
    public String log_source = "";
    public String log_stage = "";
    public String log_cause = "";

    /**
     * Set on the first releaseCall; later releases and SDK events are ignored once it is true.
     */
    public boolean isRelease = false;

    public static final int MSG_COMPLETE_TIMECOUNT = 100;
    public static final int MSG_PHONE_TIMECOUNT = 101;
    public static final int MSG_KEEP_SESSION_TIMECOUNT = 102;
    /**
     * 4 * 60 * 1000 = 240000 ms, so keepSession fires every four minutes after dtls_connect.
     */
    public static final int KEEP_SESSION_TIME = 4*60*1000; //ms

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Bundle bundle = this.getIntent().getExtras();
        strCaller = bundle.getString("callerNum");
        strCallee = bundle.getString("calleeNum");
        strModule = bundle.getString("module");
        serverURI = bundle.getString("phoneServer");
        strUserData = bundle.getString("userData");

        waitingNo = bundle.getString("waitingNo");
        waitingTime = bundle.getString("waitingTime");
        restrictWaitingNo = bundle.getString("restrictWaitingNo");
        videoAuthKey = bundle.getString("videoAuthKey");

        isRelease = false;
        // Filled before any event arrives, so rsData still carries zeros for a call that produced
        // no samples.
        initCallQuality();

        // The queue view is shown only when the rank is from 1 to restrictWaitingNo inclusive. For
        // example, waitingNo "3" with restrictWaitingNo "5" gives the queue view, while "0" or "6"
        // gives the connect view.
        if(Integer.parseInt(waitingNo) > 0 && Integer.parseInt(waitingNo) <= Integer.parseInt(restrictWaitingNo)) {
            setContentView(R.layout.activity_queueview);
            initQueueViewContent();
        }
        else {
            setContentView(R.layout.activity_connectview);
            initConnectViewContent();
        }
        try {


            // The same EGL context is later passed to the local renderer in setUIAction, so it
            // must exist before the video layout is shown.
            rootEglBase = EglBase.create();
            SelsaRioSDK.getInstance().connectMediaServer(serverURI, event_callback, this, rootEglBase);
        }
        catch (Exception e) {

        }


    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen ends the call; the flag check keeps the stop that follows finish()
        // from releasing a second time.
        if(!isRelease) {
            releaseCall();
        }
    }

    @Override
    public void onBackPressed() {
        // Back ends the call as the hang-up buttons do, so the result holds rsData before the
        // screen finishes.
        releaseCall();
    }

    private void initQueueViewContent() {
        queueRankLabel = this.findViewById(R.id.queueRankLabel);
        // The rank is inserted into HTML, so it is drawn in its own color between the two fixed
        // text pieces.
        queueRankLabel.setText(Html.fromHtml("<font color=\"#FFFFFF\">你是第</font><font color=\"#00FFFF\"> " + waitingNo + " </font><font color=\"#FFFFFF\">順位</font>"));

        queueRippleView = this.findViewById(R.id.queueRippleView);
        initRippleView(queueRippleView);

        queueBtnHangup = this.findViewById(R.id.queueBtnHangup);
        queueBtnHangup.setOnClickListener(clickListener);
    }

    private void initConnectViewContent() {
        connectRippleView = this.findViewById(R.id.connectRippleView);
        initRippleView(connectRippleView);

        connectBtnHangup = this.findViewById(R.id.connectBtnHangup);
        connectBtnHangup.setOnClickListener(clickListener);
    }

    private void initRippleView(ImageView rippleView) {
        // Scales from 10% to 130% around the view's centre once per second and repeats until
        // showVideoView clears it.
        Animation animation = new ScaleAnimation(0.1f, 1.3f, 0.1f, 1.3f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(1000);
        animation.setRepeatMode(Animation.RESTART);
        animation.setRepeatCount(Animation.INFINITE);
        rippleView.startAnimation(animation);
    }

    private void initCallQuality() {
        callQuality = new JSONObject();
        try {
            callQuality.put("myJitterMax", 0);
            callQuality.put("myJitterMin", 0);
            callQuality.put("myJitterAvg", 0);
            callQuality.put("myPckLossMax", 0);
            callQuality.put("myPckLossMin", 0);
            callQuality.put("myPckLossAvg", 0);
            callQuality.put("peerJitterMax", 0);
            callQuality.put("peerJitterMin", 0);
            callQuality.put("peerJitterAvg", 0);
            callQuality.put("peerPckLossMax", 0);
            callQuality.put("peerPckLossMin", 0);
            callQuality.put("peerPckLossAvg", 0);
        }
        catch (JSONException e) {

        }
    }

    /**
     * Called only on a video Join. Only one of the two ripple views was set up, so both are
     * null-checked before their animations are stopped.
     */
    private void showVideoView() {
        if(queueRippleView != null) {
            queueRippleView.clearAnimation();
        }
        if(connectRippleView != null) {
            connectRippleView.clearAnimation();
        }
        setContentView(R.layout.activity_callingview);
        initUIObjectFromXML();
        setUIAction();

        // Binding comes after setUIAction, because the renderer must first be initialised with the
        // shared EGL context.
        SelsaRioSDK.getInstance().bindLocalView(localVideoView);
    }

    private void initUIObjectFromXML() {
        btnHangup = findViewById(R.id.btnHangup);
        localVideoView = findViewById(R.id.localView);
        txtCallState = findViewById(R.id.txtCallState);

        videoLabelTitle1 = this.findViewById(R.id.videoLabelTitle1);
        videoLabelTitle2 = this.findViewById(R.id.videoLabelTitle2);
        videoAgentLabel = this.findViewById(R.id.videoAgentLabel);
        videoAgentYearLabel = this.findViewById(R.id.videoAgentYearLabel);
        videoSpeedWarnLabel = this.findViewById(R.id.videoSpeedWarnLabel);
        videoAgentImage = this.findViewById(R.id.videoAgentImage);

        localVideoView.setVisibility(View.VISIBLE);
    }

    private void setUIAction() {
        localVideoView.init(rootEglBase.getEglBaseContext(), null);
        // Draws the local preview surface above the other surfaces of the window.
        localVideoView.setZOrderOnTop(true);

        btnHangup.setOnClickListener(clickListener);
    }

    /**
     * Shared by all three hang-up buttons, so every button ends the call the same way.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            releaseCall();
        }
    };

    private void releaseCall() {
        if(!isRelease) {
            isRelease = true;

            // An empty end type means neither a remote release nor a connect failure set one, so
            // the user ended the call. The SDK is told to release, and the code follows from the
            // talk time: phoneTime 0 (before video) gives "0", and 12 seconds of talk gives "1".
            // The self release is logged here because no SDK event logs it.
            if(videoCallEndType.equalsIgnoreCase("")) {
                SelsaRioSDK.getInstance().releaseCall("normal release");
                videoCallEndType = (phoneTime > 0 ? "1" : "0");
                cause = "self release";

                log_event = "release";
                log_cause = "self release";
                videoApplyLog();
            }
            // Stamped on every end path, including SDK releases and failures.
            callEndTime = getCurrentTime();

            // Pending handler messages are removed so the counters stop and keepSession no longer
            // fires after finish().
            stopCompleteTimeCount();
            stopPhoneTimeCount();
            stopKeepSession();

            SelsaRioSDK.getInstance().setAudioOutput("earphone");
            SelsaRioSDK.getInstance().muteCamera();
            SelsaRioSDK.getInstance().muteMicrophone();
            // Null unless the calling layout was shown, because only initUIObjectFromXML assigns
            // it.
            if (localVideoView != null) {
                localVideoView.release();
            }
            webRTCCallManager.getInstance().releaseSDK();

            Intent returnIntent = new Intent();
            // The result carries rsData as a JSON string under the "rsData" extra.
            returnIntent.putExtra("rsData", getRsData().toString());
            setResult(RESULT_OK, returnIntent);
            finish();
        }
    }

    /**
     * Times are "yyyy-MM-dd HH:mm:ss" strings, or empty if that stage was never reached; counters
     * are sent as decimal strings.
     */
    private JSONObject getRsData() {
        JSONObject rsData = new JSONObject();
        try {
            rsData.put("videoAuthKey", videoAuthKey);
            rsData.put("videoCallEndType", videoCallEndType);
            rsData.put("cause", cause);
            rsData.put("roomId", roomId);
            rsData.put("serverConnectSuccessTime", serverConnectSuccessTime);
            rsData.put("callStartTime", callStartTime);
            rsData.put("videoServiceEntryTime", videoServiceEntryTime);
            rsData.put("callEndTime", callEndTime);
            rsData.put("callQuality", callQuality);
            rsData.put("phoneTime", String.valueOf(phoneTime));
            rsData.put("completeTime", String.valueOf(completeTime));
        }
        catch (JSONException e) {

        }
        return rsData;
    }

    public SelsaRioSDKObserver event_callback = new SelsaRioSDKObserver() {
        @Override
        public void SelsaRioSDKCallback(JSONObject obj) {

            try {
                // Events that arrive after the release would otherwise overwrite the end type and
                // produce more log records.
                if(isRelease) {
                    return;
                }
                String event_name = obj.getString("event");

                // The lowercased event name is the default log event; the Join branch replaces it
                // with audio_join or video_join.
                log_event = event_name.toLowerCase();
                log_source = obj.getString("source");

                if (event_name.equalsIgnoreCase("server_connect_success")) { //event 名稱
                    serverConnectSuccessTime = getCurrentTime();
                    // The call is placed only after the media server connection succeeds.
                    SelsaRioSDK.getInstance().makeVideoCall(strCaller, strCallee, strModule, strUserData);

                    log_stage = "CONNECTING";
                }
                else if (event_name.equalsIgnoreCase("server_connect_fail")) {
                    // The end type is set before releaseCall, so releaseCall skips its
                    // self-release branch. log_cause and log_stage set afterwards are still used
                    // by the log call at the end of this method.
                    videoCallEndType = "9";
                    cause = obj.getString("reason");

                    releaseCall();

                    log_cause = obj.getString("reason");
                    log_stage = "NO_CONNECTING";
                }
                else if (event_name.equalsIgnoreCase("dtls_connect")) {
                    // Media is flowing once this event arrives, so output switches to the speaker,
                    // the wait counter and keep-session timer start, and the room key is kept as
                    // roomId.
                    SelsaRioSDK.getInstance().setAudioOutput("speaker");

                    startCompleteTimeCount();
                    startKeepSession();

                    callStartTime = getCurrentTime();
                    roomId = obj.getString("roomkey");

                    log_stage = "WAITING";
                }
                else if (event_name.equalsIgnoreCase("Join")) {
                    String remoteMedium = obj.getString("medium");

                    // An audio join is only logged; a video join switches to the video layout and
                    // starts the talk timer.
                    if("audio".equals(remoteMedium)) {
                        log_event = "audio_join";
                    }
                    else if("video".equals(remoteMedium)) {
                        log_event = "video_join";

                        videoServiceEntryTime = getCurrentTime();
                        startPhoneTimeCount();
                        showVideoView();

                        log_stage = "TALKING";
                    }

                    log_cause = obj.getString("medium");
                }
                else if (event_name.equalsIgnoreCase("release")) {
                    // A release without a cause string carries no "cause" key.
                    cause = obj.optString("cause");
                    // A cause of "resource not available" (any case) gives "8"; any other cause,
                    // including an empty one, gives "2". It is set before releaseCall so the end
                    // is not counted as a self release.
                    videoCallEndType = (cause.equalsIgnoreCase("resource not available") ? "8" : "2");

                    log_cause = cause;
                    log_stage = "ENDING";

                    releaseCall();
                } else if(event_name.equalsIgnoreCase("my_resolution")) {
                    // Local link statistics. For example, jitter samples 100 and 300 give max 300,
                    // min 100 and avg 200.0.
                    int jitter = obj.getInt("jitter");
                    int packetloss = obj.getInt("packetloss");

                    myJitterArray.add(jitter);
                    myPckLossArray.add(packetloss);
                    callQuality.put("myJitterMax", Collections.max(myJitterArray));
                    callQuality.put("myJitterMin", Collections.min(myJitterArray));
                    callQuality.put("myJitterAvg", myJitterArray.stream().mapToDouble(a -> a).average().orElse(0));
                    callQuality.put("myPckLossMax", Collections.max(myPckLossArray));
                    callQuality.put("myPckLossMin", Collections.min(myPckLossArray));
                    callQuality.put("myPckLossAvg", myPckLossArray.stream().mapToDouble(a -> a).average().orElse(0));

                    // The warning is shown when jitter exceeds 600 or packet loss exceeds 3, and
                    // hidden otherwise.
                    videoSpeedWarnLabel.setVisibility((jitter <= 600 && packetloss <= 3 ? View.INVISIBLE : View.VISIBLE));
                } else if(event_name.equalsIgnoreCase("peer_resolution")) {
                    int jitter = obj.getInt("jitter");
                    int packetloss = obj.getInt("packetloss");

                    peerJitterArray.add(jitter);
                    peerPckLossArray.add(packetloss);
                    callQuality.put("peerJitterMax", Collections.max(peerJitterArray));
                    callQuality.put("peerJitterMin", Collections.min(peerJitterArray));
                    callQuality.put("peerJitterAvg", peerJitterArray.stream().mapToDouble(a -> a).average().orElse(0));
                    callQuality.put("peerPckLossMax", Collections.max(peerPckLossArray));
                    callQuality.put("peerPckLossMin", Collections.min(peerPckLossArray));
                    callQuality.put("peerPckLossAvg", peerPckLossArray.stream().mapToDouble(a -> a).average().orElse(0));
                } else if(event_name.equalsIgnoreCase("peerdata")) {
                    // The peerdata field is itself JSON text; its "pic" value is loaded by Picasso
                    // into the agent image.
                    String peerdata = obj.getString("peerdata");
                    JSONObject objPeerdata = new JSONObject(peerdata);
                    String pic = objPeerdata.getString("pic");

                    Picasso.get().load(pic).into(videoAgentImage);
                } else if(event_name.equalsIgnoreCase("record_status")) {
                    log_cause = String.format("record_file: %s", obj.getString("record_file"));
                } else if(event_name.equalsIgnoreCase("message")) {
                    log_cause = obj.getString("data");
                }

                // Per-sample, message and sdk_log events are not logged; every other name,
                // including unrecognised ones, is. A message event only sets log_cause, which is
                // then sent with the next logged event.
                if(
                    !event_name.equalsIgnoreCase("my_resolution") &&
                    !event_name.equalsIgnoreCase("peer_resolution") &&
                    !event_name.equalsIgnoreCase("message") &&
                    !event_name.equalsIgnoreCase("sdk_log")
                ) {
                    videoApplyLog();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {

            }
        }
    };

    /**
     * The first tick comes after 1000 ms; from then on each tick is reposted by mHandler.
     */
    public void startCompleteTimeCount() {
        mHandler.sendEmptyMessageDelayed(MSG_COMPLETE_TIMECOUNT, 1000);
    }
    public void stopCompleteTimeCount() {
        mHandler.removeMessages(MSG_COMPLETE_TIMECOUNT);
    }

    public void startPhoneTimeCount() {
        mHandler.sendEmptyMessageDelayed(MSG_PHONE_TIMECOUNT, 1000);
    }
    public void stopPhoneTimeCount() {
        mHandler.removeMessages(MSG_PHONE_TIMECOUNT);
    }

    public void startKeepSession() {
        mHandler.sendEmptyMessageDelayed(MSG_KEEP_SESSION_TIMECOUNT, KEEP_SESSION_TIME);
    }
    public void stopKeepSession() {
        mHandler.removeMessages(MSG_KEEP_SESSION_TIMECOUNT);
    }

    /**
     * Each case updates its counter or task and reposts itself. Removing the message first keeps
     * at most one pending message of each type, so an extra start collapses into a single chain at
     * the next tick.
     */
    public Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_COMPLETE_TIMECOUNT:
                    completeTime++;
                    mHandler.removeMessages(MSG_COMPLETE_TIMECOUNT);
                    mHandler.sendEmptyMessageDelayed(MSG_COMPLETE_TIMECOUNT, 1000);
                    break;
                case MSG_PHONE_TIMECOUNT:
                    phoneTime++;

                    String label1 = "範例公司客服專員";
                    // Minutes and seconds of talk time: phoneTime 75 gives "01:15".
                    String label2 = String.format("%02d:%02d", phoneTime/60, phoneTime%60);
                    txtCallState.setText(label1 + " " + label2);

                    mHandler.removeMessages(MSG_PHONE_TIMECOUNT);
                    mHandler.sendEmptyMessageDelayed(MSG_PHONE_TIMECOUNT, 1000);
                    break;
                case MSG_KEEP_SESSION_TIMECOUNT:
                    keepSession();

                    mHandler.removeMessages(MSG_KEEP_SESSION_TIMECOUNT);
                    mHandler.sendEmptyMessageDelayed(MSG_KEEP_SESSION_TIMECOUNT, KEEP_SESSION_TIME);
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    private String getCurrentTime() {
        // Formatted in the device's default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return dateFormat.format(new Date());
    }

    private void keepSession() {
        MainActivity.thisApp.keepSession();
    }
    /**
     * Each log record sends roomId and videoAuthKey along with the current log fields.
     */
    private void videoApplyLog() {
        JSONObject data = new JSONObject();
        try {
            data.put("roomId", roomId);
            data.put("videoAuthKey", videoAuthKey);
            data.put("stage", log_stage);
            data.put("event", log_event);
            data.put("source", log_source);
            data.put("cause", log_cause);
        } catch (JSONException e) {}

        MainActivity.thisApp.videoApplyLog(data);
        initEventLogData();
    }
    private void initEventLogData() {
        log_event = "";
        log_source = "";
        log_cause = "";
    }

}
