/*
 * Requests and installs a device certificate through a chain of asynchronous crypto callbacks, and
 * picks the path from the RA function stored in MidClient. doWork posts dispatchAction. For Apply
 * it first deletes the old certificate; for Apply and Renew it then queries the device ID and
 * generates a CSR. Renew also signs the CSR with a selected existing certificate before
 * requestCert posts token, device ID, CSR and signature to the server. The returned X509Cert is
 * then imported. Each failure completes at once with a null result map.
 */
package com.welnotix.mid.cert;

import android.text.TextUtils;
import android.util.Log;

import com.welnotix.mid.net.ErrorCode;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CertApplyTask extends CertTaskBase<CertApplyTask> {

    public static String logTag = "d";
    public String token;
    public String serverUrl;
    public String commonName;
    public String certPolicy;

    public String deviceId;
    /**
     * csr and signature start empty, so requestCert sends "" for any step that was skipped; Apply
     * never signs, so its Sign parameter stays empty.
     */
    public String csr = "";
    public String signature = "";
    /**
     * Holds X509Cert from the last server response that reported success; this is the value
     * importCert installs.
     */
    public String cert;

    public CertApplyTask(String token, String commonName, String certPolicy, String serverUrl) {
        this.token = token;
        this.commonName = commonName;
        this.certPolicy = certPolicy;
        this.serverUrl = serverUrl;
    }

    @Override
    public final void doWork() {
        // The work starts on the dispatcher rather than the caller's thread, and then continues
        // inside crypto callbacks.
        dispatcher.post(this::dispatchAction);
    }

    private void dispatchAction() {
        String action = MidClient.getRaFunc();
        // An empty or null RA function means there is no pending certificate work.
        if (TextUtils.isEmpty(action)) {
            complete(ErrorCode.withPrefix(ErrorCode.PORTAL_NO_ACTION), null);
            return;
        }
        switch (action) {
            case "None":
                complete(ErrorCode.withPrefix(ErrorCode.PORTAL_NO_NEED_TO_DO_CERT), null);
                break;
            case "Apply":
                // No callback is passed, and the code moves straight on to the device ID query
                // without waiting for or checking a delete result.
                crypto.deleteCert(MidClient.getServiceId(), commonName, null);
                // 刪除舊憑證後，與Renew相同繼續查詢裝置ID
            case "Renew":
                crypto.queryDeviceID(context, MidClient.getServiceId(), commonName, this::onDeviceIdQueried);
                break;
            default:
                Log.e(logTag, "process: should not be here: " + action);
                // Unknown action values are logged and completed with an ErrorCode built from two
                // empty strings.
                complete(ErrorCode.of("", ""), null);
                break;
        }
    }

    // 查詢裝置ID後由此處繼續
    private void onDeviceIdQueried(String retCode, String msg, Map<String, String> results) {
        if (!MidClient.isTwidOk(retCode)) {
            complete(ErrorCode.fromCrypto(retCode, msg), null);
            return;
        }
        // Stored for requestCert, which sends it as DeviceId and includes it in IdentifyNo.
        this.deviceId = results.get("deviceId");

        // The policy is checked only after the device query has succeeded, so an empty policy
        // still costs one crypto call before it fails.
        if (certPolicy.isEmpty()) {
            complete(ErrorCode.withPrefix(ErrorCode.PORTAL_INVALID_PARAM), null);
            return;
        }

        // 產生CSR(憑證請求檔)
        crypto.makeCSREx(context, 2048, MidClient.getServiceId(), commonName, certPolicy, 0, MidClient.getConfig().toString(), this::onCsrCreated);
    }

    // 産生CSR後由此處繼續
    private void onCsrCreated(final String retCode, final String msg, Map<String, String> results) {
        // The RA function is read again here rather than passed along, so it must not change
        // between dispatchAction and this callback, or a different branch runs.
        final String action = MidClient.getRaFunc();
        if (MidClient.isTwidOk(retCode))
            switch (action) {
                case "Renew":
                    loadCsr(results);
                    // For commonName "ABC" this gives "//S_CN=ABC//", the filter string handed to
                    // selectSignerEx.
                    String signerParam = String.format("//S_CN=%s//", commonName);
                    crypto.selectSignerEx(context, // Android需要&context
                            signerParam,       // 參數
                            certPolicy,          // 可用憑證政策
                            "",         // 可用憑證發證者
                            12L, // dialogType
                            0,                      // reserve未來用 填 0
                            this::onSignerSelected); // callback
                    break;
                case "Apply":
                    loadCsr(results);

                    // Apply asks the server directly, with no signing step, so signature keeps its
                    // initial empty value.
                    ErrorCode result = requestCert();
                    if (MidClient.isSuccessCode(result.code)) {
                        crypto.importCert(context, MidClient.getServiceId(), commonName, cert, certPolicy, this::onImportCertResult);
                    } else {
                        complete(result, null);
                    }
                    break;
                default:
                    Log.e(logTag, "process: should not be here: " + action);
                    // Unlike most other errors here, this one uses ENV_REQ_TYPE_ERR without
                    // withPrefix.
                    complete(ErrorCode.ENV_REQ_TYPE_ERR, null);
                    break;
            }
        else {
            complete(ErrorCode.fromCrypto(retCode, msg), null);
        }
    }

    /**
     * 從結果取得CSR字串
     *
     * @param params get csr from this
     */
    private void loadCsr(Map<String, String> params) {
        // A null params map throws inside the try and leaves csr empty; a map without "csr" sets
        // csr to null instead.
        try {
            csr = params.get("csr");
        } catch (Exception ex) {
            ex.printStackTrace();
            csr = "";
        }
    }

    // 選取簽章憑證後由此處繼續
    private void onSignerSelected(final String retCode, final String msg, Map<String, String> results) {
        if (MidClient.isTwidOk(retCode)) {
            // Signs the CSR text itself as PKCS#7, so the server receives the new request together
            // with a signature over it from the selected certificate.
            crypto.signPkcs7(csr, 0x2000, this::onSignatureResult);
        } else {
            complete(ErrorCode.fromCrypto(retCode, msg), null);
        }
    }

    private void onSignatureResult(final String retCode, final String msg, Map<String, String> results) {
        if (MidClient.isTwidOk(retCode)) {
            loadSignature(results);

            // Renew reaches the same request-and-import sequence as Apply, now with a signature
            // filled in.
            ErrorCode result = requestCert();
            if (MidClient.isSuccessCode(result.code)) {
                crypto.importCert(context, MidClient.getServiceId(), commonName, cert, certPolicy, this::onImportCertResult);
            } else {
                complete(result, null);
            }
        } else {
            complete(ErrorCode.fromCrypto(retCode, msg), null);
        }
    }

    private void loadSignature(Map<String, String> params) {
        // 取得簽章值
        try {
            // Same fallback as loadCsr: an exception leaves an empty signature, and a missing key
            // leaves null.
            signature = params.get("signature");
        } catch (Exception ex) {
            ex.printStackTrace();
            signature = "";
        }
    }

    /**
     * Posts the enrollment request synchronously and stores the returned certificate in cert; it
     * makes up to three attempts, and the calling thread blocks during each 3-second wait.
     */
    private ErrorCode requestCert() {

        ErrorCode result = ErrorCode.withPrefix(ErrorCode.MID_PARSE_RESPONSE_ERR);
        final String url = serverUrl + "/CertProcess";
        final String[] responseKeys = {
                "ResultCode", "ReturnCode", "X509Cert"
        };
        JSONObject[] outResult = new JSONObject[]{null};
        Map<String, String> params = new HashMap<>();

        params.put("Token", token);
        params.put("DeviceType", "HG");
        params.put("DeviceId", deviceId);
        params.put("VenderId", "A");
        params.put("RAFunc", MidClient.getRaFunc());
        params.put("CSR", csr);
        params.put("Sign", signature);

        // Concatenates the values sent above in the order token, "HG", deviceId, "A", RA function,
        // CSR, signature; changing any sent value or this order changes IdentifyNo.
        final String toBeVerified = token + "HG" + deviceId + "A" + MidClient.getRaFunc() + csr + signature;
        params.put("IdentifyNo", MidClient.generateVerifyParam(toBeVerified));

        // Three attempts, with i = 0, 1, 2. Code M2550 or 1132550 waits 3 s and retries, and
        // becomes a parse error on the third attempt. A portal timeout retries at once, and a
        // third timeout leaves the timeout code as the result. Any other failure becomes a parse
        // error immediately.
        for (int i = 0; i <= 2; i++) {
            result = MidClient.connectServer(url, responseKeys, params, outResult);
            if (MidClient.isSuccess(result)) {
                JSONObject response = outResult[0];
                // A success without X509Cert is reported as a parse error, yet cert is still set
                // from optString, which yields an empty string.
                if (!response.has("X509Cert")) {
                    result = ErrorCode.withPrefix(ErrorCode.MID_PARSE_RESPONSE_ERR);
                }
                cert = response.optString("X509Cert");
                break;
            } else {
                if (result.code.equals("M2550") || result.code.equals("1132550")) {
                    if (i == 2) {
                        result = ErrorCode.withPrefix(ErrorCode.MID_PARSE_RESPONSE_ERR);
                        break;
                    }
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else if (!result.code.equals(ErrorCode.MID_PORTAL_TIMEOUT.getCode())) {
                    result = ErrorCode.withPrefix(ErrorCode.MID_PARSE_RESPONSE_ERR);
                    break;
                }
                // 逾時則不等待直接重試
            }
        }
        return result;
    }

    private void onImportCertResult(final String retCode, final String msg, Map<String, String> results) {
        if (MidClient.isTwidOk(retCode)) {
            // The stored RA function is cleared only after a successful import; failures leave it
            // set.
            MidClient.setRaFunc("");
            ErrorCode result = ErrorCode.withPrefix(ErrorCode.SUCCESS);
            Map<String, Object> resultMap = new HashMap<>();
            // Each name in fieldNames becomes a key; names missing from the import result map to
            // null.
            for (String key : fieldNames) {
                resultMap.put(key, results.get(key));
            }
            complete(result, resultMap);
        } else {
            complete(ErrorCode.fromCrypto(retCode, msg), null);
        }

    }

    /**
     * Keys copied from the import result into the success map.
     */
    public String fieldNames[] = {"cn", "sn", "issdn", "subdn", "nta", "ntb", "certb64", "certfinger"};
}
