/*
 * Holds process-wide settings for certificate tasks in static fields and provides the server round
 * trip those tasks use. The constructors install a new task queue as the shared dispatcher and
 * reset the config JSON. Through initCrypto they also hand one shared crypto object to
 * CertTaskBase, and setConfig later changes single settings. connectServer posts form parameters,
 * parses the JSON reply, checks its IdentifyNo against generateVerifyParam over chosen reply
 * fields, and maps the outcome to an ErrorCode. Because this state is static, each constructor
 * call replaces the dispatcher and config for all tasks.
 */
package com.welnotix.mid.cert;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.welnotix.mid.config.ConfigStore;
import com.welnotix.mid.net.ErrorCode;
import com.welnotix.mid.net.HttpConnection;
import com.welnotix.mid.net.Logger2;
import com.welnotix.twid.TwidWebCrypto;
import com.welnotix.twid.client.TwidCrypto;
import com.welnotix.twid.client.WebClientError;
import com.welnotix.taskqueue.TaskQueue;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import org.json.JSONObject;
import org.spongycastle.util.encoders.Hex;

public class MidClient {
    public static boolean needAuth = true;
    public static boolean noSslFactory = false;
    /**
     * Connection timeout in milliseconds. The CertConnTimeout key of setConfig takes seconds and
     * multiplies them by 1000, so 10 becomes 10000.
     */
    public static int connTimeoutMs = 9700;
    /**
     * When 1, connectServer reports the reply's extended code instead of ReturnCode; set through
     * the ErrCodeType key of setConfig.
     */
    public static int errCodeType = 0;
    /**
     * Last suggested action, written by the state query task through setRaFunc.
     */
    public static String raFunc = "";
    public static String serviceId = "YOUR_SERVICE_ID";
    /**
     * When non-null, passed to each HttpConnection in connectServer as its certificate set.
     */
    public static String[] trustCerts = null;
    /**
     * Created once in initCrypto and reused; later constructor calls keep the first instance.
     */
    public static TwidCrypto twidCrypto = null;
    public static JSONObject config = null;
    public static String logTag = "j";

    /**
     * Runs before the other constructors through this(). It resets errCodeType and config each
     * time, so values set earlier for ErrLimit, DeviceBinding or ErrCodeType are lost.
     */
    public MidClient() {
        errCodeType = 0;
        CertTaskBase.setDispatcher(new TaskQueue<ErrorCode>(ErrorCode.SUCCESS, ErrorCode.SDK_ERROR, ErrorCode.SDK_CANCEL));
        config = new JSONObject();
        try {
        config.put("errLimit", 5);
        config.put("isDeviceBinding", false);
        config.put("isEraseKey", true);
        } catch (Exception e) {}
    }

    public MidClient(Context context) {
        this();
        initCrypto(context, serviceId, "ExampleOrg", "A");
    }

    public MidClient(Context context, String serviceIdParam, String orgIdParam, String venderIdParam) {
        this();
        // serviceId is set before initCrypto, so getServiceId returns the caller's value even when
        // the crypto layer had already been initialised with another one.
        serviceId = serviceIdParam;
        initCrypto(context, serviceIdParam, orgIdParam, venderIdParam);
    }

