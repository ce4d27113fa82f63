/*
 * Runs a two-round signing exchange with the server. It first signs a fixed hash, and the
 * certificate returned with that signature is sent to the S1 endpoint, which answers with
 * TobeSignArr. Those values are batch-signed, and the certificate and signatures go to the S2
 * endpoint. lastResult carries each step's outcome, and its S1 code is sent as Code in the S2
 * request, so the steps must run in this order.
 */
package com.welnotix.mid.cert;

import com.welnotix.mid.DialogFactory;
import com.welnotix.mid.net.ErrorCode;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CertSignTask extends CertTaskBase<CertSignTask> {

    public static final String logTag = "f";
    public String baseUrl;
    public String token;
    public String action;
    public String certB64;
    public String tobeSignArr;
    public String certAndSignArr;
    /**
     * Starts as TWID_OK and is overwritten by each server call and by each crypto failure.
     */
    public ErrorCode lastResult;

    public CertSignTask(String pkiUrl, String token, String action) {
        this.baseUrl = pkiUrl;
        // Null token and action become empty strings, so they never appear as "null" in the
        // parameters or in IdentifyNo.
        this.token = null == token ? "" : token;
        this.action = null == action ? "" : action;
        lastResult = ErrorCode.TWID_OK;
    }

    @Override
    public final void doWork() {
        dispatcher.post(this::signWithHash);
    }

    private void signWithHash() {
        String toBeSigned = "a665a45920422f9d417e4867efdc4fb8a04a1f3fff1fa07e998e86f7f7a27ae3";
        // Only certb64 is taken from this signature result, as the certificate sent to S1.
        crypto.signPkcs1FromHash(toBeSigned, this::onHashSigned);
    }

    private void onHashSigned(String retCode, String msg, Map<String, String> result) {
        if (!MidClient.isTwidOk(retCode))
            complete(lastResult = ErrorCode.fromCrypto(retCode, msg), null);
        else {
            certB64 = result.get("certb64");

            JSONObject[] outResult = new JSONObject[]{null};
            // 向伺服器取得待簽章值(TobeSignArr)
            final String url = baseUrl + "/GenerateSignatureSDKProcessS1";
            final String[] responseKeys = new String[]{
                    "ResultCode", "ReturnCode", "Token", "Action", "TobeSignArr"
            };
            Map<String, String> params = new HashMap<>();
            params.put("Token", token);
            params.put("Action", action);
            params.put("B64Cert", certB64);

            // Input for IdentifyNo is token, action and certificate joined with no separator.
            final String toBeVerified = token + action + certB64;
            params.put("IdentifyNo", MidClient.generateVerifyParam(toBeVerified));

            lastResult = MidClient.connectServer(url, responseKeys, params, outResult);

            if (MidClient.isSuccessCode(lastResult.code)) {
                JSONObject response = outResult[0];

                this.tobeSignArr = response.optString("TobeSignArr");
                // 對待簽章值(TobeSignArr)進行批次簽章
                crypto.signPkcs1FromHashBatch(DialogFactory.toHashArray(tobeSignArr), this::onBatchSigned);
            } else {
                complete(lastResult, null);
            }
        }
    }

    private void onBatchSigned(String retCode, String msg, Map<String, String> result) {
        if (!MidClient.isTwidOk(retCode))
            complete(lastResult = ErrorCode.fromCrypto(retCode, msg), null);
        else {
            // Certificate and signature are joined with "||"; for example, "MIIB" and "AbC=" give
            // "MIIB||AbC=".
            certAndSignArr = result.get("certb64") + "||" + result.get("signature");

            JSONObject[] outResult = new JSONObject[]{null};
            // 向伺服器傳送簽章結果(CertAndSignArr)
            final String url = baseUrl + "/GenerateSignatureSDKProcessS2";
            final String[] responseKeys = new String[]{
                    "Token", "Action", "ResultCode", "ReturnCode"
            };
            Map<String, String> params = new HashMap<>();
            params.put("Token", token);
            params.put("Action", action);
            // At this point lastResult still holds the successful S1 result, so Code carries that
            // success code.
            params.put("Code", lastResult.code);
            params.put("CertAndSignArr", certAndSignArr);
            params.put("DeviceType", "HG");

            final String toBeVerified = token + action + lastResult.code + certAndSignArr + "HG";
            params.put("IdentifyNo", MidClient.generateVerifyParam(toBeVerified));

            lastResult = MidClient.connectServer(url, responseKeys, params, outResult);
            // The S2 result gets the prefix before it is reported.
            lastResult = ErrorCode.withPrefix(lastResult);

            // sendResult runs whether S2 succeeded or not, so even a failed exchange completes
            // with the batch signing fields.
            sendResult(lastResult, result);
        }
    }

    private void sendResult(ErrorCode retCode, Map<String, String> result) {
        HashMap<String, Object> resultMap = new HashMap<>();
        // Values come from the batch signing result, and keys it lacks map to null.
        for (String key : fieldNames) {
            resultMap.put(key, result.get(key));
        }

        complete(retCode, resultMap);
    }

    /**
     * Keys copied from the batch signing result into the completion map.
     */
    public String[] fieldNames = {"signature", "cn", "sn", "issdn", "subdn", "nta", "ntb", "certb64", "certfinger"};
}
