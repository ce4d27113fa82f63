/*
 * Runs voice and video calls for an app through one shared instance that owns a call signaling
 * WebSocket, a second WebSocket used only for rejects, a WebRTC media manager and a logger. App
 * calls such as initSDK, p2pCall, conferenceCall, verifyCall, anserCall, hangupCall and the mute
 * and camera controls become socket commands or media-manager calls. Server messages arrive in
 * didReceiveMessage, are posted to the main looper, are dispatched on their "action" field, and
 * reach the app as JSON events through theCallback. Peer channels and remote views are kept per
 * user ID in callInfoDic. initSDK must run first, because it creates the handler, both sockets and
 * the reject queue that later calls depend on.
 */
package com.selsario.rtcphonesdk;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.TrustManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.SurfaceViewRenderer;

/**
 * Implements both observer interfaces, so the same object gets media-manager results (local SDP,
 * remote SDP applied, answer SDP) and socket events (open, failure, message, close, error) and
 * turns them into app events.
 */
public class webRTCCallManager implements WEBRTCManagerObserver, WEBSocketManagerObserver
{

    /**
     * Created on the first getInstance call. The anonymous runnables and the watchdog read state
     * through getInstance(), so they act on whatever object this field holds when they run.
     */
    public static webRTCCallManager INSTANCE = null;
    /**
     * Call signaling socket. initSDK creates it. releaseSDK, hangupCall (for a caller only) and a
     * server "release" message close it and set it to null. checkWebSocket tests only whether it
     * is null.
     */
    public WEBSocketManager theSocketManager = null;
    /**
     * Socket that carries only rejects queued in aryReject. A server "release" sets it to null,
     * and rejectCall then builds a new one.
     */
    public WEBSocketManager theRejectSocketManager = null;
    /**
     * Gets every event as a JSONObject. Many paths skip the event, or the whole step, when it is
     * null.
     */
    public webRTCCallManagerObserver theCallback = null;
    public WEBRTCManager theWebRTCManager = null;
    public Context theContext;
    public String strModule = "";
    public String strPackageName = "";

    /**
     * Set from the medium by p2pCall and conferenceCall, and from the argument by verifyCall.
     * muteCamera, unmuteCamera and the command part of switchCamera do nothing unless it is
     * CallTypeVideo or CallTypeConferenceVideo.
     */
    public webRTCDefine.CallType theCallType;
    /**
     * Set by verifyCall and overwritten by every DTLSconnect message. hangupCall sends a hangup
     * only when its key equals this value, ignoring case.
     */
    public String currentRoomkey = "";
    public String selfUserID;
    public  EglBase rootEglBase;
    public  Boolean needSendLog;

    public WebRTCLoger getLogger()
    {
        return theLogger;
    }
    /**
     * Decides in didReceiveLocalSDP which socket command carries the local SDP.
     * CallStatusInitSDKFailed makes hangupCall return early, and CallStatusEndCall stops
     * resolution reports from reaching the app.
     */
    public 	webRTCDefine.CallStatus currentCallstatus;
    public   String 		currentMedium;
    /**
     * true after verifyCall, false after p2pCall and conferenceCall. While true,
     * didReceiveLocalSDP answers the room instead of placing a call. isCaller returns its
     * negation.
     */
    public Boolean isCallee = false;
    /**
     * Reset to false by conferenceCall, verifyCall and hangupCall. The release handler reads it in
     * an expression that is true whatever its value.
     */
    public Boolean haveRetried = false;

    public WebRTCLoger theLogger = null;
    /**
     * Sent with the local SDP by makeP2PcallWithLocalSDP. conferenceCall and verifyCall accept
     * only 1 to 256 characters and keep the old value when meta is null. p2pCall resets it to ""
     * and then takes any non-null value.
     */
    public String currentMeta = "";
    public String netWorkState;

    public String roomkeyToReject;
    public String causeToReject;
    /**
     * URL given to initSDK. rejectCall builds a new reject socket from it.
     */
    public String wssURL;
    public Boolean haveRejectRetried;

    /**
     * Applied to both sockets only inside initSDK, so setTrustManager has to be called before
     * initSDK to reach them.
     */
    public TrustManager[] theTrustManager = null;

    /**
     * SDP of the most recent "offer" message. It is stored before that SDP is handed to the media
     * manager.
     */
    public String callerRemoteSDP;

    /**
     * Watchdog thread. Each open of the call socket creates a new one. hangupCall and a server
     * "release" quit it, which ends its polling.
     */
    public HandlerThread thread = null;

    public String getCurrentRoomkey() {
        return currentRoomkey;
    }

    public String getCurrentMedium() {
        return currentMedium;
    }

    /**
     * Room key and cause of one reject waiting in aryReject for the reject socket.
     */
    public class RejectInfo
    {
        public String roomkey;
        public String cause;
        public RejectInfo(String theRoomkey, String theCause)
        {
            roomkey = "";
            cause = "";
            roomkey = theRoomkey;
            cause = theCause;
        }
    }

    /**
     * First-in, first-out queue of pending rejects, created by initSDK. The reject socket removes
     * one entry from the front on open and on each message it receives.
     */
    public  ArrayList<RejectInfo> aryReject;

    /**
     * Bound to the main looper of the Context passed to initSDK. Every socket callback that uses
     * runOnUiThread depends on it.
     */
    public  Handler handler;

    public static String TAG = "webRTCCallManager";

    /**
     * Lazy creation with no locking. The first call creates the instance and later calls return
     * the same object.
     */
    public static webRTCCallManager getInstance()
    {
        if (INSTANCE == null)
        {
            INSTANCE = new webRTCCallManager();
        }
        return INSTANCE;
    }



    /**
     * Always queues the runnable on the main looper instead of running it at once, even when
     * called from that thread. Socket events are therefore handled one at a time, in the order
     * they were posted.
     */
    private void runOnUiThread(Runnable runnable) {
        handler.post(runnable);
    }

    /**
     * Keyed by the user ID exactly as first seen. All three lookups scan the values and compare
     * case-insensitively rather than using the key. hangupCall clears it.
     */
    public  HashMap<String, CallClientInfo> 	callInfoDic = new HashMap<String, CallClientInfo>();


    //get client by channel
    private CallClientInfo getCallClientByChannel(String theChannelID) {
        CallClientInfo theClient = null;

        for (Map.Entry<String, CallClientInfo> entry : callInfoDic.entrySet()) {
            CallClientInfo value = entry.getValue();

            if (value.channelID.equalsIgnoreCase(theChannelID)) {
                theClient = value;
                break;
            }
        }
        return theClient;
    }

    //get client by command channel
    private CallClientInfo getCallClientByCommandChannel(String theChannelID) {
        CallClientInfo theClient = null;

        for (Map.Entry<String, CallClientInfo> entry : callInfoDic.entrySet()) {
            CallClientInfo value = entry.getValue();

            if (value.commandChannelID!=null&&value.commandChannelID.equalsIgnoreCase(theChannelID)) {
                theClient = value;
                break;
            }
        }

        return theClient;
    }

    // returns the client for the user, creating and registering it when missing
    private CallClientInfo getCallClientByUserID(String theUserID) {
        CallClientInfo theClient = null;

        for (Map.Entry<String, CallClientInfo> entry : callInfoDic.entrySet()) {
            CallClientInfo value = entry.getValue();

            if (value.userID.equalsIgnoreCase(theUserID)) {
                theClient = value;
                break;
            }
        }

        if (theClient == null)
        {
            theClient = new CallClientInfo();
            theClient.userID = theUserID;
            callInfoDic.put(theUserID,theClient);
        }

        return theClient;
    }

    /**
     * Detaches the remote view for this user from the media manager. Nothing happens when no media
     * manager exists.
     */
    private void unBindRemoteViewByUserID(String userID)
    {
        if (theWebRTCManager != null)
        {
            theWebRTCManager.removeRemoteViewWithID(userID);
        }
    }

    private void handleConnectionFailed(WEBSocketManager manager, Exception e)
    {

    }


    /**
     * Stores a copy of the array, so later changes to the caller's array slots do not reach it.
     * The TrustManager objects themselves are shared.
     */
    public void setTrustManager(TrustManager[] theTm)
    {
        theTrustManager = theTm.clone();
    }

