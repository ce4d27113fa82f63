/*
 * Bridges Cordova JavaScript calls to a CGPushSdk instance that manages push-based OTP profiles.
 * execute turns the action name into an ACTION constant, stores the callback in mctx and
 * dispatches to one private handler per action. Each handler calls the SDK and replies through
 * mctx before execute returns, either with a plain value or with a JSON object wrapped in a
 * PluginResult. Every handler sends exceptions, including its own "Return Null" for null SDK
 * results, to handleException. handleException replies with an error object built from the SDK's
 * last error code.
 */
package com.veldetra.plugin.android.motpplugin;

import com.miterio.cgpushsdk.CGPushSdk;
import com.miterio.cgpushsdk.CGPushSdkImpl;
import com.miterio.cgpushsdk.Profile;
import com.miterio.cgpushsdk.RegInfo;
import com.miterio.cgpushsdk.UpdateInfo;
import com.galsaro.mbank.MainActivity;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MOTPPlugin extends CordovaPlugin  {
    public CGPushSdk mPushSDK;
    public static final String LOG_TAG = "MOTPPlugin";
    /**
     * Overwritten at the start of each execute. Handlers reply through it synchronously, so each
     * reply goes to the call that started it.
     */
    public CallbackContext mctx;

    /**
     * The SDK is built from MainActivity.thisApp. If that throws, the trace is printed and
     * mPushSDK stays null.
     */
    public MOTPPlugin() {
        try {
            mPushSDK = new CGPushSdkImpl(MainActivity.thisApp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public enum ACTION {
        getVersion,
        setPushID,
        getUpdateInfo,
        updateProfile,
        getProfile,
        removeProfile,
        removeProfileList,
        getProfileList,
        addProfile,
        decryptPushMsg,
        getCrOTP,
        getErrorCode;

        /**
         * Matching is exact and case-sensitive, so constant names must equal the JavaScript action
         * strings. "getVersion" maps to its constant, while "GetVersion" or null makes valueOf
         * throw and yields null.
         */
        public static ACTION fromString(String s) {
            try {
                return valueOf(s);
            } catch (Exception e) {   // NullPointerException
                return null;
            }
        }
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        ACTION enumAction = ACTION.fromString(action);
        mctx = callbackContext;

        if (enumAction != null) {
            switch (enumAction){
                case getVersion:
                    return getVersion();
                case setPushID:
                    return setPushID(args.getString(0));
                case getUpdateInfo:
                    return getUpdateInfo();
                case updateProfile:
                    return updateProfile(args.getString(0));
                case getProfile:
                    return getProfile(args.getString(0));
                case removeProfile:
                    return removeProfile(args.getString(0));
                case removeProfileList:
                    return removeProfileList(args.getString(0));
                case getProfileList:
                    return getProfileList();
                case addProfile:
                    return addProfile(args.getString(0));
                case decryptPushMsg:
                    return decryptPushMsg(args.getString(0));
                case getCrOTP:
                    // JavaScript passes the serial first and the challenge second; the SDK call
                    // takes them in the opposite order.
                    return getCrOTP(args.getString(0), args.getString(1));
                case getErrorCode:
                    return getErrorCode();
                default:
                    mctx.error("Invalid action: " + action);
                    return true;
            }
        }
        else {
            callbackContext.error( "Null action");
            return true;
        }
    }

    private boolean getVersion(){
        try {
            String result = mPushSDK.getVersion();
            mctx.success(result);
            return true;
        } catch (Exception e) {
            handleException(e);
            return false;
        }
    }

    private boolean setPushID(String pushID){
        try {
            // The SDK's int result is sent back unchanged as the success value.
            int result = mPushSDK.setPushID(pushID);
            mctx.success(result);
            return true;
        } catch (Exception e) {
            handleException(e);
            return false;
        }
    }

    private boolean getUpdateInfo(){
        try {
            UpdateInfo[] result = mPushSDK.getUpdateInfo();
            // A null array takes the error path; an empty array replies {"result": []}.
            if(result == null) throw new Exception("Return Null");

            //{"result": [{"SN": "", "account": "", "clientID": "", "encPushID": ""},… …{}]}
            JSONArray jupInfArray = new JSONArray();
            if (result != null) {

                // Each UpdateInfo becomes one object, in array order, with the keys shown above.
                for (int i = 0; i < result.length; i++) {
                    JSONObject jupInf = new JSONObject();
                    jupInf.put("SN", result[i].getSn());
                    jupInf.put("account", result[i].getAccount());
                    jupInf.put("clientID", result[i].getClientID());
                    jupInf.put("encPushID", result[i].getEncPushID());

                    jupInfArray.put(jupInf);
                }
            }
            JSONObject realResult = new JSONObject();
            realResult.put("result", jupInfArray);

            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, realResult);
            mctx.sendPluginResult(pluginResult);
            return true;
        } catch (Exception e) {
            handleException(e);
            return false;
        }
    }

    private boolean updateProfile(String serialNum){
        try {
            int result = mPushSDK.updateProfile(serialNum);
            mctx.success(result);
            return true;
        } catch (Exception e) {
            handleException(e);
            return false;
        }
    }

    private boolean getProfile(String serialNum){
        try {
            Profile result = mPushSDK.getProfile(serialNum);
            //{"clientID":"clientID", "type": "type", "pushID": "yyy" }
            if(result == null)
                throw new Exception("Return Null");
            JSONObject realResult = new JSONObject();
            realResult.put("clientID", result.getClientId());
            realResult.put("type", result.getType());
            realResult.put("pushID", result.getPushId());

            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, realResult);
            mctx.sendPluginResult(pluginResult);
            return true;
        } catch (Exception e) {
            handleException(e);
            return false;
        }
    }

    private boolean removeProfile(String serialNum){
        try {
            int result = mPushSDK.removeProfile(serialNum);
            mctx.success(result);
            return true;
        } catch (Exception e) {
            handleException(e);
            return false;
        }
    }

    private boolean removeProfileList(String serialNumArray){
        // Splits on commas with no trimming: "A,B" removes "A" and "B", "A, B" passes " B", and an
        // empty string still makes one call with "". If the SDK throws partway through, the loop
        // stops, earlier removals stay done, and the error path replies.
        String[] serialNumList = serialNumArray.split(",");

        try {
            boolean anyError = false;
            for (String num : serialNumList) {
                // Every serial is tried even after a failure; a return value other than
                // CG_SUCCESS (0) counts as a failure.
                if (mPushSDK.removeProfile(num) != 0)
                    anyError = true;
            }
            // Replies 1 only when every removal succeeded; otherwise it replies 0.
            int result = anyError ? 0 : 1;
            mctx.success(result);
            return true;
        } catch (Exception e) {
            handleException(e);
            return false;
        }
    }

    private boolean getProfileList(){
        try {
            ArrayList<String> result = mPushSDK.getProfileList();
            // The serial numbers become a JSON array of strings, replied as {"result": [...]}.
            JSONArray serialNumList = new JSONArray(result);
            JSONObject realResult = new JSONObject();
            realResult.put("result", serialNumList);
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, realResult);
            mctx.sendPluginResult(pluginResult);
            return true;
        } catch (Exception e) {
            handleException(e);
            return false;
        }
    }

    private boolean addProfile(String regCode){
        try {
            RegInfo result = mPushSDK.addProfile(regCode);
            // A null registration result takes the error path. Otherwise its five fields go out as
            // one JSON object.
            if(result == null)
                throw new Exception("Return Null");
            JSONObject realResult = new JSONObject();
            realResult.put("account", result.getAccount());
            realResult.put("deviceID", result.getDeviceID());
            realResult.put("SN", result.getSN());
            realResult.put("pushID", result.getPushID());
            realResult.put("clientID", result.getClientID());
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, realResult);
            mctx.sendPluginResult(pluginResult);
            return true;
        } catch (Exception e) {
            handleException(e);
            return false;
        }
    }

    private boolean decryptPushMsg(String jsonMsg){
        try {
            String result = mPushSDK.decryptPushMsg(jsonMsg);
            if(result == null)
                throw new Exception("Return Null");
            mctx.success(result);
            return true;
        } catch (Exception e) {
            handleException(e);
            return false;
        }
    }

    private boolean getCrOTP(String serialNum, String challenge){
        try {
            String otp = mPushSDK.getCrOTP(challenge, serialNum);
            if(otp == null)
                throw new Exception("Return Null");
            mctx.success(otp);
            return true;
        } catch (Exception e) {
            handleException(e);
            return false;
        }
    }

    /**
     * Replies with the SDK's last error code as an integer, even when nothing has failed in this
     * call.
     */
    private boolean getErrorCode(){
        try {
            int errorCode = mPushSDK.getErrorCode();
            mctx.success(errorCode);
            return true;
        } catch (Exception e) {
            handleException(e);
            return false;
        }
    }

    /**
     * Reads the SDK's last error code after the failure and maps it to a constant name. When the
     * code is not listed, the exception's message is used instead. For example, code 25026 gives
     * {"errorMsg": "CG_ERROR_NO_PROFILE", "errorCode": "25026"}, with the code sent as a string.
     * If building the object fails, only the code string is sent.
     */
    private void handleException(Exception e) {
        String errorMsg = e.getMessage();
        String errorCode = String.valueOf(mPushSDK.getErrorCode());
        String motpErrorMsg = getMotpErrorMsg(errorCode);
        try {
            JSONObject jsonMotpError = new JSONObject();
            // If the fallback message is null, org.json's put removes the errorMsg key, so the
            // reply holds only errorCode.
            jsonMotpError.put("errorMsg", !motpErrorMsg.isEmpty() ? motpErrorMsg : errorMsg);
            jsonMotpError.put("errorCode", errorCode);
            mctx.error(jsonMotpError);
        } catch (JSONException ex) {
            mctx.error(errorCode);
        }
    }

    /**
     * Maps SDK error codes, passed as strings, to their constant names. An unlisted code returns
     * an empty string, which makes handleException fall back to the exception message.
     */
    private String getMotpErrorMsg(String errorCode) {
        switch (errorCode) {
            case "25001":
                return "CG_ERROR_GENERAL";
            case "25003":
                return "CG_ERROR_GET_DEVICE_ID_FAILED";
            case "25005":
                return "CG_ERROR_INVALID_PARAM";
            case "25016":
                return "CG_ERROR_SDK_INITIAL_FAILED";
            case "25018":
                return "CG_ERROR_UNSUPPORT_MODE";
            case "25023":
                return "CG_ERROR_DATA_PARSE_ERROR";
            case "25024":
                return "CG_ERROR_IK_ERROR";
            case "25025":
                return "CG_ERROR_PROFILE_DUPLICATE";
            case "25026":
                return "CG_ERROR_NO_PROFILE";
            case "25100":
                return "CG_ERROR_DECRYPT_ERROR";
            case "25102":
                return "CG_ERROR_ENC_KEY_ERROR";
            case "25401":
                return "CG_ERROR_NO_GOOGLE_PLAY_SERVICE";
            case "25402":
                return "CG_ERROR_GET_PUSH_ID_IO_FAIL";
            case "25403":
                return "CG_ERROR_PUSH_ID_IS_CHANGED";
            case "25404":
                return "CG_ERROR_PUSH_ID_IS_NOT_SET";
            default:
                return "";
        }
    }
}
