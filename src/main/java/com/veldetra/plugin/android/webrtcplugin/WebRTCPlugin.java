/*
 * Opens callingViewActivity for a video call once the device has a microphone and a camera and
 * both permissions are granted, copying the request fields into its intent extras. Missing
 * hardware or a refused permission is reported as a success payload with videoCallEndType, cause
 * and videoAuthKey instead of starting the call. The request and callback context are kept in
 * fields so that onRequestPermissionResult can rerun makeVideoCall after each grant, and
 * onActivityResult forwards the activity's rsData JSON to JS.
 */
package com.veldetra.plugin.android.webrtcplugin;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.galsaro.mbank.MainActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebRTCPlugin extends CordovaPlugin {

    public static final String LOG_TAG = "WebRTCPlugin";

    public CallbackContext mCallbackContext;
    public static final int PERMISSION_CODE_AUDIO= 1;
    public static final int PERMISSION_CODE_CAMERA= 2;
    public JSONObject makeVideoCallReq= null;
    public String videoAuthKey;

    public enum ACTION {
        makeVideoCall;
        public static ACTION fromString(String action) {
            try {
                return valueOf(action);
            } catch (Exception e) {
                return null;
            }
        }
    }

    @Override
    public boolean execute(String action, JSONArray args,
            CallbackContext callbackContext) throws JSONException {
        ACTION act = ACTION.fromString(action);
        boolean ret = false;
        // Replaced on each call; later permission results and the activity result reply to the
        // newest context.
        mCallbackContext = callbackContext;
        if (act == null) {
            return false;
        }
        switch (act) {
            case makeVideoCall:
                makeVideoCallReq =  args.getJSONObject(0);
                // Read before any check so every failure payload can echo it; a missing key throws
                // JSONException out of execute.
                videoAuthKey = makeVideoCallReq.getString("videoAuthKey");
                makeVideoCall(makeVideoCallReq);
                ret = true;
                break;
        }
        return ret;
    }

    private boolean makeVideoCall (JSONObject reqData) {
        try {
            // Checks stop at the first failure. A permission request returns false and each grant
            // reruns this method, e.g. with neither granted: audio requested (code 1), granted,
            // rerun, camera requested (code 2), granted, rerun, activity started.
            if (checkDevice() &&
                checkPermission(Manifest.permission.RECORD_AUDIO) &&
                checkPermission(Manifest.permission.CAMERA)) {
                Bundle bundle = new Bundle();
                // Any missing key throws, and the catch below turns it into an error carrying the
                // JSON exception's message.
                bundle.putString("callerNum",reqData.getString("callerNum"));
                bundle.putString("calleeNum",reqData.getString("calleeNum"));
                bundle.putString("phoneServer",reqData.getString("phoneServer"));
                bundle.putString("module",reqData.getString("module"));
                bundle.putString("userData",reqData.getString("userData"));
                bundle.putString("waitingNo",reqData.getString("waitingNo"));
                bundle.putString("waitingTime",reqData.getString("waitingTime"));
                bundle.putString("restrictWaitingNo",reqData.getString("restrictWaitingNo"));
                bundle.putString("videoAuthKey",reqData.getString("videoAuthKey"));

                Context ctx = cordova.getActivity().getApplicationContext();
                Intent intent = new Intent(ctx,callingViewActivity.class);
                intent.putExtras(bundle);
                // Passing this plugin routes the activity's result to onActivityResult here.
                cordova.startActivityForResult(this, intent, callingViewActivity.REQUEST_CODE);
                return true;
            }
            else {
                // No reply here: deviceDeny has already answered, or the permission callback will.
                return false;
            }
        }
        catch (Exception e) {
            mCallbackContext.error(e.getMessage());
            return false;
        }
    }


    private boolean checkDevice() {
        PackageManager pm = MainActivity.thisApp.getPackageManager();
        // Microphone is checked first, so a device lacking both reports only the microphone case.
        if(!pm.hasSystemFeature(PackageManager.FEATURE_MICROPHONE)) {
            deviceDeny(PackageManager.FEATURE_MICROPHONE);
            return false;
        }
        else if(!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            deviceDeny(PackageManager.FEATURE_CAMERA_ANY);
            return false;
        }
        return true;
    }

    private boolean checkPermission(String permissionName) {
        int REQ_CODE;
        // Code 1 for the audio permission and 2 for anything else, so the result handler can tell
        // which denial to report.
        if (permissionName == Manifest.permission.RECORD_AUDIO) {REQ_CODE = PERMISSION_CODE_AUDIO;}
        else {REQ_CODE = PERMISSION_CODE_CAMERA;}
        if (!cordova.hasPermission(permissionName)) {
            cordova.requestPermission(this, REQ_CODE, permissionName);
            return false;
        }
        else {
            return true;
        }
    }
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults)
        throws JSONException {
        super.onRequestPermissionResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_CODE_AUDIO ||
            requestCode == PERMISSION_CODE_CAMERA)
        {
            // Only the first entry is inspected, since each request asks for one permission; an
            // empty array counts as denied.
            if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED)){
                makeVideoCall(makeVideoCallReq);
            }
            else {
                permissionDeny(requestCode);
            }
        }
    }

    private void deviceDeny(String featureName){
        try{
            JSONObject callbackReq = new JSONObject();
            if (featureName == PackageManager.FEATURE_MICROPHONE) {
                // End type 6 goes with the missing-microphone cause text and 7 with the
                // missing-camera one.
                callbackReq.put("videoCallEndType","6");
                callbackReq.put("cause","無麥克風");
            } else if (featureName == PackageManager.FEATURE_CAMERA_ANY){
                callbackReq.put("videoCallEndType","7");
                callbackReq.put("cause","無視訊鏡頭");
            }
            callbackReq.put("videoAuthKey",videoAuthKey);
            mCallbackContext.success(callbackReq);
        } catch (Exception e){
            mCallbackContext.error(e.getMessage());
        }
    }

    private void permissionDeny(int requestCode){
        try{
            JSONObject callbackReq = new JSONObject();
            if (requestCode == PERMISSION_CODE_AUDIO) {
                // End types 3 and 4 mark a refused microphone or camera permission, distinct from
                // the missing-hardware types 6 and 7.
                callbackReq.put("videoCallEndType","3");
                callbackReq.put("cause","無授權使用麥克風");
            } else if (requestCode == PERMISSION_CODE_CAMERA){
                callbackReq.put("videoCallEndType","4");
                callbackReq.put("cause","無授權使用鏡頭");
            }
            callbackReq.put("videoAuthKey",videoAuthKey);
            mCallbackContext.success(callbackReq);
        } catch (Exception e){
            mCallbackContext.error(e.getMessage());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only this launcher's request code is handled; rsData must hold a JSON object string, and
        // a JSONException is caught with no reply sent.
        if (requestCode == callingViewActivity.REQUEST_CODE) {
            try {
                JSONObject rsData_json = new JSONObject(intent.getStringExtra("rsData"));
                mCallbackContext.success(rsData_json);
            } catch (JSONException je) {
            }
        }
    }
}