    //******************ws delegate ********************
    @Override
    public void webSocketDidOpen(WEBSocketManager socket)
    {
        final WEBSocketManager theSocket = socket;
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // Both sockets report to this one observer, so the socket is matched by reference
                // to choose between the reject path and the call path.
                if ( socket == getInstance().theRejectSocketManager)
                {
                    // Only the head of the queue is sent when the socket opens, and it leaves the queue.
                    if (getInstance().aryReject.size() > 0)
                    {
                        RejectInfo infoTmp = getInstance().aryReject.remove(0);
                        theSocket.rejectCallByRoomKey(infoTmp.roomkey, infoTmp.cause);
                    }
                } else
                if ( socket == getInstance().theSocketManager)
                {
                    // A new thread is made on each open of the call socket, and startHandler
                    // starts it. A HandlerThread cannot be started a second time.
                    thread =new HandlerThread("WebSocketTimer");
                    // Resetting the time here makes the watchdog count from the open, not from a
                    // message received on an earlier connection.
                    lastOnMessageTime = System.currentTimeMillis();
                    startHandler();

                    if (getInstance().theCallback != null)
                    {
                        try
                        {
                            JSONObject jEvent  = new JSONObject();
                            jEvent.put("source", "sdk");
                            jEvent.put("event", "server_connect_success");
                            getInstance().theLogger.addLogWithFrom("SDKcallAPP", jEvent);
                            getInstance().theCallback.webRTCCallManagerCallback(jEvent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    // watchdog: reports a connection failure when no message arrived for 10 seconds
    private void startHandler() {
        // Example: the socket opens at t=0 and no message follows. Checks run at about 0, 1000, …,
        // 10000 ms and all pass, because the test is strictly greater than 10000. At about 11000
        // ms the SDK is released and server_connect_fail is reported.
        thread.start();

        // The Handler runs on the watchdog's own looper, so the checks stay off the main thread,
        // while lastOnMessageTime is written from the main thread.
        Handler myHandler = new Handler(thread.getLooper());
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                long t2  =  System.currentTimeMillis();
               if (t2 - lastOnMessageTime > 10000) {
                   if (getInstance().theCallback != null)
                                {

                                	JSONObject jEvent  = new JSONObject();
                                	try
                                	{
                                		// The call socket and media manager are released before
                                		// the app is told, so the app sees the failure only after
                                		// the call resources are gone.
                                		getInstance().releaseSDK();
                                	   jEvent.put("event", "server_connect_fail");
                                	   jEvent.put("source", "sdk");
                                	   jEvent.put("reason", "waiting websocket response timeout");
                                	   getInstance().theLogger.addLogWithFrom("SDKcallAPP", jEvent);
                                	   getInstance().theCallback.webRTCCallManagerCallback(jEvent);
                                       if (getInstance().theLogger !=null) {
                                           getInstance().theLogger.addLogWithFrom("SDKInternal", jEvent);
                                           getInstance().sendLogToWSServer(new WebRTCLogerObserver() {
                                               @Override
                                               public void didSendLogFinish(Boolean success, String theLog) {

                                               }
                                           }, getInstance().wssURL);
                                       }
                                	} catch (JSONException e) {
									e.printStackTrace();
								}

                                }
                }else {
                    // Polling stops once a timeout fires, so a single timeout is reported per
                    // started watchdog. hangupCall and a server release end polling by quitting
                    // this thread's looper.
                    myHandler.postDelayed(this, 1000);
                }

            }
                        };

                    myHandler.post(runnable);
    }

    @Override
    public  void webSocketDidFailed(WEBSocketManager socket, String theReason)
    {
    	// A failure of the call socket clears the room and medium, marks CallStatusInitSDKFailed
    	// and releases the SDK. It then reports server_connect_fail with the given reason and
    	// pushes the log to the app.
    	if (socket.equals(theSocketManager))
    	{
    		currentRoomkey = "";
    		currentMedium = "";
    		currentCallstatus = webRTCDefine.CallStatus.CallStatusInitSDKFailed;
    		// The status change above happens even without a callback. The release and the event
    		// below happen only when a callback exists.
    		if (theCallback == null) {
    			return;
    		}

    		JSONObject jEvent  = new JSONObject();
    		try
    		{
    			getInstance().releaseSDK();

    		   jEvent.put("event", "server_connect_fail");
    		   jEvent.put("source", "sdk");
    		   jEvent.put("reason", theReason);
    		   getInstance().theLogger.addLogWithFrom("SDKcallAPP", jEvent);
    		   getInstance().theCallback.webRTCCallManagerCallback(jEvent);
                if (getInstance().theLogger !=null) {
                    getInstance().theLogger.addLogWithFrom("SDKInternal", jEvent);
                    getInstance().sendLogToWSServer(new WebRTCLogerObserver() {
                        @Override
                        public void didSendLogFinish(Boolean success, String theLog) {

                        }
                    }, getInstance().wssURL);
                }
    		} catch (JSONException e) {
    			e.printStackTrace();
    		}
    		return;
    	}

    	// A failure of the reject socket reopens that same socket. Queued rejects stay in
    	// aryReject and are sent from webSocketDidOpen once it opens.
    	if (socket.equals(theRejectSocketManager))
    	{
    		JSONObject jEvent  = new JSONObject();
    		try
    		{

    		   jEvent.put("action", "webSocketRetry_reject");
    		   jEvent.put("reason", "socket open timeout");
                if (getInstance().theLogger !=null) {
                    getInstance().theLogger.addLogWithFrom("SDKInternal", jEvent);
                }
    		    haveRejectRetried = true;
                theRejectSocketManager.openWebSocket();
    		} catch (JSONException e) {
    			e.printStackTrace();
    		}

    	}
    }

	/**
	 * Turns a message carrying "value" (the peer's user ID) and "event" into a peer-sourced app
	 * event. A missing field throws JSONException, which is printed, and no event is sent.
	 */
	private void handleEventDataAction(JSONObject jData) {
		try {
			String peerUid = jData.getString("value");
			String eventName = jData.getString("event");

			{
				JSONObject jEvent  = new JSONObject();
				jEvent.put("event", eventName);
				jEvent.put("source", "peer");
				jEvent.put("peer_uid", peerUid);
                if (theLogger != null)
                {
                   theLogger.addLogWithFrom("SDKCallAPP", jEvent);
                }
                if (theCallback != null)
                {
                    theCallback.webRTCCallManagerCallback(jEvent);
                }
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

    /**
     * Written on the main thread for each message on the call socket and read by the watchdog
     * thread. It holds milliseconds from System.currentTimeMillis.
     */
    public long lastOnMessageTime = 0;

    @Override
    public void didReceiveMessage(WEBSocketManager socket, JSONObject jMessage) {
        // Handling is deferred to the main looper, so the message is read after this callback
        // returns. Only the main-thread code touches the shared fields it updates.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

				try {
					// Any message on the reject socket sends the next queued reject, whatever its
					// content. Each reply therefore lets one more reject out.
					if ( getInstance().theRejectSocketManager.equals(socket))
			    	{
						if (getInstance().aryReject.size() > 0)
			    		{
			    			RejectInfo infoTmp = getInstance().aryReject.remove(0);
			    			socket.rejectCallByRoomKey(infoTmp.roomkey, infoTmp.cause);
			    		}
			    	
			    	}else
					{
                        // Only messages on the call socket count as activity for the watchdog.
                        webRTCCallManager.this.lastOnMessageTime = System.currentTimeMillis();
						String strAction =  jMessage.getString("action");
						// currentRoomkey is replaced on every DTLSconnect. The dtls_connect event
						// reaches the app only when both the room key and the channel match the
						// socket's own values, ignoring case.
						if (strAction.equalsIgnoreCase("DTLSconnect")) {
							String channle = jMessage.getString("channel");

							String strRoomkey = jMessage.getString("roomkey");
                            webRTCCallManager.this.currentRoomkey = strRoomkey;
							if (strRoomkey.equalsIgnoreCase(webRTCCallManager.this.theSocketManager.getCurrentRoomKey()) &&
									channle.equalsIgnoreCase(webRTCCallManager.this.theSocketManager.getSelfChannelID())) {
								JSONObject jEvent  = new JSONObject();
									jEvent.put("event", "dtls_connect");
									jEvent.put("source", "ms");
									jEvent.put("roomkey", jMessage.getString("roomkey"));
									jEvent.put("medium", jMessage.getString("medium"));
                                if (webRTCCallManager.this.theLogger != null)
                                {
                                    webRTCCallManager.this.theLogger.addLogWithFrom("SDKcallAPP", jEvent);
                                }
									webRTCCallManager.this.theCallback.webRTCCallManagerCallback(jEvent);
							}
							
						}else
						if (strAction.equalsIgnoreCase("release")) {
							// Causes "callrejected" and "connect timeout" are ignored. The
							// condition at the inner test holds for either value of isCaller(), so
							// any other cause reaches the teardown below whenever a callback
							// exists.
							String causeString = jMessage.getString("causestring");

							
							if ( causeString.equalsIgnoreCase("callrejected") == false)
							{
								if ( causeString.equalsIgnoreCase("connect timeout") == false)
								{
									if (webRTCCallManager.this.theCallback != null) {
										if (haveRetried == true || isCaller() == true ||
												(isCaller() == false)) {
											JSONObject jEvent  = new JSONObject();
											jEvent.put("event", "release");
											jEvent.put("source", "ms");
                                            // An empty cause string is left out of the event
                                            // instead of being sent as "".
                                            if (causeString != null && causeString.length() > 0)
                                            {
                                                jEvent.put("cause", causeString);
                                            }
                                            if (getInstance().theLogger != null)
                                            {
                                                getInstance().theLogger.addLogWithFrom("SDKcallAPP", jEvent);
                                            }
											// Both sockets are closed and nulled before the app is
											// told. Afterwards conferenceCall reports failure
											// through checkWebSocket until initSDK creates new
											// sockets.
											// The watchdog stops with the call, as in hangupCall.
											if (thread != null) {
												thread.quit();
											}
											if (webRTCCallManager.this.theSocketManager != null)
                                            {
                                                webRTCCallManager.this.theSocketManager.close();
                                                webRTCCallManager.this.theSocketManager = null;
                                            }
											if (webRTCCallManager.this.theRejectSocketManager != null)
                                            {
                                                webRTCCallManager.this.theRejectSocketManager.close();
                                                webRTCCallManager.this.theRejectSocketManager = null;
                                            }
												webRTCCallManager.this.theCallback.webRTCCallManagerCallback(jEvent);
                                                if (getInstance().theLogger != null)
                                                {
                                                    getInstance().sendLogToWSServer(new WebRTCLogerObserver() {
                                                        @Override
                                                        public void didSendLogFinish(Boolean success, String theLog) {
                                                        }
                                                    }, getInstance().wssURL);
                                                }



										}
									}
								}
								
							}
							
						}
						
						else
						if (strAction.equalsIgnoreCase("peerdata")) {

							// Without a callback the message is dropped here, before
							// hadlePeerdataAction runs.
							if (webRTCCallManager.this.theCallback == null) {
								if (strAction.equalsIgnoreCase("event")) {
									handleEventDataAction(jMessage);
								}
								
								return;
							}
							// Example:
							// {"type":"command","userid":"u1","peerdata":"Video_Mute","channel":"c1"}
							// gives event "command", peer_uid "u1", or the userID of the client
							// whose media channel is "c1", and command "Video_Mute". A missing
							// "type" throws at the later getString, and the outer catch drops the
							// message.
							JSONObject jEvent  = new JSONObject();
							if (jMessage.has("type")) {
								jEvent.put("event", jMessage.getString("type"));
							}
							
							jEvent.put("source", "peer");
							if (jMessage.has("userid")) {
								jEvent.put("peer_uid", jMessage.getString("userid"));
							}
							
							String peerdata = jMessage.getString("peerdata");
							// For "join" and "Leave", the event name becomes the peerdata value
							// instead of the type. Leave takes its cause from "value".
							if (peerdata.equalsIgnoreCase("join"))
							{
								jEvent.put("medium", jMessage.getString("medium"));
								jEvent.put("event", peerdata);
							}else
							if (peerdata.equalsIgnoreCase("Leave"))
							{
								String cause = jMessage.getString("value");
								jEvent.put("cause", cause);
								jEvent.put("event", jMessage.getString("peerdata"));
									
							}
							
							
							// For commands, the sender is found by media channel, and its user ID
							// replaces the "userid" value when a client matches.
							if (jMessage.getString("type").equalsIgnoreCase("command"))
							{
								CallClientInfo client = getCallClientByChannel(jMessage.getString("channel"));
								if (client != null)
								{
									jEvent.put("peer_uid", client.userID);
								}
								
								jEvent.put("command", peerdata);
							}else //handle peer data
								if (jMessage.getString("type").equalsIgnoreCase("peerdata"))
								{
									jEvent.put("peerdata", peerdata);
								}
							// Runs before the app is told, so a joining peer's media channel and
							// any view bound earlier are in place when the app gets the event.
							webRTCCallManager.this.hadlePeerdataAction(jMessage);
                            if (webRTCCallManager.this.theLogger != null)
                            {
                                webRTCCallManager.this.theLogger.addLogWithFrom("SDKcallAPP", jEvent);
                            }
							if (webRTCCallManager.this.theCallback != null)
                            {
                                webRTCCallManager.this.theCallback.webRTCCallManagerCallback(jEvent);
                            }

							
						}
						
						else
						if (strAction.equalsIgnoreCase("my_resolution") ||
								strAction.equalsIgnoreCase("peer_resolution")) {
									// All eight statistics are copied as strings. A missing field
									// throws, and the whole report is dropped by the outer catch.
									JSONObject jEvent  = new JSONObject();
									jEvent.put("event", strAction);
									jEvent.put("source", "ms");
									jEvent.put("jitter", jMessage.getString("jitter"));
									jEvent.put("width", jMessage.getString("width"));
									
									jEvent.put("packetloss", jMessage.getString("packetloss"));
									jEvent.put("height", jMessage.getString("height"));

									
									jEvent.put("audio_bitrate", jMessage.getString("audio_bitrate"));
									jEvent.put("REMB", jMessage.getString("REMB"));
									jEvent.put("video_bitrate", jMessage.getString("video_bitrate"));
									jEvent.put("framerate", jMessage.getString("framerate"));

                                    // Reports are held back once the call has ended, so stray
                                    // statistics after a hangup do not reach the app.
                                    if (webRTCCallManager.this.theCallback != null && getInstance().currentCallstatus != webRTCDefine.CallStatus.CallStatusEndCall)
                                    {
                                        webRTCCallManager.this.theLogger.addLogWithFrom("SDKcallAPP", jEvent);
                                        webRTCCallManager.this.theCallback.webRTCCallManagerCallback(jEvent);
                                    }


						}else if (strAction.equalsIgnoreCase("record_status")) {
									JSONObject jEvent  = new JSONObject();
									jEvent.put("event", strAction);
									jEvent.put("source", "ms");
									// Medium code "2" maps to "video". Any other value maps to
									// "audio".
									String medium=jMessage.getString("medium");
									if(medium.equalsIgnoreCase("2"))
										medium="video";
									else
										medium="audio";
									jEvent.put("medium", medium);
									jEvent.put("record_file", jMessage.getString("record_file"));

                                    if (webRTCCallManager.this.theCallback != null)
                                    {
                                        if (webRTCCallManager.this.theCallback != null)
                                        {
                                           webRTCCallManager.this.theLogger.addLogWithFrom("SDKcallAPP", jEvent);
                                        }
                                        webRTCCallManager.this.theCallback.webRTCCallManagerCallback(jEvent);
                                    }


						}
						
						else
						if (strAction.equalsIgnoreCase("showvideo"))
						{
							// The lookup creates the client when it is missing, so it is never
							// null here. "peerchannel" is stored as the media channel and
							// "channel" as the command channel.
							CallClientInfo client = webRTCCallManager.getInstance().getCallClientByUserID(jMessage.getString("userid"));
							if (client != null)
							{
								client.updateChannel(jMessage.getString("peerchannel"));
								client.updateCommandChannel(jMessage.getString("channel"));
							}
						}else
								if (strAction.equalsIgnoreCase("removevideo") || strAction.equalsIgnoreCase("hidevideo"))
								{

								
								}else
								if (strAction.equalsIgnoreCase("addvideo"))
								{

									try
									{
										// The peer's channels are recorded before its offer goes
										// to the media manager, because didCreateAnswerSDP later
										// finds the command channel by user ID to send the answer.
										JSONObject jOffer = jMessage.getJSONObject("offer");
										if (jOffer != null)
										{

											String caller = jMessage.getString("caller");
											String strCmdChannel = jMessage.getString("channel");
											String strUserID = jMessage.getString("userid");

											String strMediaChanel = jMessage.getString("peerchannel");

											CallClientInfo theClient = getCallClientByUserID(strUserID);
											theClient.updateCommandChannel(strCmdChannel);
											theClient.updateChannel(strMediaChanel);

											webRTCCallManager.this.theWebRTCManager.addConferenceVideoWithSDP(jOffer.getString("sdp"), strUserID,strMediaChanel);

										}
									} catch (JSONException e) {
										e.printStackTrace();
									}


								}
								else
								if (strAction.equalsIgnoreCase("delvideo"))
								{
									// The departing peer is found by its media channel, and only
									// its connection in the media manager is released. Its entry
									// stays in callInfoDic.
									CallClientInfo client = getCallClientByChannel(jMessage.getString("peerchannel"));
									if (client != null && client.userID!=null)
									{
										webRTCCallManager.getInstance().theWebRTCManager.releaseConnenctionByPeerUID(client.userID);
									}
								
								}
								else
									if (strAction.equalsIgnoreCase("message")) {
										// "channel" is read even though only the text is
										// forwarded, so a message without it throws and is
										// dropped. "level" and "displaytime" are optional.
										String myMessage = jMessage.getString("message");
										String strCmdChannel = jMessage.getString("channel");
										JSONObject jEvent  = new JSONObject();

										try
										{

											jEvent.put("event", "message");
											jEvent.put("source", "ms");
											jEvent.put("data", jMessage.getString("message"));
											if (jMessage.has("level"))
											{
												jEvent.put("level", jMessage.getString("level"));
											}

											if (jMessage.has("displaytime"))
											{
												jEvent.put("displaytime", jMessage.getInt("displaytime"));
											}


                                            if (webRTCCallManager.this.theCallback != null)
                                            {
                                                webRTCCallManager.this.theCallback.webRTCCallManagerCallback(jEvent);
                                            }
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
	
	
									else
										
										if (strAction.equalsIgnoreCase("offer")) {

													// The offer's sender becomes the socket's peer and
													// the offer's channel becomes our channel before the
													// SDP is applied with the flag set to true. Example:
													// suid "u2" creates or finds client "u2".
													JSONObject jOffer = jMessage.getJSONObject("offer");
													if (jOffer != null)
													{
														String strType = jOffer.getString("type");
														String theSDP = jOffer.getString("sdp");

														String thechannelID = jMessage.getString("channel");

														String suid = jMessage.getString("suid");
														CallClientInfo theClient = getCallClientByUserID(suid);

														webRTCCallManager.getInstance().callerRemoteSDP = jOffer.getString("sdp");
													webRTCCallManager.this.theSocketManager.setPeerUserID(theClient.userID);
													webRTCCallManager.this.theSocketManager.setSelfChannelID(thechannelID);
													webRTCCallManager.this.theWebRTCManager.setRemoteSDP(theSDP,true);
                                                    }
											
											
										}
							else if (strAction.equalsIgnoreCase("answer")) {
						
											// The room key and our channel from the answer are
											// stored on the socket before the answer SDP is
											// applied with the flag set to false.
											JSONObject jAnswer = jMessage.getJSONObject("answer");
											if (jAnswer != null)
											{
										        String strType = jAnswer.getString("type");
										        String theSDP = jAnswer.getString("sdp");
																				
											
										        String strRoomKey = jMessage.getString("roomkey");
										        String thechannelID = jMessage.getString("channel");
													webRTCCallManager.this.theSocketManager.updateRoomKey(strRoomKey);
													webRTCCallManager.this.theSocketManager.setSelfChannelID(thechannelID);
													webRTCCallManager.this.theWebRTCManager.setRemoteSDP(theSDP, false);
											}
									
										}else if (strAction.equalsIgnoreCase("ice")) {
						
											String channelID = jMessage.getString("channel");
											// A candidate whose channel matches no peer command
											// channel goes to the main connection. Otherwise it
											// goes to that peer's connection, keyed by user ID.
											CallClientInfo tmpClient = getCallClientByCommandChannel(channelID);
											JSONObject jCandidate = jMessage.getJSONObject("ice");
											String sdpMid = jCandidate.getString("sdpMid");
											Integer sdpMLineIndex = jCandidate.getInt("sdpMLineIndex");
											String candidate = jCandidate.getString("candidate");
													if (tmpClient == null) {
														webRTCCallManager.this.theWebRTCManager.updateICE(sdpMid,sdpMLineIndex, candidate);
													}else
													{
														webRTCCallManager.this.theWebRTCManager.updateICE(sdpMid,sdpMLineIndex, candidate, tmpClient.userID);
													}
													
													
												}
												else
													if (strAction.equalsIgnoreCase("alert")) {
												
													}
								   }

				} catch (Throwable err) {
				}
            }
        });
    }

    /**
     * Only a "join" whose "channel" equals the socket's own user ID, ignoring case, has an effect.
     * It records the peer's media channel and re-applies a view stored earlier by bindRemoteView.
     * JSON errors are printed, and the caller goes on.
     */
    private void hadlePeerdataAction(JSONObject jData) {
		try {
			String peerdata = jData.getString("peerdata");
			String uid = jData.getString("userid");
			String peerChannel = jData.getString("channel");
			

			if (uid != null) {
				CallClientInfo client =  getCallClientByUserID(uid);
				if (peerdata != null && client != null) {
					if (peerChannel.equalsIgnoreCase(theSocketManager.getSelfUserID()) == true) {
						if (peerdata.equalsIgnoreCase("join")) {

							client.updateChannel(jData.getString("peerchannel"));

							if (client.videoView != null)
                            {
								theWebRTCManager.updateRemoteView(client.videoView, client.userID);
                            }
						}else
							if (peerdata.equalsIgnoreCase("leave"))
							{

							}
								
					}
				}
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void didReceiveLocalSDP(String theSDP) {
		// The callee check comes first. After verifyCall, the local SDP always answers
		// currentRoomkey, whatever the status.
		if (isCallee != null && isCallee  == true) {
            theSocketManager.answerCallByRoomKey(currentRoomkey, theSDP);
        }else
        if (currentCallstatus == webRTCDefine.CallStatus.CallStatusMakeP2PCall) {
            theSocketManager.makeP2PcallWithLocalSDP(theSDP, theCallType, getInstance().currentMeta);
        } else
			if (currentCallstatus == webRTCDefine.CallStatus.CallStatusMakeConferenceCall)
			{
				// Recomputes the conference type from currentMedium. Any medium other than
				// "video", ignoring case, becomes the audio conference type.
				if (currentMedium.equalsIgnoreCase("video"))
				{
					theCallType = webRTCDefine.CallType.CallTypeConferenceVideo;
				} else {
					theCallType = webRTCDefine.CallType.CallTypeConferenceAudio;
				}
                theSocketManager.makeP2PcallWithLocalSDP(theSDP, theCallType,getInstance().currentMeta);
			} else
			if (currentCallstatus == webRTCDefine.CallStatus.CallStatusMakeBroadCastCall)
			{
			}
 
	}


	//****************************end *****************************
    public void initSDK(String selfUserID, String theSocketURL, webRTCCallManagerObserver callBack,Context theContextCall, EglBase rootEglBase)
    {
        // Creating the Handler reads the context's main looper, so a non-null context is required
        // here.
        theCallback = callBack;
		theContext = theContextCall;
		if (theContext!=null) strPackageName = theContext.getPackageName();
        this.rootEglBase = rootEglBase;
        handler = new Handler(theContext.getMainLooper());

        this.selfUserID = selfUserID;

        // A logger from an earlier initSDK call or from updateLogger is kept, so repeated
        // initialisation keeps adding to the same log.
        if (theLogger == null) {
            theLogger = new WebRTCLoger(selfUserID);
        }
		wssURL = theSocketURL;
        theSocketManager = new WEBSocketManager(theSocketURL, this);
        theSocketManager.theLogger = theLogger;
		if (theTrustManager!=null)
        {
            theSocketManager.setupTrustManager(theTrustManager);
        }

		// The package name of the context is sent to the server as the app ID.
		theSocketManager.updateAPPID(strPackageName);
        theSocketManager.openWebSocket();

        theRejectSocketManager = new WEBSocketManager(theSocketURL, this);
        theRejectSocketManager.theLogger = theLogger;
		if (theTrustManager!=null)
        {
            theRejectSocketManager.setupTrustManager(theTrustManager);
        }

        theRejectSocketManager.updateAPPID(strPackageName);
        theRejectSocketManager.openWebSocket();

        // The queue is created after both sockets start opening. webSocketDidOpen reads it only
        // inside a runnable posted to the main looper.
        aryReject = new ArrayList<RejectInfo>();
    }

    public void conferenceCall(String theRoomkey, List<String> arrayUserID, String theMedium, String meta)
    {
       // Checks run in this order: socket present, media manager, medium "video" or "audio", meta
       // of 1 to 256 characters. Each failure sends conference_failed and returns. The status and
       // medium set first stay as they are unless a failure clears them.
       currentCallstatus = webRTCDefine.CallStatus.CallStatusMakeConferenceCall;
       haveRetried = false;
    		currentMedium = theMedium;
    		// checkWebSocket has already sent did_initSDK_failed, so the app gets that event and
    		// then conference_failed.
    		if (checkWebSocket() == false) {
            if (theCallback == null) {
                return;
            }
            currentRoomkey = null;
            currentMedium = null;
            JSONObject jEvent  = new JSONObject();
			try {
				jEvent.put("event", "conference_failed");
				jEvent.put("source", "sdk");
				jEvent.put("reason","webRTC init failed");
                try {
                    JSONObject jData = new JSONObject();
                    jData.put("action", "conferenceCallFailed");
                    jData.put("uid", arrayUserID);
                    jData.put("failed", "socket init failed");

                    theLogger.addLogWithFrom("SDKInternal", jData);
                } catch (JSONException e2) {
                    e2.printStackTrace();
                }
                if (theCallback != null) theCallback.webRTCCallManagerCallback(jEvent);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			return;
		}

        isCallee = false;
        if (theWebRTCManager == null)
        {
            theWebRTCManager = new WEBRTCManager(this, theContext, rootEglBase);
            theWebRTCManager.theLogger = theLogger;
        }

        if (theWebRTCManager == null) {
            if (theCallback == null) return;
            currentRoomkey = null;
            currentMedium = null;
            JSONObject jEvent  = new JSONObject();
			try {
				jEvent.put("event", "conference_failed");
				jEvent.put("source", "sdk");
				jEvent.put("reason","webRTC init failed");
                if (theLogger != null) {
                    theLogger.addLogWithFrom("SDKInternal", jEvent);
                }
                if (theCallback != null) theCallback.webRTCCallManagerCallback(jEvent);
			} catch (JSONException e2) {
				e2.printStackTrace();
			}
            return;
        }

        if (theMedium.equalsIgnoreCase("video"))
        {
           theCallType = webRTCDefine.CallType.CallTypeConferenceVideo;
        } else
        if (theMedium.equalsIgnoreCase("audio"))
        {
            theCallType = webRTCDefine.CallType.CallTypeConferenceAudio;
        } else
        if (theCallback != null)
        {
            currentRoomkey = null;
            currentMedium = null;
            JSONObject jEvent  = new JSONObject();
            try {
                jEvent.put("event", "conference_failed");
                jEvent.put("source", "sdk");
                jEvent.put("reason","medium not support:" + theMedium);
                if (theCallback != null)
                {
                    if (theLogger != null) {
                        theLogger.addLogWithFrom("SDKcallAPP", jEvent);
                    }
                    theCallback.webRTCCallManagerCallback(jEvent);
                }
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
            return;
        }

        if (meta!=null) {
			// An empty meta string also fails this test and is reported with the size message. A
			// null meta keeps the earlier currentMeta.
			if (meta.length() > 0 && meta.length() <= 256) {
				currentMeta = meta;
			} else {
				JSONObject jEvent1  = new JSONObject();
				try {
					jEvent1.put("event", "conference_failed");
					jEvent1.put("source", "sdk");
					jEvent1.put("reason","maximum size of meta is 256:" + meta);
                    if (theCallback != null)
                        {
                            if (theLogger != null) {
                                theLogger.addLogWithFrom("SDKcallAPP", jEvent1);
                            }
                        theCallback.webRTCCallManagerCallback(jEvent1);
                    }
				} catch (JSONException e2) {
					e2.printStackTrace();
				}
				return;
			}
		}
            // The "conferenceCall" record goes to the app's callback, not to the log. It is sent
            // only when a logger exists.
            if (getInstance().theLogger !=null) {

                try {
                    JSONObject jData = new JSONObject();
                    jData.put("action", "conferenceCall");
                    jData.put("uid", arrayUserID);
                    jData.put("medium", theMedium);
                    if (getInstance().theCallback!=null) getInstance().theCallback.webRTCCallManagerCallback(jData);
                } catch (JSONException e3) {
                    e3.printStackTrace();
                }
            }
            getInstance().currentCallstatus = webRTCDefine.CallStatus.CallStatusMakeP2PCall;
			getInstance().isCallee = false;
            if (theMedium.equalsIgnoreCase("video") == true) {
                getInstance().theCallType = webRTCDefine.CallType.CallTypeConferenceVideo;
            } else if (theMedium.equalsIgnoreCase("audio") == true) {
                getInstance().theCallType = webRTCDefine.CallType.CallTypeConferenceAudio;
            } else {
                return;
            }
            if (getInstance().theWebRTCManager == null) {
                getInstance().theWebRTCManager = new WEBRTCManager(getInstance(), getInstance().theContext, getInstance().rootEglBase);
                getInstance().theWebRTCManager.theLogger = getInstance().theLogger;
            }

		// Example: ["a","b"] becomes "a,b", sent as the peer list. The socket is then reopened to
		// start the conference.
		String strUserList = TextUtils.join(",",arrayUserID);
            getInstance().theSocketManager.setPeerUserID(strUserList);
            getInstance().theSocketManager.setSelfUserID(selfUserID);
            getInstance().theSocketManager.openWebSocket();
    }


	 public void p2pCall(String roomKey, String UserID, String theMedium, Context theContext, String meta) {
		 	// Unlike conferenceCall, this path does not check the socket or the meta length. An
		 	// unsupported medium returns silently after currentMeta, the status and isCallee have
		 	// already changed.
		 	currentMeta = "";
			 if (meta!=null)
			 {
				 currentMeta = meta;
			 }
			// The module name is passed to the call socket only when it is set, so an empty
			// strModule leaves the socket's value as it was.
			if (strModule.length() != 0) {
				getInstance().theSocketManager.strModule = strModule;
				 
			}
			 
		 getInstance().currentCallstatus = webRTCDefine.CallStatus.CallStatusMakeP2PCall;
		 getInstance().isCallee = false;
		 if (theMedium.equalsIgnoreCase("video") == true) {
			 getInstance().theCallType = webRTCDefine.CallType.CallTypeVideo;
		 } else if (theMedium.equalsIgnoreCase("audio") == true) {
			 getInstance().theCallType = webRTCDefine.CallType.CallTypeAudio;
		 } else {
			 return;
		 }
		 if (getInstance().theWebRTCManager == null) {
			 getInstance().theWebRTCManager = new WEBRTCManager(getInstance(), getInstance().theContext, getInstance().rootEglBase);
			 getInstance().theWebRTCManager.theLogger = getInstance().theLogger;
		 }

		 getInstance().theSocketManager.setPeerUserID(UserID);
		 getInstance().theSocketManager.setSelfUserID(selfUserID);
		 // Starting the media connection as caller leads to didReceiveLocalSDP, which sends the
		 // SDP with makeP2PcallWithLocalSDP, because the status is CallStatusMakeP2PCall.
		 getInstance().theWebRTCManager.initWebRTCConnectionWithUserID(getInstance().selfUserID, getInstance().isCallee, getInstance().theCallType);

	 }

    public void broadCast(String strUserID, String strMedium, String strContentID) {

    }

    public void viewCast(String strRoomKey, String strToken)
    {

    }

    public boolean isCaller() {
        // Compares the Boolean with false, so it returns the negation of isCallee.
        return isCallee.equals(false);
    }

    public Boolean checkWebSocket()
    {
		// Only tests whether the socket object exists, not whether it is connected. On failure it
		// clears the room and medium, marks CallStatusInitSDKFailed and reports
		// did_initSDK_failed.
		if (theSocketManager == null)
    	{
    		currentRoomkey = null;
    		currentMedium = null;
    		currentCallstatus = webRTCDefine.CallStatus.CallStatusInitSDKFailed;
    		JSONObject jEvent  = new JSONObject();
			try {
				jEvent.put("source", "sdk");
				jEvent.put("event", "did_initSDK_failed");
				theLogger.addLogWithFrom("SDKcallApp", jEvent);
				if (theCallback != null) theCallback.webRTCCallManagerCallback(jEvent);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			return false;
    	}
		return true;
    }
    public void verifyCall(String theUserID,String roomKey, webRTCDefine.CallType callType, String meta)
    {
        // Room key and call type are stored before the meta check, so a rejected meta leaves them
        // set. The error is reported as conference_failed.
        currentCallstatus = webRTCDefine.CallStatus.CallStatusVerifyCall;
        currentRoomkey = roomKey;
        theCallType = callType;
        if (meta!=null) {
        	if (meta.length()>0 && meta.length()<=256) {
        		currentMeta = meta;
        	}else {
        		JSONObject jEvent1  = new JSONObject();
				try {
					jEvent1.put("event", "conference_failed");
					jEvent1.put("source", "sdk");
					jEvent1.put("reason","maximum size of meta is 256:" + meta);
	                if (theCallback != null)
	                	{
	                		if (theLogger != null) {
                                theLogger.addLogWithFrom("SDKcallAPP", jEvent1);
                            }
	                		theCallback.webRTCCallManagerCallback(jEvent1);
	                	}
				} catch (JSONException e2) {
					e2.printStackTrace();
				}
        		return;
        	}
        	
        }

		// Example: CallTypeBroadcastVideo gives "video", and CallTypeConferenceAudio gives
		// "audio". Only the three video types map to "video".
		currentMedium = (theCallType == webRTCDefine.CallType.CallTypeVideo ||theCallType == webRTCDefine.CallType.CallTypeConferenceVideo || theCallType == webRTCDefine.CallType.CallTypeBroadcastVideo) ?"video" : "audio";

         haveRetried = false;
		// Marking the callee here makes the SDP created later by anserCall go out through
		// answerCallByRoomKey with currentRoomkey.
		isCallee = true;
        if (getInstance().theWebRTCManager == null)
        {
            getInstance().theWebRTCManager = new WEBRTCManager(getInstance(), getInstance().theContext, getInstance().rootEglBase);
            getInstance().theWebRTCManager.theLogger = getInstance().theLogger;
        }
        getInstance().theSocketManager.setSelfUserID(selfUserID);

       getInstance().theSocketManager.openWebSocket();
    }

    /**
     * When the reject socket exists and nothing is queued, the reject is sent at once and not
     * queued. Otherwise it is queued, and the reject socket sends and dequeues the head of the queue
     * on open and on every message. aryReject must exist, so initSDK must have run.
     */
    public void rejectCall(String theRoomkey, String theCause)
    {
    	String fixedUrl;
    	RejectInfo rejectTmp;
    	if (theRejectSocketManager != null)
    	{
    		// An empty queue with an existing reject socket sends the reject at once, without
    		// waiting for an open event.
    		if (aryReject.size() == 0){
    			theRejectSocketManager.rejectCallByRoomKey(theRoomkey, theCause);
    			return;

    		}
            rejectTmp = new webRTCCallManager.RejectInfo(theRoomkey, theCause);
		} else
        {
			fixedUrl  = this.wssURL;
			if (this.wssURL.contains("wss://")==false)
			{
				fixedUrl = "wss://"+this.wssURL;
			}
           theRejectSocketManager = new WEBSocketManager(fixedUrl, this);
            theRejectSocketManager.theLogger = theLogger;
            theRejectSocketManager.openWebSocket();
            rejectTmp = new webRTCCallManager.RejectInfo(theRoomkey, theCause);
        }

        aryReject.add(rejectTmp);
    }

    public void releaseSDK()
    {

        // Closes only the call socket and the media manager. The reject socket, callInfoDic and
        // the watchdog thread are left alone. The watchdog and a call-socket failure both use
        // this.
        if (theSocketManager != null)
        {
            theSocketManager.close();
            theSocketManager = null;
        }

        if (theWebRTCManager != null)
        {
            theWebRTCManager.releaseCurrentCall();
            theWebRTCManager = null;
        }
    }

    public void anserCall(String roomKey)
    {
    	// Starts the media connection as callee, with the user ID held by the call socket and the
    	// type stored by verifyCall. It needs both the socket and the media manager, which
    	// verifyCall creates.
    	currentCallstatus = webRTCDefine.CallStatus.CallStatusAnswerCall;
    	JSONObject jData = null;
	
				try {
					jData = new JSONObject();
					jData.put("action", "anserCall");
					jData.put("roomkey", roomKey);

				} catch (JSONException e3) {
					e3.printStackTrace();
				}
			
      	   theWebRTCManager.initWebRTCConnectionWithUserID(this.theSocketManager.getSelfUserID(), true, theCallType);
    }

    public void hangupCall(String theRoomkey, String reason)
    {
        // The watchdog stops first, so it cannot report a timeout while the call is being ended.
        if (getInstance().thread != null)
        {
            getInstance().thread.quit();
        }

		// After a failed initialisation the call only becomes ended. No hangup is sent and nothing
		// is released.
		if (this.currentCallstatus == webRTCDefine.CallStatus.CallStatusInitSDKFailed)
		{
			this.currentCallstatus = webRTCDefine.CallStatus.CallStatusEndCall;
			return;
		}

		// A null or empty key becomes "cancelCall", which ends the call locally without sending a
		// hangup to the server.
		if (theRoomkey == null || theRoomkey.length() == 0) {
			theRoomkey = "cancelCall";
		}
		// Example: currentRoomkey "R1" and theRoomkey "r1" send a hangup and release everything.
		// "R2" only sets CallStatusEndCall at the end.
		if (theRoomkey.equalsIgnoreCase(currentRoomkey) || theRoomkey.equalsIgnoreCase("cancelCall")) {
			this.currentCallstatus = webRTCDefine.CallStatus.CallStatusEndCall;
			if (theSocketManager != null) {
				if (theRoomkey.length() > 0 && theRoomkey.equalsIgnoreCase("cancelCall")==false) {
					theSocketManager.hangupCallByRoomKey(theRoomkey, reason);
				}
			}

			if (theWebRTCManager != null) {
				theWebRTCManager.releaseCurrentCall();
			}
			callInfoDic.clear();
			theWebRTCManager = null;

			 // Only the caller closes the call socket. A callee keeps it, so a later verifyCall
			 // can reuse it.
			 if (isCaller()) {
            if (theSocketManager != null) {
                theSocketManager.close();
                theSocketManager = null;
			}
                 }
			 sendLogToWSServer(new WebRTCLogerObserver() {
				 @Override
				 public void didSendLogFinish(Boolean success, String theLog) {
				 }
			 }, this.wssURL);
			this.haveRetried = false;
		}
		this.currentCallstatus = webRTCDefine.CallStatus.CallStatusEndCall;
    }


	@Override
	public void didSetRemoteSDPSuccess(JSONObject info) {
		// The media manager's info object goes straight to the app. When it has no peer_uid, our
		// own channel ID from the call socket is added as peer_uid.
		if (this.theCallback != null)
		{
			try {
				if (info.has("peer_uid") == false)
				{
					info.put("peer_uid", theSocketManager.getSelfChannelID());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			this.theCallback.webRTCCallManagerCallback(info);
		}
		
	}

	@Override
	public void didCreateAnswerSDP(String theSDP, String userID) {
		// The answer is sent on the peer's command channel. The lookup creates the client when it
		// is missing, so a peer never seen in addvideo or showvideo has no command channel yet.
		CallClientInfo theClient = getCallClientByUserID(userID);
		if (theClient != null) {
			theSocketManager.sendConferenceAnswerSDP(theClient.commandChannelID, theSDP);
		}
	}

	@Override
	public void onClose(WEBSocketManager manager, int code, String reason, boolean remote)
	{
		// Only logs the close, and only when a reason is given. The app gets no event.
		if (reason != null && reason.length() > 0) {
			JSONObject jEvent  = new JSONObject();
			try {
				jEvent.put("action", "WEBSocketOnClose");
				jEvent.put("reason", reason);
				getInstance().theLogger.addLogWithFrom("SDKInteral", jEvent);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onError(WEBSocketManager manager, Exception ex)
	{
		// Errors from either socket go to the app as server_connect_fail without comparing the
		// socket. No release happens here, unlike webSocketDidFailed.
		JSONObject jData  = new JSONObject();
		try {
			jData.put("action", "WEBSocketOnError");
			jData.put("reason", ex.toString());
			getInstance().theLogger.addLogWithFrom("SDKInteral", jData);
			JSONObject jEvent  = new JSONObject();
			try {
				jEvent.put("event", "server_connect_fail");
				jEvent.put("source", "sdk");
				jEvent.put("reason", ex.toString());
				getInstance().theCallback.webRTCCallManagerCallback(jEvent);
				getInstance().theLogger.addLogWithFrom("SDKcallAPP", jEvent);
				if (getInstance().theLogger != null) {
					getInstance().sendLogToWSServer(new WebRTCLogerObserver() {
						@Override
						public void didSendLogFinish(Boolean success, String theLog) {

						}
					}, getInstance().wssURL);
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		} catch (JSONException e) {
			ex.printStackTrace();
		}
	}

	public void updateLogger(WebRTCLoger newLogger)
	{
		// Passes the new logger to both sockets and the media manager that exist now, so all of
		// them write to one log. Components created later take theLogger when they are built.
		theLogger = newLogger;
		
		if (theSocketManager!=null) {
			theSocketManager.theLogger = newLogger;
		}
		
		if (theRejectSocketManager!=null) {
			theRejectSocketManager.theLogger = newLogger;
		}
		
		if (theWebRTCManager!=null) {
			theWebRTCManager.theLogger = newLogger;
		}
		
	}
	
	public void updateCallback(webRTCCallManagerObserver theNewCallback)
	{
		// Replaces the callback for all later events.
		theCallback = theNewCallback;
	}

	public void updateManagerCallBack(webRTCCallManagerObserver theNewCallback)
	{
		// Does the same as updateCallback.
		theCallback = theNewCallback;
	}
	
	public void updateContext(Context theNewContext)
	{
		// The handler and an existing media manager keep the context they were created with. Only
		// components created later use the new one.
		theContext = theNewContext;
	}
	
	public void updateUserID(String selfUserID)
	{
	   // Takes effect on the next p2pCall, conferenceCall or verifyCall, which pass selfUserID to
	   // the call socket.
	   getInstance().selfUserID = selfUserID;
		
	}

    private void sendLogToWSServer(WebRTCLogerObserver currentCallback, String wssURL)
    {
    	
        // Sends the logger's pending logs to the app as an sdk_log event through theCallback and
        // records that event in the log. It does nothing when the logger or the callback is
        // missing.
        if (theLogger == null || theCallback == null) return;
        JSONObject jEvent;
		try {
			jEvent = new JSONObject();
			jEvent.put("event","sdk_log");
			 jEvent.put("source", "sdk");
	         jEvent.put("data", getInstance().theLogger.getCurrentLogsToServer());

             if (theLogger!=null)
             {
                 theLogger.addLogWithFrom("SDKCallAPP", jEvent);
             }
            if (theCallback!=null)
            {
                theCallback.webRTCCallManagerCallback(jEvent);
            }
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }





    public void bindLocalView(SurfaceViewRenderer localVideoView)
    {
			try {
				JSONObject jData = new JSONObject();
				jData.put("action", "bindLocalView");

			} catch (JSONException e3) {
				e3.printStackTrace();
			}
			
			// Creates the media manager on demand, so the local preview can be bound before any
			// call starts.
			if (theWebRTCManager == null) {
				theWebRTCManager = new WEBRTCManager(this, theContext, rootEglBase);
				theWebRTCManager.theLogger = theLogger;
			}
			 theWebRTCManager.bindLocalView(localVideoView);

    }
    public void bindRemoteView(String peer_uid, SurfaceViewRenderer remoteVideoView, boolean bindFlag)
    {

			try {
				JSONObject jData = new JSONObject();
				jData.put("action", "bindRemoteView");
				jData.put("peer_uid", peer_uid);

			} catch (JSONException e3) {
				e3.printStackTrace();
			}
		
			// The lookup registers the peer even when no media manager exists and the method
			// returns on the next check.
			CallClientInfo theClient = getCallClientByUserID(peer_uid);
			
			if (theWebRTCManager == null) return;
			
			// A null view asks the server to pause the peer's video, when its channels are known.
			// A non-null view with bindFlag asks it to resume. The view is kept so
			// hadlePeerdataAction can re-attach it when the peer joins.
			if (remoteVideoView == null)
			{
                if (peer_uid.length()>0 && theClient.channelID.length() > 0&& theClient.commandChannelID.length() > 0) {
                    theSocketManager.pausePeerVideo(peer_uid, theClient.channelID, 0, theClient.commandChannelID);
                }

			}else
			{
				if (bindFlag == true && theClient.channelID != null && theClient.commandChannelID != null)
				{
                    theSocketManager.resumePeerVideo(peer_uid, theClient.channelID, theClient.commandChannelID);
				}
				theClient.videoView = remoteVideoView;
			}
       
        theClient.updateVideoView(remoteVideoView);
			theWebRTCManager.updateRemoteView(remoteVideoView, peer_uid);
			
    }


    public void muteCamera() {
		try {
			JSONObject jData = new JSONObject();
			jData.put("action", "Video_Mute");

		} catch (JSONException e3) {
			e3.printStackTrace();
		}
		// Audio-only calls stop here with no command and no event. Video calls send Video_Mute to
		// the server, pause local video and report only when the media manager exists.
		if (this.theCallType != webRTCDefine.CallType.CallTypeVideo && this.theCallType!= webRTCDefine.CallType.CallTypeConferenceVideo) {
			return;
		}
		
		if (this.theSocketManager != null)
		{
			theSocketManager.controlCommandByAction("Video_Mute");
		}
		if (theWebRTCManager != null) {
			theWebRTCManager.pauseVideo(true);
			JSONObject jEvent  = new JSONObject();
			try {
				jEvent.put("event", "Video_Mute");
				jEvent.put("source", "sdk");
                if (theCallback != null) {
                    theCallback.webRTCCallManagerCallback(jEvent);
                }
			} catch (JSONException e4) {
				
				e4.printStackTrace();
			}
		}


	}

    public void ummuteMicrophone() {
		// No call-type check here, so the command and the unmute run for audio and video calls
		// alike.
		if (this.theSocketManager != null)
		{
			theSocketManager.controlCommandByAction("Audio_UnMute");
		}
		if (theWebRTCManager != null) {
			theWebRTCManager.pauseAudio(false);
			JSONObject jEvent  = new JSONObject();
			try {
				jEvent.put("event", "Audio_UnMute");
				jEvent.put("source", "sdk");
                if (theCallback != null) {
                    theCallback.webRTCCallManagerCallback(jEvent);
                }
			} catch (JSONException e4) {
				
				e4.printStackTrace();
			}
			

		}
	}



	public void switchCamera(String camera) {
    	
    	String  strEvent;
    	// Example: "REAR" selects the rear camera and "Video_Switch_Rear". Any other value selects
    	// the front camera. The switch happens before the call-type check, so audio calls switch
    	// too but send no command.
    	if (camera.equalsIgnoreCase("rear")) {
    		strEvent = "Video_Switch_" + "Rear";
    		theWebRTCManager.switchCameraTo(webRTCDefine.cameraType.cameraTypeRear);
    		
    	}else
    	{
    		strEvent = "Video_Switch_" + "Front";
    	theWebRTCManager.switchCameraTo(webRTCDefine.cameraType.cameraTypeFront);
    		
    	}
			try {
				JSONObject jData = new JSONObject();
				jData.put("action", strEvent);

			} catch (JSONException e3) {
				e3.printStackTrace();
			}
		
		
		if (this.theCallType != webRTCDefine.CallType.CallTypeVideo&&this.theCallType!= webRTCDefine.CallType.CallTypeConferenceVideo) {
			return;
		}
		
		if (this.theSocketManager != null)
		{
            theSocketManager.controlCommandByAction(strEvent);
		}
		if (theWebRTCManager != null) {
			// Local video is resumed after the switch, so a camera muted before switching shows
			// video again.
			theWebRTCManager.pauseVideo(false);
			JSONObject jEvent  = new JSONObject();
			try {
				jEvent.put("event", strEvent);
				jEvent.put("source", "sdk");
                if (theCallback != null) {
                    theCallback.webRTCCallManagerCallback(jEvent);
                }
			} catch (JSONException e) {
				
				e.printStackTrace();
			}
		}

	}

    public void muteMicrophone() {
    	// Works for any call type. The event is sent only when the media manager exists.
    	if (this.theSocketManager != null)
		{
			theSocketManager.controlCommandByAction("Audio_Mute");
		}
		if (theWebRTCManager != null) {
			theWebRTCManager.pauseAudio(true);
			JSONObject jEvent  = new JSONObject();
			try {
				jEvent.put("event", "Audio_Mute");
				jEvent.put("source", "sdk");
                if (theCallback != null) {
                    theCallback.webRTCCallManagerCallback(jEvent);
                }
			} catch (JSONException e4) {
				
				e4.printStackTrace();
			}
			

		}
    }
    
    public void unmuteCamera() {
		JSONObject jData = null;
			 try {
			        jData = new JSONObject();
			        jData.put("action", "Video_UnMute");

			    } catch (JSONException e3) {
			        e3.printStackTrace();
			    }
		// Same guard as muteCamera: only the two video call types reach the server command and the
		// resume.
		if (this.theCallType != webRTCDefine.CallType.CallTypeVideo&&this.theCallType!= webRTCDefine.CallType.CallTypeConferenceVideo) {
			return;
		}
		
		if (this.theSocketManager != null)
		{
			theSocketManager.controlCommandByAction("Video_UnMute");
		}
		if (theWebRTCManager != null) {
			theWebRTCManager.pauseVideo(false);
			JSONObject jEvent  = new JSONObject();
			try {
				jEvent.put("event", "Video_UnMute");
				jEvent.put("source", "sdk");
                if (theCallback != null) {
                    theCallback.webRTCCallManagerCallback(jEvent);
                }
			} catch (JSONException e4) {
				
				e4.printStackTrace();
			}
		}
		
	}
	/**
	 * Any value other than "earphone" selects the speaker. Local video stays as it is.
	 */
	public void setAudioOutput(String output) {
    	
    	 String cmd;
    	// Sends "Audio_Earphone" or "Audio_Speaker" to the server. The app event is sent only when
    	// a media manager exists.
    	if (output.equalsIgnoreCase("earphone")) {
    		if (theWebRTCManager != null) theWebRTCManager.setAudioOutput(webRTCDefine.audioOutType.audioOutTypeEarPhone);
    		cmd = "Audio_" + "Earphone";
    	}else
    	{
    		if (theWebRTCManager != null) theWebRTCManager.setAudioOutput(webRTCDefine.audioOutType.audioOutTypeSpeaker);
    		cmd = "Audio_" + "Speaker";
    	}

			try {
				JSONObject jData = new JSONObject();
				jData.put("action", cmd);

			} catch (JSONException e3) {
				e3.printStackTrace();
			}
		
		if (this.theSocketManager != null)
		{
			theSocketManager.controlCommandByAction(cmd);
		}
		if (theWebRTCManager != null) {
			JSONObject jEvent  = new JSONObject();
			try {
				jEvent.put("event", cmd);
				jEvent.put("source", "sdk");
                if (theCallback != null) {
                    theCallback.webRTCCallManagerCallback(jEvent);
                }
			} catch (JSONException e) {
				
				e.printStackTrace();
			}
		}
    	
    }
    public void sendDTMF(String demf)
    {
    	JSONObject jData = null;
        try {
		        jData = new JSONObject();
		        jData.put("action", "SendDTMF");
		        jData.put("demf", demf);

		    } catch (JSONException e3) {
		        e3.printStackTrace();
		    }
    	// Hands the string to the call socket, so the call socket must exist.
    	theSocketManager.sendDTMF(demf);
    }

    public void sendPeerData(String peer_uid, String data)
    {
    	CallClientInfo theClient = getCallClientByUserID(peer_uid);
    	// "0" is the channel sent when the peer has no media channel yet. The lookup creates the
    	// peer entry when it is missing.
    	String channeID = "0";
    	if (theClient != null) {
    		if (theClient.channelID == null) {
    			
    		}else
    		{
    			channeID = theClient.channelID;
    		}
    	}
    	
        theSocketManager.sendPeerData(peer_uid, channeID, data);
    }
    public void hangupPeerCall(String peer_uid, String theMedium, String reasonString)
    {

    }
    public void pausePeerVideo(String peer_uid, int pauseAudio)
    {
    	// Sends the pause only when both the peer's media and command channels are known. The
    	// value passed is always 0.
    	CallClientInfo theClient = getCallClientByUserID(peer_uid);
    	if (theClient != null) {
    		if (theClient.commandChannelID!=null && theClient.channelID!=null) {
    	theSocketManager.pausePeerVideo(peer_uid, theClient.channelID, 0,theClient.commandChannelID);
    		}
    	}
    }

    /**
     * Sends the resume only when both of the peer's channels are known. Otherwise nothing is sent.
     */
    public void resumePeerVideo(String peer_uid)
    {
    	CallClientInfo theClient = getCallClientByUserID(peer_uid);
    	if (theClient != null) {
    		if (theClient.commandChannelID!=null && theClient.channelID!=null) {
    	theSocketManager.resumePeerVideo(peer_uid, theClient.channelID, theClient.commandChannelID);
    		}
    	}
    }
    public void mutePeerCamera(String peer_uid)
    {
			try {
				JSONObject jData = new JSONObject();
				jData.put("action", "mutePeerCamera");
				jData.put("peer_uid", peer_uid);

			} catch (JSONException e3) {
				e3.printStackTrace();
			}
		
    	// Requires a non-empty media channel for the peer. Nothing is sent otherwise.
    	CallClientInfo theClient = getCallClientByUserID(peer_uid);
    	if (theClient != null) {
    		if (theClient.channelID!=null && theClient.channelID.length() > 0) {
    	theSocketManager.mutePeerCamera(true, peer_uid, theClient.channelID);
    		}
    	}
    }
    public void unmutePeerCamera(String peer_uid)
    {
			try {
				JSONObject jData = new JSONObject();
				jData.put("action", "unMutePeerMicrophone");
				jData.put("peer_uid", peer_uid);

			} catch (JSONException e3) {
				e3.printStackTrace();
			}
		
    	// Same requirement as mutePeerCamera, sending false to lift the mute.
    	CallClientInfo theClient = getCallClientByUserID(peer_uid);
    	if (theClient != null) {
    		if (theClient.channelID!=null && theClient.channelID.length() > 0) {
    	theSocketManager.mutePeerCamera(false, peer_uid, theClient.channelID);
    		}
    	}
    }

    public void unmutePeerMicrophone(String peer_uid)
    {
			try {
				JSONObject jData = new JSONObject();
				jData.put("action", "unMutePeerMicrophone");
				jData.put("peer_uid", peer_uid);

			} catch (JSONException e3) {
				e3.printStackTrace();
			}
		
    	// Also checks that the call socket exists before sending.
    	CallClientInfo theClient = getCallClientByUserID(peer_uid);
    	if (theClient != null) {
    		if (theClient.channelID!=null && theClient.channelID.length() > 0) {
    			if (theSocketManager != null) {
    	theSocketManager.mutePeerAudio(false, peer_uid, theClient.channelID);
    			}
    		}
    	}
    }
    public void mutePeerMicrophone(String peer_uid)
    {
			try {
				JSONObject jData = new JSONObject();
				jData.put("action", "mutePeerMicrophone");
				jData.put("peer_uid", peer_uid);

			} catch (JSONException e3) {
				e3.printStackTrace();
			}
		
    	// Same checks as the unmute, sending true to mute the peer's audio.
    	CallClientInfo theClient = getCallClientByUserID(peer_uid);
    	if (theClient != null) {
    		if (theClient.channelID!=null && theClient.channelID.length() > 0) {
    			if (theSocketManager != null) {
    	theSocketManager.mutePeerAudio(true, peer_uid, theClient.channelID);
    			}
    		}
    	}
    }
    public void switchPeerCamera(String peer_uid, String cmd)
    {
    	CallClientInfo theClient = getCallClientByUserID(peer_uid);
    	if (theClient != null) {
    		if (theClient.channelID!=null ) {
    		}
    	}
    	theSocketManager.controlCommandByAction("");
    }
    
    public void setVideoBitrate(int bitrate)
    {

    }

    public void setPeerVideoBitrate(String userid, int bitrate)
    {

    }
    public void sendLoginToMediaServer(boolean flag)
    {

    }
}
