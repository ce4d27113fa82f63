/*
 * Bridges Cordova calls to a MidProxy identity service: init creates the proxy, setReqParam stores
 * caller details in midReqParam, and doAuth submits an MSISDN authentication and returns the
 * service's code and message. Every action except init first needs init to have run, and doAuth
 * also needs READ_PHONE_STATE; when that permission is missing, the request data kept in
 * doAuth_rqData is replayed through doAuth from onRequestPermissionResult once it is granted. All
 * replies go through mctx, which each execute call replaces.
 */
package com.veldetra.plugin.android.twidplugin;

import android.Manifest;
import android.content.pm.PackageManager;

import com.galsaro.mbank.MainActivity;
import com.welnotix.mid.MidProxy;
import com.welnotix.mid.MidReqParam;
import com.welnotix.mid.cert.PortalResponse;

import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TWIDPlugin extends CordovaPlugin {

    public static final String LOG_TAG = "TWIDPlugin";

    public MidProxy midProxy;
    public MidReqParam midReqParam;
    public CallbackContext mctx;
    public static final int READ_PHONE_PERMISSION_CODE = 1;
    public JSONObject doAuth_rqData;
    public String result_msg;
    public String result_code;
    public String result_reserved;
    public Map<String, Object> result_map;

    public enum ACTION {
        init, getVersion, setReqParam, doAuth;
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
        // Set before the action check, so asynchronous replies from doAuth's callback and the
        // permission result go to whichever call last reached execute.
        mctx = callbackContext;
        if (act == null) {
            // Returning false makes Cordova report the unknown action itself.
            return false;
        }
        switch (act) {
            case init:
                init();
                return true;
            case getVersion:
                getVersion();
                return true;
            case setReqParam:
                setReqParam(args.getJSONObject(0));
                return true;
            case doAuth:
                doAuth_rqData = args.getJSONObject(0);
                doAuth(doAuth_rqData);
                return true;
        }
        // Each case returns, but the compiler does not treat a switch over an enum as exhaustive,
        // so this return is required.
        return false;
    }

    /**
     * The boolean is ignored by execute; the outcome reaches JS only through mctx, with
     * INIT_SUCCESS or ALREADY_INIT on success.
     */
    private boolean init() {
        try {
            if (midProxy == null) {
                midProxy = new MidProxy(MainActivity.thisApp);
                midProxy.setSysParams("ErrCodeType", 1);
                mctx.success("INIT_SUCCESS");
            } else {
                mctx.success("ALREADY_INIT");
            }
        } catch (Exception e) {
            mctx.error(e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Sends the MIDPROXY_NOT_INIT error itself, so callers only need to return false.
     */
    private boolean checkInit() {
        if (midProxy == null) {
            mctx.error("MIDPROXY_NOT_INIT");
            return false;
        }
        return true;
    }

    private boolean getVersion() {
        if (!checkInit()) {
            return false;
        }
        try {
            // getVersion is static, yet the call is still refused until init has run.
            String version = MidProxy.getVersion();
            mctx.success(version);
            return true;
        } catch (Exception e) {
            mctx.error(e.getMessage());
            return false;
        }
    }

    private boolean setReqParam(JSONObject rqData) {
        if (!checkInit()) {
            return false;
        }
        try {
            // All four keys are required; a missing one throws JSONException, whose message
            // becomes the error. The key is spelled clauserVer.
            String birthday = rqData.getString("birthday");
            String clauserVer = rqData.getString("clauserVer");
            String msisdn = rqData.getString("msisdn");
            String rocId = rqData.getString("rocId");
            // Later calls update the existing object through its setters instead of replacing it.
            if (midReqParam == null) {
                midReqParam = new MidReqParam(birthday, clauserVer, msisdn, rocId);
            } else {
                midReqParam.setBirthday(birthday);
                midReqParam.setClauseVer(clauserVer);
                midReqParam.setMsisdn(msisdn);
                midReqParam.setRocid(rocId);
            }
            mctx.success("SET_SUCCESS");
            return true;
        } catch (Exception e) {
            mctx.error(e.getMessage());
            return false;
        }
    }

    private boolean doAuth(JSONObject rqData) {
        // checkPermission runs only after init passes; if it requests the permission it returns
        // false with no reply, and the reply comes later from onRequestPermissionResult.
        if (checkInit() && checkPermission()) {
            try {
                String reqSeq = rqData.getString("reqSeq");
                String midProfile = rqData.getString("midProfile");
                String sessionKey = rqData.getString("sessionKey");
                String msisdn = rqData.getString("msisdn");
                midProxy.DoMsisdnAuth(MainActivity.thisApp, reqSeq, midProfile, sessionKey, msisdn, new PortalResponse() {
                    // Runs when the service answers; the four values are kept on the plugin, but
                    // only code and msg are sent back.
                    public final void exec(String result_code, String result_msg, String result_reserved, Map result_map) {
                        TWIDPlugin.this.result_code = result_code;
                        TWIDPlugin.this.result_msg = result_msg;
                        TWIDPlugin.this.result_reserved = result_reserved;
                        TWIDPlugin.this.result_map = result_map;
                        try {
                            JSONObject rsData_json = new JSONObject();
                            rsData_json.put("code", TWIDPlugin.this.result_code);
                            rsData_json.put("msg", TWIDPlugin.this.result_msg);
                            mctx.success(rsData_json);
                        } catch (Exception e){
                            mctx.error(e.getMessage());
                        }
                    }
                });
                // True means the request was submitted, not that authentication succeeded.
                return true;
            } catch (Exception e) {
                mctx.error(e.getMessage());
                return false;
            }
        }
        return false;
    }

    private boolean checkPermission() {
        if (!cordova.hasPermission(Manifest.permission.READ_PHONE_STATE)) {
            cordova.requestPermission(this, READ_PHONE_PERMISSION_CODE, Manifest.permission.READ_PHONE_STATE);
            return false;
        }
        return true;
    }
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults)
        throws JSONException {
        super.onRequestPermissionResult(requestCode, permissions, grantResults);
        switch(requestCode)
        {
            case READ_PHONE_PERMISSION_CODE:
                // An empty grantResults, as when the request is interrupted, counts as denied.
                // When granted, doAuth is replayed with the saved request data.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    doAuth(doAuth_rqData);
                }
                else {
                    try {
                        JSONObject rsData_json = new JSONObject();
                        // Denial is reported as a success whose code field carries 1131000, so JS
                        // must check code rather than the error path.
                        rsData_json.put("code", "1131000");
                        rsData_json.put("msg", "permissionDenied");
                        mctx.success(rsData_json);
                    } catch (Exception e){
                        mctx.error(e.getMessage());
                    }
                }
                break;
        }
    }
}