    /**
     * Works in two steps: the key name is mapped to an index, then the value is type-checked and
     * stored. Returns 0 on success. Returns INVALID_PARAM for an unknown key, a wrong type, an
     * empty string, a null key (the switch throws and the exception is caught) or a MsgTable
     * string that is not valid JSON.
     */
    public static int setConfig(String key, Object configValue) {
        int keyIndex;
        int result = WebClientError.INVALID_PARAM.code;
        try {
            switch (key) {
                case "WebCom":
                    keyIndex = 2;
                    break;
                case "CertConnTimeout":
                    keyIndex = 9;
                    break;
                case "MsgTable":
                    keyIndex = 4;
                    break;
                case "ErrCodeType":
                    keyIndex = 5;
                    break;
                case "DeviceBinding":
                    keyIndex = 1;
                    break;
                case "Lang":
                    keyIndex = 3;
                    break;
                case "PortalTrustCerts":
                    keyIndex = 7;
                    break;
                case "NoSSLFactory":
                    keyIndex = 8;
                    break;
                case "NeedAuth":
                    keyIndex = 6;
                    break;
                case "ErrLimit":
                    keyIndex = 0;
                    break;
                default:
                    keyIndex = -1;
                    break;
            }
            switch (keyIndex) {
                case 0:
                    if (configValue instanceof Integer) {
                        config.put("errLimit", configValue);
                        result = 0;
                        break;
                    } else {
                        result = WebClientError.INVALID_PARAM.code;
                        break;
                    }
                case 1:
                    if (configValue instanceof Boolean) {
                        config.put("isDeviceBinding", configValue);
                        result = 0;
                        break;
                    } else {
                        result = WebClientError.INVALID_PARAM.code;
                        break;
                    }
                // For the three string keys, a non-String value falls through with result still at
                // its initial INVALID_PARAM.
                case 2:
                    if (configValue instanceof String) {
                        if (TextUtils.isEmpty((CharSequence) configValue)) {
                            result = WebClientError.INVALID_PARAM.code;
                            break;
                        } else {
                            serviceId = (String) configValue;
                            result = 0;
                        }
                    }
                    break;
                case 3:
                    if (configValue instanceof String) {
                        if (TextUtils.isEmpty((CharSequence) configValue)) {
                            result = WebClientError.INVALID_PARAM.code;
                            break;
                        } else {
                            ConfigStore.setActiveKey((String) configValue);
                            result = 0;
                        }
                    }
                    break;
                case 4:
                    if (configValue instanceof String) {
                        if (TextUtils.isEmpty((CharSequence) configValue)) {
                            result = WebClientError.INVALID_PARAM.code;
                            break;
                        } else {
                            ConfigStore.setStore(new JSONObject((String) configValue));
                            result = 0;
                        }
                    }
                    break;
                case 5:
                    if (configValue instanceof Integer) {
                        errCodeType = ((Integer) configValue).intValue();
                        result = 0;
                        break;
                    } else {
                        result = WebClientError.INVALID_PARAM.code;
                        break;
                    }
                case 6:
                    if (configValue instanceof Boolean) {
                        needAuth = ((Boolean) configValue).booleanValue();
                        result = 0;
                        break;
                    } else {
                        result = WebClientError.INVALID_PARAM.code;
                        break;
                    }
                case 7:
                    if (configValue instanceof String[]) {
                        trustCerts = (String[]) configValue;
                        result = 0;
                        break;
                    } else {
                        result = WebClientError.INVALID_PARAM.code;
                        break;
                    }
                case 8:
                    if (configValue instanceof Boolean) {
                        noSslFactory = ((Boolean) configValue).booleanValue();
                        result = 0;
                        break;
                    } else {
                        result = WebClientError.INVALID_PARAM.code;
                        break;
                    }
                case 9:
                    if (configValue instanceof Integer) {
                        // Converts seconds to milliseconds; any value above 2147483 seconds
                        // overflows int.
                        connTimeoutMs = ((Integer) configValue).intValue() * 1000;
                        result = 0;
                        break;
                    } else {
                        result = WebClientError.INVALID_PARAM.code;
                        break;
                    }
            }
            return result;
        } catch (Exception ee) {
            ee.printStackTrace();
            return WebClientError.INVALID_PARAM.code;
        }
    }

