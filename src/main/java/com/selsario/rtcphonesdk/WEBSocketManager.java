/*
 * Keeps one WebSocket signaling connection to the server and turns call actions into JSON commands
 * sent over it: offer, verify, answer, reject, release, peer data, pause/resume, bitrate, events
 * and DTMF. Incoming text is parsed as JSON and handed to the observer; open and close events are
 * forwarded to the observer as well. Per-call state (dialog id and ref, room key, medium type,
 * meta) and identity fields are stored on the instance and read back by later commands, so setters
 * and verify/offer calls must run before the answers and releases that depend on them. The
 * constructor only builds the client: openWebSocket must be called to connect, and
 * setupTrustManager must come before it. Every command passes through sendCommandToWSS, which
 * fills in shared fields, logs a copy without the offer SDP, and sends only while the socket is
 * OPEN.
 */
package com.selsario.rtcphonesdk;

import android.os.Build;
import android.text.TextUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.enums.ReadyState;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are read both from the caller's thread and from the thread started by openWebSocket and
 * the library's socket callbacks.
 */
public class WEBSocketManager {

    public final static String TAG = "WEBSocketManager";

    /**
     * Set by makeP2PcallWithLocalSDP, verifyCall and verifyCallByRoomKey, and read by the answer
     * builders to pick "medium". It must be non-null before those answers are built, because
     * getMeduimByCallType calls ordinal() on it.
     */
    public webRTCDefine.CallType currentMediumType;

    //user id
    public String selfUserID;

    //channel id
    public String selfChannelID;

    //conference room key
    public String currentRoomKey;

    //dialog id, renew when new call
    public String strDialogID;

    //dialog ref, renew when new call
    public String strREF;

    //peer user id, use for P2P
    public String peerUserID;

    //websocket client object
    public WebSocketClient mWebSocketClient;

    //set by close(), so an open still running stops instead of retrying
    public boolean isClosed = false;

    /**
     * Parsed as a URI in createSocketClient, and its scheme decides whether the custom trust
     * managers apply. If the syntax is invalid, no client is built and mWebSocketClient keeps its
     * previous value, which is null after construction.
     */
    public String webSocketURL;

    /**
     * When non-empty, sendCommandToWSS writes it as "meta" on every outgoing message. It replaces
     * any meta the message already carries.
     */
    public String currentMeta = "";

    /**
     * Stored by verifyCallByRoomKey and by answerCallByRoomKey(String, String); only the latter
     * sends it.
     */
    public String localSDP;

    /**
     * Optional; while it is null, neither incoming nor outgoing messages are logged.
     */
    public WebRTCLoger theLogger;

    /**
     * A null value leaves the library's default socket factory in place.
     */
    public TrustManager[] trustManagers = null;

    /**
     * When non-empty, it is used as "module" in genCommandWithSDP regardless of call type or
     * method.
     */
    public String strModule = "";

    /**
     * Sent as APP_Bundle_ID in every offer and verify. It must not be null, since
     * genCommandWithSDP calls length() on it.
     */
    public String strPackageName = "";

    public KeyStore trustStore = null;

    /**
     * Called on the library's socket threads for open, message and close, and on the opening
     * thread for webSocketDidFailed.
     */
    public WEBSocketManagerObserver theCallback;

    /**
     * Builds the client but does not connect it; openWebSocket starts the connection.
     */
    public WEBSocketManager(String urlString, WEBSocketManagerObserver callback ) {
        theCallback=callback;
        webSocketURL=urlString;
        createSocketClient();
    }

