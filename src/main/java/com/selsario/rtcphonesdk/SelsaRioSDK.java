/*
 * Exposes one shared instance through which an app drives calls: each public action forwards to
 * the webRTCCallManager singleton and, when a logger exists, records a JSON log entry tagged
 * "APPCallSDK". connectMediaServer must run first, because it stores the observer, context and EGL
 * base, creates the logger, hands over any trust managers and registers this object with initSDK.
 * Manager events then arrive in webRTCCallManagerCallback. That method keeps the room key that
 * releaseCall uses, replaces the logger on sdk_log, forwards every event to the app observer and
 * releases the manager after a release event.
 */
package com.selsario.rtcphonesdk;

import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.SurfaceViewRenderer;

public class SelsaRioSDK implements webRTCCallManagerObserver {

    /**
     * Created lazily by getInstance and shared afterward.
     */
    public static SelsaRioSDK INSTANCE;
    public EglBase rootEglBase;
    /**
     * Room key from the latest dtls_connect event. releaseCall passes it to hangupCall, and it
     * stays null until such an event arrives.
     */
    public String currentRoomkey;
    /**
     * Creates the instance on the first call and returns that same one afterward, so all state
     * starts at the field defaults shown below.
     */
    public static SelsaRioSDK getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new SelsaRioSDK();
        }
        return INSTANCE;
    }

    /**
     * App observer that receives every event forwarded from webRTCCallManagerCallback. It is set
     * by connectMediaServer or updateCallback and is null until then.
     */
    public SelsaRioSDKObserver theCallback =null;
    public webRTCCallManager theCallManager;
    public Context theContext;
    /**
     * Module of the latest outgoing call, also copied into the manager's own strModule field.
     */
    public String strModule="";
    private boolean isVideoCall() {
        return false;
    }
    /**
     * Null until connectMediaServer creates one. While it is null, each action method skips its
     * log entry but still performs the action.
     */
    public WebRTCLoger theLogger=null;
    /**
     * Passed to the manager at connect time when non-null. The certificate and trust-manager
     * overloads fill it before delegating.
     */
    public TrustManager[] theTrustManagers=null;
    /**
     * Wall-clock time in ms of the last accepted camera switch. Starting at 0 lets the first
     * request through.
     */
    public long previousSwitchCameraTime=0;

    /**
     * Hands the renderer to the manager first and logs afterward, the pattern the other action
     * methods repeat. A JSONException is printed and the entry is still sent with the keys put so
     * far.
     */
    public void bindLocalView(SurfaceViewRenderer localViewRender) {
        webRTCCallManager.getInstance().bindLocalView(localViewRender);
        if (theLogger != null) {
            JSONObject theJson= new JSONObject();
            try {
                theJson.put("action","bindLocalView");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            theLogger.addLogWithFrom("APPCallSDK",theJson);
        }
    }

    public void bindRemoteView(String peerUid, SurfaceViewRenderer remoteViewRender) {
        // This entry point always passes true as the third argument.
        webRTCCallManager.getInstance().bindRemoteView(peerUid, remoteViewRender, true);
        if (theLogger != null) {
            JSONObject theJson= new JSONObject();
            try {
                theJson.put("action","bindRemoteView");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            theLogger.addLogWithFrom("APPCallSDK",theJson);
        }
    }

    /**
     * Only replaces the stored context. Later calls such as makeAudioCall and makeVideoCall pass
     * this new one to p2pCall.
     */
    public void updateContext(Context context) {
        theContext = context;
        if (theLogger != null) {
            JSONObject theJson= new JSONObject();
            try {
                theJson.put("action","updateContext");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            theLogger.addLogWithFrom("APPCallSDK",theJson);
        }
    }

    /**
     * Must run before calls are placed: it stores the observer, context and EGL base that later
     * methods rely on.
     */
    public void connectMediaServer(String strTargetUrl, SelsaRioSDKObserver callback, Context context, EglBase inputRootEglBase) {
        theCallback = callback;
        theContext = context;
        // context must be non-null, since its application context supplies the package name. A
        // null context throws here, before anything reaches the manager.
        strPackageName = theContext.getApplicationContext().getPackageName();
        rootEglBase=inputRootEglBase;

        String strWssUrl = strTargetUrl;
        if (!strTargetUrl.toLowerCase().contains("wss://")) {
            strWssUrl = "wss://" + strTargetUrl;
        }

        // A logger is created only on the first connect and reused by later connects, though an
        // sdk_log event can replace it.
        if (theLogger==null) {
            theLogger=new WebRTCLoger("");
            webRTCCallManager.getInstance().updateLogger(theLogger);
        }

        if (theLogger != null) {

            JSONObject theJson= new JSONObject();
            try {
                theJson.put("action","connectMediaServer");
                theJson.put("server_uri",strTargetUrl);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            theLogger.addLogWithFrom("APPCallSDK",theJson);
            webRTCCallManager.getInstance().updateLogger(theLogger);
        }
        // Trust managers left from an earlier connect stay in the field and are passed again on a
        // later plain connect.
        if (theTrustManagers!=null){
            webRTCCallManager.getInstance().setTrustManager(theTrustManagers);
        }
        // Passing this as the observer routes manager events into webRTCCallManagerCallback. The
        // logger and trust managers are handed over before this call so the manager already has
        // them.
        webRTCCallManager.getInstance().initSDK("",  strWssUrl, this, theContext, rootEglBase);

    }

    public Certificate mCertServer = null;
    public String strPackageName="";

    /**
     * If the URL is null or its path is empty, no certificate is loaded. A load failure is
     * printed and leaves no trusted certificate, so the connection that is still attempted fails.
     */
    public void connectMediaServer(String strTargetUrl, SelsaRioSDKObserver callback, Context context, EglBase inputRootEglBase, URL certificateUrl) {
        if (certificateUrl!=null){
            if (certificateUrl.getPath().length()>0){
                // Until the certificate is loaded nothing is trusted, not the default or an
                // earlier set.
                theTrustManagers = new TrustManager[0];
                try {
                    CertificateFactory cf;
                    // Before API 28 the BC provider is requested explicitly
                    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ) {
                        cf = CertificateFactory.getInstance("X.509");
                    } else {
                        cf = CertificateFactory.getInstance("X.509", "BC");
                    }
                    // openStream works for any URL scheme the platform supports, and
                    // generateCertificate reads one certificate from the stream.
                    InputStream caInput =certificateUrl.openStream();
                    mCertServer=cf.generateCertificate(caInput);
                    caInput.close();

                    KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());

                    // Start from an empty keystore that trusts only the server certificate
                    keyStore.load(null, null);

                    // "ca" is the keystore's only entry, so the trust managers built from it
                    // accept only chains anchored at this certificate.
                    keyStore.setCertificateEntry("ca",mCertServer);
                    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    tmf.init(keyStore);
                    // Replaces the empty array only when every step above succeeded; any exception
                    // leaves it empty.
                    theTrustManagers = tmf.getTrustManagers().clone();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (CertificateException e) {
                    e.printStackTrace();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (KeyStoreException e) {
                    e.printStackTrace();
                } catch (NoSuchProviderException e) {
                    e.printStackTrace();
                }
            }
        }
        connectMediaServer(strTargetUrl,callback,context,inputRootEglBase);
    }

    /**
     * trustManagers must be non-null, because clone throws NullPointerException before any
     * connection starts. The clone copies the array but shares the TrustManager objects.
     */
    public void connectMediaServer(String strTargetUrl, SelsaRioSDKObserver callback, Context context, EglBase inputRootEglBase, TrustManager[] trustManagers) {
        theTrustManagers = trustManagers.clone();
        connectMediaServer(strTargetUrl,callback,context,inputRootEglBase);
    }

    /**
     * The caller id goes to the manager and the logger before p2pCall, so the call and its log
     * entries carry it. The call uses the context last stored by connectMediaServer or
     * updateContext.
     */
    public void makeAudioCall(String fromId, String toId, String module , String userData) {
        strModule=module;
        webRTCCallManager.getInstance().updateUserID(fromId);
        webRTCCallManager.getInstance().strModule=module;
        if (theLogger != null) {
            theLogger.updateUID(fromId);
            JSONObject theJson= new JSONObject();
            try {
                theJson.put("action","makeAudioCall");
                theJson.put("callerid",fromId);
                theJson.put("calleeid",toId);
                theJson.put("module",module);
                theJson.put("userdata",userData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            theLogger.addLogWithFrom("APPCallSDK",theJson);
        }
        webRTCCallManager.getInstance().p2pCall(fromId, toId, "audio", theContext, userData );

    }

    /**
     * Follows the same sequence as makeAudioCall. Only the media type passed to p2pCall and the
     * logged action differ.
     */
    public void makeVideoCall(String fromId, String toId, String module , String userData) {
        strModule=module;
        webRTCCallManager.getInstance().updateUserID(fromId);
        webRTCCallManager.getInstance().strModule=module;
        if (theLogger != null) {
            theLogger.updateUID(fromId);
            JSONObject theJson= new JSONObject();
            try {
                theJson.put("action","makeVideoCall");
                theJson.put("callerid",fromId);
                theJson.put("calleeid",toId);
                theJson.put("module",module);
                theJson.put("userdata",userData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            theLogger.addLogWithFrom("APPCallSDK",theJson);
        }
        webRTCCallManager.getInstance().p2pCall(fromId, toId, "video", theContext, userData );

    }

    /**
     * Logs first, then hangs up the room last reported by dtls_connect. Before any such event, the
     * room key passed is null.
     */
    public void releaseCall(String cause) {
        if (theLogger != null) {
            JSONObject theJson= new JSONObject();
            try {
                theJson.put("action","releaseCall");
                theJson.put("cause",cause);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            theLogger.addLogWithFrom("APPCallSDK",theJson);
        }
        webRTCCallManager.getInstance().hangupCall(currentRoomkey,cause);
    }

    public void muteMicrophone() {
        webRTCCallManager.getInstance().muteMicrophone();
        if (theLogger != null) {
            JSONObject theJson= new JSONObject();
            try {
                theJson.put("action","muteMicrophone");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            theLogger.addLogWithFrom("APPCallSDK",theJson);
        }
    }

    public void unmuteMicrophone() {
        webRTCCallManager.getInstance().ummuteMicrophone();
        if (theLogger != null) {
            JSONObject theJson= new JSONObject();
            try {
                theJson.put("action","unmuteMicrophone");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            theLogger.addLogWithFrom("APPCallSDK",theJson);
        }
    }

    /**
     * remoteId selects whose microphone the manager mutes, and unmutePeerMicrophone with the same
     * id reverses it.
     */
    public void mutePeerMicrophone(String remoteId) {
        webRTCCallManager.getInstance().mutePeerMicrophone(remoteId);
        if (theLogger != null) {
            JSONObject theJson= new JSONObject();
            try {
                theJson.put("action","mutePeerMicrophone");
                theJson.put("peer_uid",remoteId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            theLogger.addLogWithFrom("APPCallSDK",theJson);
        }
    }

    public void unmutePeerMicrophone(String remoteId) {
        webRTCCallManager.getInstance().unmutePeerMicrophone(remoteId);
        if (theLogger != null) {
            JSONObject theJson= new JSONObject();
            try {
                theJson.put("action","unmutePeerMicrophone");
                theJson.put("peer_uid",remoteId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            theLogger.addLogWithFrom("APPCallSDK",theJson);
        }
    }

    public void muteCamera() {
        webRTCCallManager.getInstance().muteCamera();
        if (theLogger != null) {
            JSONObject theJson= new JSONObject();
            try {
                theJson.put("action","muteCamera");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            theLogger.addLogWithFrom("APPCallSDK",theJson);
        }
    }

    public void unmuteCamera() {
        webRTCCallManager.getInstance().unmuteCamera();
        if (theLogger != null) {
            JSONObject theJson= new JSONObject();
            try {
                theJson.put("action","unmuteCamera");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            theLogger.addLogWithFrom("APPCallSDK",theJson);
        }
    }

    public void sendDTMF(String tone) {
        webRTCCallManager.getInstance().sendDTMF(tone);
        if (theLogger != null) {
            JSONObject theJson= new JSONObject();
            try {
                theJson.put("action","sendDTMF");
                theJson.put("dtmf",tone);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            theLogger.addLogWithFrom("APPCallSDK",theJson);
        }
    }

    public void switchCamera(String cameraDeviceName) {
        // Ignore switch requests that come within 500 ms of the previous one
        if (System.currentTimeMillis() - previousSwitchCameraTime > 500) {
            // The timestamp changes only on accepted requests. With taps at 0, 400 and 800 ms, 0
            // switches, 400 is ignored (400 is not above 500) and 800 switches. A gap of exactly
            // 500 ms is also ignored.
            previousSwitchCameraTime = System.currentTimeMillis();
            webRTCCallManager.getInstance().switchCamera(cameraDeviceName);
            if (theLogger != null) {
                JSONObject theJson = new JSONObject();
                try {
                    theJson.put("action", "switchCamera");
                    theJson.put("camera_device", cameraDeviceName);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                theLogger.addLogWithFrom("APPCallSDK", theJson);
            }
        }
    }

    public void setAudioOutput(String outputDevice) {
        webRTCCallManager.getInstance().setAudioOutput(outputDevice);
        if (theLogger != null) {
            JSONObject theJson= new JSONObject();
            try {
                theJson.put("action","setAudioOutput");
                theJson.put("outputDevice",outputDevice);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            theLogger.addLogWithFrom("APPCallSDK",theJson);
        }
    }

    public void setVideoBitrate(int bitrate) {
        webRTCCallManager.getInstance().setVideoBitrate(bitrate);
        if (theLogger != null) {
            JSONObject theJson= new JSONObject();
            try {
                theJson.put("action","setVideoBitrate");
                theJson.put("bitrate",bitrate);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            theLogger.addLogWithFrom("APPCallSDK",theJson);
        }
    }

    public void pausePeerVideo(String remoteId, int delayTime) {
        webRTCCallManager.getInstance().pausePeerVideo(remoteId, delayTime);
        if (theLogger != null) {
            JSONObject theJson= new JSONObject();
            try {
                theJson.put("action","pausePeerVideo");
                theJson.put("peer_uid",remoteId);
                theJson.put("delaytime",delayTime);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            theLogger.addLogWithFrom("APPCallSDK",theJson);
        }
    }

    public void resumePeerVideo(String remoteId) {
        webRTCCallManager.getInstance().resumePeerVideo(remoteId);
        if (theLogger != null) {
            JSONObject theJson= new JSONObject();
            try {
                theJson.put("action","resumePeerVideo");
                theJson.put("peer_uid",remoteId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            theLogger.addLogWithFrom("APPCallSDK",theJson);
        }
    }

    public void setPeerVideoBitrate(String remoteId, int bitrate) {
        webRTCCallManager.getInstance().setPeerVideoBitrate(remoteId,bitrate);
        if (theLogger != null) {
            JSONObject theJson= new JSONObject();
            try {
                theJson.put("action","setPeerVideoBitrate");
                theJson.put("peer_uid",remoteId);
                theJson.put("bitrate",bitrate);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            theLogger.addLogWithFrom("APPCallSDK",theJson);
        }
    }

    /**
     * jsonString is forwarded as given, without parsing here, and also copied into the log entry.
     */
    public void sendPeerData(String peerUid, String jsonString) {
        webRTCCallManager.getInstance().sendPeerData(peerUid, jsonString);
        if (theLogger != null) {
            JSONObject theJson= new JSONObject();
            try {
                theJson.put("action","sendPeerData");
                theJson.put("peer_uid",peerUid);
                theJson.put("jsonString",jsonString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            theLogger.addLogWithFrom("APPCallSDK",theJson);
        }
    }

    /**
     * Swaps the observer for later events without reconnecting. Passing null makes the next event
     * throw NullPointerException when webRTCCallManagerCallback forwards it.
     */
    public void updateCallback(SelsaRioSDKObserver callback) {
        theCallback = callback;
        if (theLogger != null) {
            JSONObject theJson= new JSONObject();
            try {
                theJson.put("action","updateCallback");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            theLogger.addLogWithFrom("APPCallSDK",theJson);
        }
    }
    /**
     * Handles each manager event in a fixed order: read the event name, update local state,
     * forward to the app, then release on a release event.
     */
    @Override
    public void webRTCCallManagerCallback(JSONObject parmJson) {
        String strEvent="";
        try {
            // If "event" is missing, getString throws and strEvent stays empty. The JSON is still
            // forwarded below, with no local handling.
            strEvent = parmJson.getString("event");
            if (strEvent.equalsIgnoreCase("dtls_connect")){
                // A dtls_connect event without roomkey throws here, which leaves the previous room
                // key in place.
                currentRoomkey=parmJson.getString("roomkey");

            }else if (strEvent.equalsIgnoreCase("sdk_log")) {

                // Each sdk_log event replaces the logger with a fresh one and gives that one to
                // the manager.
                theLogger=new WebRTCLoger("");
                webRTCCallManager.getInstance().updateLogger(theLogger);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Runs for every event, including those that failed to parse, so the app observer sees all
        // of them.
        theCallback.SelsaRioSDKCallback(parmJson);

        // releaseSDK runs after the app callback, so the observer handles the release event before
        // the manager is released.
        if (strEvent.equalsIgnoreCase("release")){
            webRTCCallManager.getInstance().releaseSDK();
        }

    }
}