    /**
     * Sends requestParams as a POST and writes the parsed reply into jsonResult[0], a one-element
     * out-parameter the caller reads after a SUCCESS return. Returns SUCCESS only when the request
     * succeeds, the reply parses, its hash verifies and ResultCode is S in either case.
     */
    public static ErrorCode connectServer(String url, String[] hashFields, Map<String, String> requestParams, JSONObject[] jsonResult) {
        HttpConnection conn = new HttpConnection(url, "CERT");
        conn.setMethod("POST").setParams(requestParams);
        String[] certs = trustCerts;
        if (certs != null) {
            conn.setCertificates(certs);
        }
        ErrorCode errno = conn.execute();
        if (errno == ErrorCode.SUCCESS) {
            try {
                jsonResult[0] = new JSONObject(conn.readResponse());
                Logger2.logDebug(logTag, jsonResult[0].toString());
            } catch (Exception e) {
                Log.e(logTag, "connectServer: " + e.toString());
                return ErrorCode.withPrefix(ErrorCode.MID_PARSE_RESPONSE_ERR);
            }
            if (!verifyHash(hashFields, jsonResult[0])) {
                Log.e(logTag, "Verify hash failed");
                return ErrorCode.withPrefix(ErrorCode.MID_MISMATCH_INFO_ERR);
            }
            // Fallback chain for the extended code: fullcode, else ReturnCode, else 1133003;
            // ReturnCode alone defaults to 3003. With errCodeType 1 and a reply carrying only
            // ReturnCode 2001, both codes become 2001.
            String returnCode = jsonResult[0].optString("ReturnCode");
            String extendedCode = jsonResult[0].optString("fullcode");
            if (extendedCode.trim().isEmpty()) {
                extendedCode = returnCode;
            }
            if (extendedCode.trim().isEmpty()) {
                extendedCode = "1133003";
            }
            if (returnCode.trim().isEmpty()) {
                returnCode = "3003";
            }
            if (errCodeType == 1) {
                returnCode = extendedCode;
            }
            String message = jsonResult[0].optString("ReturnCodeDesc");
            // A missing ResultCode reads as an empty string, so it counts as a failure and maps to
            // the server code and ReturnCodeDesc.
            if (!jsonResult[0].optString("ResultCode").toUpperCase().equals("S")) {
                conn.disconnect();
                Log.e(logTag, "Server reply failed: " + jsonResult[0].toString());
                return ErrorCode.fromServer(returnCode, message);
            }
            return ErrorCode.SUCCESS;
        } else if (errno == ErrorCode.MID_PORTAL_TIMEOUT) {
            conn.disconnect();
            return errno;
        } else {
            Log.e(logTag, "Server connect failed");
            conn.disconnect();
            return ErrorCode.withPrefix(ErrorCode.MID_NETWORK_ERR);
        }
    }

    public static String getServiceId() {
        return serviceId;
    }

    /**
     * The web layer is initialised only once and the first TwidCrypto is kept. Later calls with
     * other IDs therefore only re-register that same object with CertTaskBase.
     */
    public static void initCrypto(Context context, String serviceId, String organizationId, String venderId) {
        if (!TwidWebCrypto.isInitialized()) {
            TwidWebCrypto.initWeb(context, serviceId, organizationId, venderId);
        }
        if (twidCrypto == null) {
            twidCrypto = TwidWebCrypto.newTwidCrypto();
        }
        CertTaskBase.setCrypto(twidCrypto);
    }

    public static void setRaFunc(String action) {
        raFunc = action;
    }

    public static boolean isSuccess(ErrorCode result) {
        return result == ErrorCode.SUCCESS;
    }

    /**
     * Concatenates the named fields in array order, using empty text for missing ones, and
     * compares the hash of that text with the reply's IdentifyNo. For fields A="S" and B="0" it
     * hashes "S0", so field order matters.
     */
    public static boolean verifyHash(String[] hashDataNames, JSONObject jsonObj) {
        StringBuilder strHashData = new StringBuilder();
        for (String dataName : hashDataNames) {
            strHashData.append(jsonObj.optString(dataName));
        }
        return jsonObj.optString("IdentifyNo").equals(generateVerifyParam(strHashData.toString()));
    }

    // Hex SHA-256 of the salted hex SHA-256 of the input, both taken over UTF-16LE text
    public static String generateVerifyParam(String str) {
        String digestHex;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The same MessageDigest is reused; digest() resets it after each call, so the inner
            // and outer hashes do not mix. Returns null only if SHA-256 is unavailable.
            digestHex = Hex.toHexString(digest.digest(("ExampleOrg" + Hex.toHexString(digest.digest(str.getBytes(StandardCharsets.UTF_16LE))) + "@2018").getBytes(StandardCharsets.UTF_16LE)));
        } catch (NoSuchAlgorithmException e) {
            Log.e(logTag, "generateQueryVerifyResultParam: no such algorithm");
            digestHex = null;
        }
        return digestHex;
    }

    public static JSONObject getConfig() {
        return config;
    }

    public static String getRaFunc() {
        return raFunc;
    }

    public static boolean isTwidOk(String code) {
        return ErrorCode.TWID_OK.getCode().equals(code);
    }

    public static boolean isSuccessCode(String code) {
        // Accepts either of two ErrorCode success codes or the literal S0000. A null code throws,
        // because the last comparison calls equals on it.
        return ErrorCode.SUCCESS.getCode().equals(code) || ErrorCode.SUCCESS_NEW.getCode().equals(code) || code.equals("S0000");
    }
}