    //Capitalize every word in a string for device name
    public static String capitalize(String s) {
        // Null or empty input is returned unchanged.
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;
        StringBuilder phrase = new StringBuilder();
        for (char c : arr) {
            // Uppercases only the first letter after start or whitespace, and leaves every other
            // character as it is. For example, "x 1a" gives "X 1A", because the digit does not
            // clear the flag, and "iPHONE" gives "IPHONE".
            if (capitalizeNext && Character.isLetter(c)) {
                phrase.append(Character.toUpperCase(c));
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase.append(c);
        }

        return phrase.toString();
    }

    //create websocket connection
    private void createSocketClient(){
        // Each call replaces mWebSocketClient with a new, unconnected client. On a bad URI, it
        // returns before anything is replaced.
        URI uri;
        try {
            uri = new URI(webSocketURL);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return;
        }

        mWebSocketClient = new WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake serverHandshake) {

                theCallback.webSocketDidOpen(WEBSocketManager.this);

            }

            @Override
            public void onMessage(String s) {
                JSONObject msgJSON;
                try {
                    // Text that is not a JSON object is dropped after printStackTrace, and the
                    // observer never sees it.
                    msgJSON = new JSONObject(s);
                      if (theLogger!=null){

                          // A separate parse, so removing the SDP for the log does not touch
                          // msgJSON, which goes to the observer intact.
                          JSONObject displayJSON =  new JSONObject(s);

                          //try remove sdp from log
                          if (displayJSON.has("answer")){
                              JSONObject answer  = displayJSON.optJSONObject("answer");
                              if (answer!=null && answer.has("sdp")){
                                  answer.remove("sdp");
                              }
                          }

                          // optString returns "" when "action" is absent, so such messages are
                          // still logged; only "ice" actions, in any case, are skipped.
                          if (!displayJSON.optString("action").equalsIgnoreCase("ice")){
                              theLogger.addLogWithFrom("SDKrecvMS", displayJSON);
                          }

                      }

                    theCallback.didReceiveMessage(WEBSocketManager.this, msgJSON);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onClose(int i, String s, boolean b) {
                // Passes the close code, the reason and the remote flag through unchanged.
                theCallback.onClose(WEBSocketManager.this, i, s, b);
            }

            @Override
            public void onError(Exception e) {
            }
        };

        // trustManagers is read only when a client is built here; setupTrustManager builds it
        // again. They are used only for "wss"; key managers are null, so no client certificate is
        // offered.
        if (trustManagers != null && uri.getScheme().equals("wss")){
            // If TLS setup throws, the exception is printed and the client keeps the default
            // socket factory.
            SSLContext sslContext = null;
            try {
                sslContext = SSLContext.getInstance("TLS");

                sslContext.init(null, trustManagers, new SecureRandom());
                SSLSocketFactory factory = sslContext.getSocketFactory();
                mWebSocketClient.setSocketFactory(factory);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (KeyManagementException e) {
                e.printStackTrace();
            }
        }
    }

    //generate {offer} object for MS
    private JSONObject genCommandWithSDP(String sdp, webRTCDefine.CallType callType, String callMethod, String meta){
        // Returns null if any put throws. Module choice: strModule if set; otherwise, for
        // CallTypeLoop or the "offer" method, the call type's module; otherwise the method itself
        // plus "roomkey". For example, verifyCallByRoomKey with a non-loop type and an empty
        // strModule sends module "verify" with currentRoomKey.
        JSONObject msgJSON = new JSONObject();
        JSONObject offerObj = new JSONObject();

        String mediaString = getMeduimByCallType(callType);

        try {

            msgJSON.put("action", "offer");
            msgJSON.put("dialogid", strDialogID);
            msgJSON.put("ref", strREF);

            msgJSON.put("bitrate", "0");
            // APP_Bundle_ID is present in both branches, as "" when no package name is set.
            if (strPackageName.length()>0){
                msgJSON.put("APP_Bundle_ID", strPackageName);
            }else{
                msgJSON.put("APP_Bundle_ID", "");
            }
            if (strModule.length() != 0){
                msgJSON.put("module", strModule);
            }
            else{
                if (callType == webRTCDefine.CallType.CallTypeLoop || callMethod == "offer"){
                    msgJSON.put("module", getmoduleByCallType(callType));
                }
                else{
                    msgJSON.put("module", callMethod);
                    msgJSON.put("roomkey", currentRoomKey);
                }
            }

            msgJSON.put("record", "0");
            msgJSON.put("medium", mediaString);
            msgJSON.put("caller", selfUserID);

            //callee
            if (callMethod == "offer"){
                msgJSON.put("callee", peerUserID);
            }

            // Both callers also assign meta to currentMeta first, so the overwrite in
            // sendCommandToWSS writes the same value.
            if (meta != null && meta.length()>0){
                msgJSON.put("meta", meta);
            }

            msgJSON.put("ua_family", "Android");
            // The two version constants are joined with " ," between them.
            msgJSON.put("ua_version", webRTCDefine.WEBRTCMANAGER_VERSION + " ," + webRTCDefine.WEBRTCMANAGER_RELEASE_DATE);
            msgJSON.put("ua_os", getDeviceName());
            // The SDP is nested as {"type":"offer","sdp":...}, which is the shape sendCommandToWSS
            // strips from its log copy.
            offerObj.put("type", "offer");
            offerObj.put("sdp", sdp);

            msgJSON.put("offer", offerObj);

            return msgJSON;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * The prefix test is case-sensitive. If the model starts with the manufacturer, only the
     * capitalized model is returned, with no SDK level. Otherwise, manufacturer "google", model
     * "Pixel 7" and SDK 33 give "Google Pixel 7 33".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model + " " + android.os.Build.VERSION.SDK_INT;
        }
    }

    //CallType to medium string, by CallType ordinal
    private String getMeduimByCallType(webRTCDefine.CallType callType){

        // Chosen by enum position, so reordering CallType changes the value sent. Ordinals 1, 3
        // and 5 give "0"; all others give "2".
        String mediaString = "2";

        switch(callType.ordinal()){
            case 1:
            case 3:
            case 5:
                mediaString = "0";
                break;
            default:
                break;
        }

        return mediaString;
    }

    //CallType to module string, by CallType ordinal
    private String getmoduleByCallType(webRTCDefine.CallType callType){

        // Ordinals 0, 1 and anything above 6 fall back to "p2px"; 2–3 give "confx", 4–5 give
        // "broadx", and 6 gives "loop".
        String moduleString = "p2px";

        switch(callType.ordinal()){
            case 2:
            case 3:
                moduleString = "confx";
                break;
            case 4:
            case 5:
                moduleString = "broadx";
                break;
            case 6:
                moduleString = "loop";
                break;
            default:
                break;
        }

        return moduleString;
    }

    //generate two ID for each dialog
    private void renewDialogID(){
        // nextInt(200000000) yields 0 to 199999999, so after +1 each id is in 1 to 200000000. The
        // two draws are independent and can be equal.
        Random random = new Random();
        int dialogid = random.nextInt(200000000)+1;
        int ref = random.nextInt(200000000)+1;

        strDialogID = String.valueOf(dialogid);
        strREF = String.valueOf(ref);
    }

    //send signaling command to server
    private void sendCommandToWSS(JSONObject msg){

        try{

            // Messages that set their own dialogid or ref keep them; the others get the current
            // dialog's values.
            if (!msg.has("dialogid")){
                msg.put("dialogid", strDialogID);
            }
            if (!msg.has("ref")){
                msg.put("ref", strREF);
            }

            if (currentMeta != null && currentMeta.length()>0){
                msg.put("meta", currentMeta);
            }

            if (theLogger!=null){

                // The copy is a toString round trip, so removing the SDP for the log leaves msg,
                // which is sent, unchanged. Only offer.sdp is removed.
                JSONObject displayJSON =  new JSONObject(msg.toString());

                //try remove sdp from log
                if (displayJSON.has("offer")){
                    JSONObject sdpDic  = displayJSON.getJSONObject("offer");
                    if (sdpDic!=null && sdpDic.has("sdp")){
                        sdpDic.remove("sdp");
                    }
                }

                // Logging happens before the state check, so a message that is then dropped still
                // appears in the log.
                theLogger.addLogWithFrom("SDKsendMS", displayJSON);
            }

            // When the socket is not OPEN, the message is dropped with no queueing and no
            // callback.
            if (mWebSocketClient != null && mWebSocketClient.getReadyState() == ReadyState.OPEN){
                mWebSocketClient.send(msg.toString());
            }

        }
        catch (JSONException e){
            e.printStackTrace();
        }
    }

    //open websocket connection with 3 seconds timeout and one retry
    public void openWebSocket(){

        // Runs on a new thread because connectBlocking waits. One call can take about 3 s, plus a
        // 1.5 s pause, plus another 3 s, before failure is reported.
        Runnable runnable = new Runnable() {
            public void run() {
                // A null client (bad URI) or one already closing or closed makes the thread end
                // without any callback.
                if (mWebSocketClient!=null && mWebSocketClient.getReadyState()!=ReadyState.CLOSED && mWebSocketClient.getReadyState()!=ReadyState.CLOSING){

                    try {
                        boolean connectBlockingResult = mWebSocketClient.connectBlocking(3000, TimeUnit.MILLISECONDS);
                        if (!connectBlockingResult){

                            // A close() meanwhile has closed and cleared the client itself.
                            if (!isClosed){
                                mWebSocketClient.close();
                            }
                            // Cleared so socketState reports false and commands are dropped during
                            // the pause before the retry.
                            mWebSocketClient = null;

                            Thread.sleep(1500);

                            if (theLogger != null) {
                                JSONObject retryObj = new JSONObject();
                                try {
                                    retryObj.put("action", "webSocketRetry");
                                    retryObj.put("reason", "socket open timeout");
                                }
                                catch (JSONException e){
                                    e.printStackTrace();
                                }
                                theLogger.addLogWithFrom("SDKInternal", retryObj);
                            }

                            // After a close() there is no retry, and the failure is reported.
                            if (isClosed){
                                theCallback.webSocketDidFailed(WEBSocketManager.this, "open timeout");
                                return;
                            }

                            // Builds a fresh client for the retry, with the current trust
                            // managers, since a timed-out client is not reconnected.
                            createSocketClient();

                            connectBlockingResult = mWebSocketClient.connectBlocking(3 , TimeUnit.SECONDS);
                            if (!connectBlockingResult){

                                if (!isClosed){
                                    mWebSocketClient.close();
                                }
                                mWebSocketClient = null;

                                if (theLogger != null) {
                                    JSONObject retryObj = new JSONObject();
                                    try {
                                        retryObj.put("action", "webSocketRetry");
                                        retryObj.put("reason", "socket open timeout");
                                    }
                                    catch (JSONException e){
                                        e.printStackTrace();
                                    }
                                    theLogger.addLogWithFrom("SDKInternal", retryObj);
                                }

                            }

                            // Reached only after both attempts fail. On success, webSocketDidOpen
                            // comes from onOpen instead.
                            if (!connectBlockingResult){
                                theCallback.webSocketDidFailed(WEBSocketManager.this, "open timeout");
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        // Every call starts its own thread.
        Thread mThread = new Thread(runnable);
        mThread.start();

    }

    //setup socket certificate trust
    public void setupTrustManager(TrustManager[] managers){
        if (managers !=null){
           // The array is cloned, so later changes to the caller's array do not apply. A null
           // argument keeps the previous managers. The client is built again so that its first
           // open already uses them.
           trustManagers =  managers.clone();
           createSocketClient();
        }

    }

    //close socket connection
    public void close(){
        // Set before closing so a running opening thread skips its own close and its retry.
        // Nothing in this class resets it.
        isClosed = true;
        try {
            if (mWebSocketClient!=null){
                // Waits for the close handshake; the library's onClose then reaches the observer.
                mWebSocketClient.closeBlocking();
            }
            mWebSocketClient = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    //make p2p voice/video call, this function will begin p2p call verification
    public void makeP2PcallWithLocalSDP(String sdp, webRTCDefine.CallType callType, String meta){

        // Meta is stored even when the method returns early on a null sdp or call type.
        currentMeta = meta;
        if (sdp==null || callType==null){
            return;
        }

        // Each new call gets a fresh dialog id and ref, which later commands in the same call
        // reuse through sendCommandToWSS.
        renewDialogID();
        currentMediumType = callType;

        // The caller is selfUserID and the callee is peerUserID, so both must be set before this
        // call.
        JSONObject offerMsg = genCommandWithSDP(sdp, callType, "offer", meta);
        sendCommandToWSS(offerMsg);
    }

    //mute peer audio
    public void mutePeerAudio(Boolean mute, String peerID, String channelID){
        // Sends from selfChannelID to channelID as a "command"-type peerdata message.
        JSONObject msgJSON = new JSONObject();
        try {
            msgJSON.put("action", "peerdata");
            msgJSON.put("type", "command");
            msgJSON.put("channel", selfChannelID);
            msgJSON.put("peerchannel", channelID);
            // Values are Audio_Mute or Audio_Unmute.
            if (mute)
                msgJSON.put("peerdata", "Audio_Mute");
            else
                msgJSON.put("peerdata", "Audio_Unmute");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendCommandToWSS(msgJSON);
    }

    //pause peer audio
    public void pausePeerAudio(Boolean mute, String peerID, String channelID){
        // Builds the same Audio_Mute/Audio_Unmute command as mutePeerAudio.
        JSONObject msgJSON = new JSONObject();
        try {
            msgJSON.put("action", "peerdata");
            msgJSON.put("type", "command");
            msgJSON.put("channel", selfChannelID);
            msgJSON.put("peerchannel", channelID);
            if (mute)
                msgJSON.put("peerdata", "Audio_Mute");
            else
                msgJSON.put("peerdata", "Audio_Unmute");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendCommandToWSS(msgJSON);
    }


    //mute peer camera
    public void mutePeerCamera(Boolean mute, String peerID, String channelID){
        JSONObject msgJSON = new JSONObject();
        try {
            msgJSON.put("action", "peerdata");
            msgJSON.put("type", "command");
            msgJSON.put("channel", selfChannelID);
            msgJSON.put("peerchannel", channelID);
            // The unmute value is spelled Video_UnMute, with a capital M, unlike Audio_Unmute.
            if (mute)
                msgJSON.put("peerdata", "Video_Mute");
            else
                msgJSON.put("peerdata", "Video_UnMute");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendCommandToWSS(msgJSON);
    }

    //pause peer video
    public void pausePeerVideo(Boolean mute, String peerID, String channelID){
        // Builds the same Video_Mute/Video_UnMute command as mutePeerCamera.
        JSONObject msgJSON = new JSONObject();
        try {
            msgJSON.put("action", "peerdata");
            msgJSON.put("type", "command");
            msgJSON.put("channel", selfChannelID);
            msgJSON.put("peerchannel", channelID);
            if (mute)
                msgJSON.put("peerdata", "Video_Mute");
            else
                msgJSON.put("peerdata", "Video_UnMute");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendCommandToWSS(msgJSON);
    }

    //pause conference peer video
    public void pausePeerVideo(String peerUserID, String pauseChannel, int time, String toChannel){
        JSONObject msgJSON = new JSONObject();

        try {

            msgJSON.put("action", "pausevideo");
            // An empty toChannel falls back to selfChannelID; toChannel must not be null.
            // delaytime is sent as the given int.
            msgJSON.put("channel", toChannel.length()==0?selfChannelID:toChannel);
            msgJSON.put("pausechannel", pauseChannel);
            msgJSON.put("delaytime", time);

        } catch (JSONException e) {

            e.printStackTrace();

        }
        sendCommandToWSS(msgJSON);
    }


    //resume conference peer video
    public void resumePeerVideo( String peerUserID, String pauseChannel, String toChannel){

        JSONObject msgJSON = new JSONObject();

        try {

            msgJSON.put("action", "resumevideo");
            // The same channel fallback as pausevideo, but with no delay.
            msgJSON.put("channel", toChannel.length()==0?selfChannelID:toChannel);
            msgJSON.put("pausechannel", pauseChannel);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendCommandToWSS(msgJSON);
    }

    //update selfChannelID
    public void setSelfChannelID(String channelID){
        selfChannelID=channelID;
    }

    //update currentRoomKey
    public void setCurrentRoomKey(String roomKey){
        currentRoomKey=roomKey;
    }

    //update peerUserID
    public void setPeerUserID(String peerUser){
        peerUserID=peerUser;
    }

    //generate peerdata json for sending to peer
    public void sendPeerData(String peerID, String channelID, String peerData){

        // If peerData parses as a JSON object, it is embedded as an object; otherwise it is sent
        // as a string. For example, "{\"a\":1}" becomes an object, while "hello" stays text.
        JSONObject peerDataJSON=null;
        try {
            peerDataJSON = new JSONObject(peerData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject msgJSON = new JSONObject();

        try {

            msgJSON.put("action", "peerdata");
            msgJSON.put("channel", selfChannelID);
            msgJSON.put("peerchannel", channelID);
            msgJSON.put("type", "peerdata");

            if (peerDataJSON!=null){

                msgJSON.put("peerdata", peerDataJSON);

            }else{

                // An exception from put is ignored here, and the message is sent as built so far.
                msgJSON.put("peerdata", peerData);

            }

        } catch (JSONException e) {
        }

        sendCommandToWSS(msgJSON);
    }

    //send video bitrate
    public void setVideoBitrate(Integer bitrate){

        JSONObject msgJSON = new JSONObject();

        try {

            // Unlike setPeerVideoBitrate, this has no peerchannel, so the command carries only the
            // own channel.
            msgJSON.put("action", "peerdata");
            msgJSON.put("channel", selfChannelID);
            msgJSON.put("type", "command");
            msgJSON.put("peerdata", "Video_Bitrate");
            msgJSON.put("value", bitrate);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendCommandToWSS(msgJSON);
    }

    //send peer user's video bitrate
    public void setPeerVideoBitrate(String peerID, String channelID, Integer bitrate){

        JSONObject msgJSON = new JSONObject();

        try {

            msgJSON.put("action", "peerdata");
            msgJSON.put("channel", selfChannelID);
            msgJSON.put("peerchannel", channelID);
            msgJSON.put("type", "command");
            msgJSON.put("peerdata", "Video_Bitrate");
            msgJSON.put("value", bitrate);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendCommandToWSS(msgJSON);
    }

    //send call verification for room key
    public void verifyCall(String selfID, String roomKey, webRTCDefine.CallType callType, String meta){
        // Renews the dialog and records user, room, medium and meta before building, so later
        // answers reuse them. The message carries no SDP.
        renewDialogID();
        selfUserID=selfID;
        currentRoomKey=roomKey;
        currentMediumType=callType;
        currentMeta=meta;
        JSONObject msgJSON = new JSONObject();

        try {
            msgJSON.put("action", "module");
            msgJSON.put("dialogid", strDialogID);
            msgJSON.put("ref", strREF);

            msgJSON.put("module", "verify");
            msgJSON.put("roomkey", currentRoomKey);
            msgJSON.put("caller", selfUserID);

            // A null callType throws here, outside the JSONException catch.
            msgJSON.put("medium", getMeduimByCallType(callType));

            if (meta !=null && meta.length()>0){
                msgJSON.put("meta", meta);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendCommandToWSS(msgJSON);
    }

    //send conference call verify
    public void verifyCallByRoomKey(String roomKey, webRTCDefine.CallType callType, String sdp, String meta){
        // Unlike verifyCall, this leaves selfUserID as it is, so "caller" is whatever was set
        // before.
        renewDialogID();
        currentRoomKey=roomKey;
        currentMediumType=callType;
        localSDP=sdp;
        currentMeta=meta;

        JSONObject verifyMsg = genCommandWithSDP(sdp, callType, "verify", meta);
        sendCommandToWSS(verifyMsg);
    }

    //send conference call answer
    public void answerCallByRoomKey(String roomKey, String sdp){

        // The SDP goes at the top level, not nested as in sendConferenceAnswerSDP. The room key
        // comes from currentRoomKey, not the argument.
        JSONObject msgJSON = new JSONObject();

        try {
            localSDP=sdp;
            msgJSON.put("action", "answer");
            msgJSON.put("channel", selfChannelID);
            // currentMediumType must have been set by an earlier verify or offer.
            msgJSON.put("medium", getMeduimByCallType(currentMediumType));
            msgJSON.put("caller", selfUserID);
            msgJSON.put("sdp", localSDP);
            msgJSON.put("roomkey", currentRoomKey);

            msgJSON.put("ua_family", "Android");
            msgJSON.put("ua_version", webRTCDefine.WEBRTCMANAGER_VERSION + " ," + webRTCDefine.WEBRTCMANAGER_RELEASE_DATE);
            msgJSON.put("ua_os", getDeviceName());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendCommandToWSS(msgJSON);
    }

    //send conference call answer
    public void answerCallByRoomKey(String roomKey){

        // Answers via the "answer" module, with no SDP and no medium.
        JSONObject msgJSON = new JSONObject();

        try {

            msgJSON.put("action", "module");
            msgJSON.put("module", "answer");
            msgJSON.put("channel", selfChannelID);
            msgJSON.put("roomkey", currentRoomKey);

            msgJSON.put("ua_family", "Android");
            msgJSON.put("ua_version", webRTCDefine.WEBRTCMANAGER_VERSION + " ," + webRTCDefine.WEBRTCMANAGER_RELEASE_DATE);
            msgJSON.put("ua_os", getDeviceName());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendCommandToWSS(msgJSON);
    }

    //reject conference call
    public void rejectCallByRoomKey(String roomKey, String cause){

        // A reject also renews the dialog id and ref, and takes the room key from the argument
        // rather than from currentRoomKey.
        renewDialogID();

        JSONObject msgJSON = new JSONObject();

        try {

            msgJSON.put("action", "module");
            msgJSON.put("module", "reject");
            msgJSON.put("roomkey", roomKey);
            msgJSON.put("cause", cause);
            msgJSON.put("dialogid", strDialogID);
            msgJSON.put("ref", strREF);

            msgJSON.put("cause", cause);


        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendCommandToWSS(msgJSON);
    }

    //send hangup call command with room key for conference
    public void hangupCallByRoomKey(String roomKey, String cause){
        // Returns without sending if either key is null. The comparison ignores case, so "ABC"
        // matches "abc".
        if (currentRoomKey ==null || roomKey ==null){
            return;
        }
        JSONObject msgJSON = new JSONObject();
        // On a key mismatch nothing is sent.
        if (currentRoomKey.equalsIgnoreCase(roomKey)){
            try {
                msgJSON.put("action", "release");
                // An unset or empty channel is sent as "".
                msgJSON.put("channel", selfChannelID!=null && selfChannelID.length()>0?selfChannelID:"");
                msgJSON.put("cause", cause);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendCommandToWSS(msgJSON);
        }
    }

    //update currentRoomKey
    public void updateRoomKey(String roomKey){
        currentRoomKey=roomKey;
    }

    //update App ID
    public void updateAPPID(String strBundleID){
        strPackageName = strBundleID;
    }


    //websocket connection ready state
    public Boolean socketState() {
        // False when no client exists: after a bad URI, after close(), or during the retry gap in
        // openWebSocket.
        if (mWebSocketClient!=null){
            return mWebSocketClient.isOpen();
        }
        return false;
    }

    //call control action
    public void controlCommandByAction(String action){

        // Without a user id, nothing is sent, since "value" carries selfUserID.
        if (selfUserID==null || selfUserID.length()==0){
            return;
        }

        JSONObject controlJSON = new JSONObject();

        try {

            controlJSON.put("action", "event");
            controlJSON.put("value", selfUserID);
            controlJSON.put("event", action);
            controlJSON.put("channel", selfChannelID);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendCommandToWSS(controlJSON);
    }

    //send sdp to MS as answer
    public void sendConferenceAnswerSDP(String channel, String sdpString){
        // The channel comes from the argument, and the SDP is nested under "answer" with type
        // "answer".
        JSONObject answerObj = new JSONObject();

        try {

            answerObj.put("action", "answer");
            answerObj.put("channel", channel);
            // Requires currentMediumType to be set, as getMeduimByCallType reads its ordinal.
            answerObj.put("medium", getMeduimByCallType(currentMediumType));
            answerObj.put("caller", selfUserID);

            JSONObject infoObj = new JSONObject();
            infoObj.put("type", "answer");
            infoObj.put("sdp", sdpString);
            answerObj.put("answer", infoObj);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendCommandToWSS(answerObj);
    }

    public String getCurrentRoomKey() {
        return currentRoomKey;
    }

    public String getSelfChannelID() {
        return selfChannelID;
    }

    public String getSelfUserID() {
        return selfUserID;
    }

    //send DTMF code for voice call
    public void sendDTMF(String dtmf){

        JSONObject controlJSON = new JSONObject();

        try {

            // The DTMF string is sent as given, with no checking.
            controlJSON.put("action", "DTMF");
            controlJSON.put("channel", selfChannelID);
            controlJSON.put("value", dtmf);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendCommandToWSS(controlJSON);
    }

    //update selfUserID
    public void setSelfUserID(String selfID){
        selfUserID=selfID;
    }
    
    
}
