/*
 * Signs each input as PKCS#7 through the crypto service and collects the signatures as callbacks
 * arrive. Once their count equals the number of inputs, it sends them to VerifyClientPKCS7. A
 * successful server answer supplies a token, and finish completes with the certificate fields of
 * the last signing result, that token and the signature array. The failed flag makes the first
 * signing error complete the task, and later callbacks then return without effect.
 */
package com.welnotix.mid.cert;

import android.text.TextUtils;

import com.welnotix.mid.net.ErrorCode;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Pkcs7Signer extends CertTaskBase<Pkcs7Signer> {

    public static final String TAG = "n";

    public String[] certFields = {"cn", "sn", "issdn", "subdn", "nta", "ntb", "certb64", "certfinger"};

    public final String[] pkcs7Inputs;
    public final String baseUrl;
    public String token;
    public JSONArray signatures;
    public boolean failed = false; // if one got error it stops.

    public Pkcs7Signer(String[] inputs, String baseUrl) {
        this.pkcs7Inputs = inputs;
        this.baseUrl = baseUrl;
    }

    /**
     * map comes from the signing callback that triggered the server call. The key is built by
     * lowercasing "Token", which gives token.
     */
    private void finish(ErrorCode code, Map<String, String> map) {

        String tokenKey = "Token".toLowerCase();
        Map<String, Object> result = new HashMap<>();

        for (String cert : certFields) {
            result.put(cert, map.get(cert));
        }

        result.put(tokenKey, token);
        result.put("signatures", signatures);

        complete(code, result);
    }

    private void onSignatureResult(String code, String msg, Map<String, String> map) {

        if (failed) return;

        if (MidClient.isTwidOk(code)) {
            String signature = map.get("signature");

            if (signatures == null) {
                signatures = new JSONArray();
            }

            // Signatures are appended in the order their callbacks arrive.
            signatures.put(signature);

            // The server call runs only on the last expected success; with three inputs, the third
            // successful callback triggers it.
            if (signatures.length() == pkcs7Inputs.length) {
                // request to server:
                String[] keyItems = {"ResultCode", "ReturnCode", "Token", "PKCS7CAResults"};
                JSONObject[] jsonHolder = new JSONObject[]{null};
                String url = baseUrl + "/VerifyClientPKCS7";

                Map<String, String> params = new HashMap<>();
                // MemberNo is the part of cn before the first hyphen, so cn "A123-X" gives "A123";
                // a cn with no hyphen is used whole.
                String memberNo = map.get("cn").split("-")[0];

                params.put("MemberNo", memberNo);
                params.put("PKCS7s", signatures.toString());
                params.put("IdentifyType", "1");

                // MemberNo+PKCS7s+IdentifyType
                String verification = memberNo + signatures.toString() + "1";
                // Verification text joins MemberNo, the JSON text of the signatures and
                // IdentifyType in that order.
                params.put("IdentifyNo", MidClient.generateVerifyParam(verification));

                ErrorCode errorCode = MidClient.connectServer(url, keyItems, params, jsonHolder);

                if (MidClient.isSuccessCode(errorCode.code)) {
                    token = jsonHolder[0].optString("Token");
                }

                if (MidClient.isSuccessCode(errorCode.code)) {
                    finish(ErrorCode.withPrefix(errorCode), map);
                } else {
                    complete(errorCode, null);
                }
            }
        } else {
            // Setting failed and dropping the signatures keeps later callbacks away from the
            // server call.
            failed = true;
            signatures = null;
            complete(ErrorCode.fromCrypto(code, msg), null);
        }
    }

    private void signAll() {

        if (pkcs7Inputs == null || pkcs7Inputs.length == 0 || TextUtils.isEmpty(baseUrl)) {
            complete(ErrorCode.PORTAL_INVALID_PARAM, null);
            return;
        }

        // Reset before signing so a reused instance is not stuck ignoring results or counting
        // the signatures of an earlier run.
        failed = false;
        signatures = null;

        for (String input : pkcs7Inputs) {
            // All signing requests are issued in one pass; completion happens in
            // onSignatureResult, not here.
            crypto.signPkcs7(input, 8192L, (code, msg, map) -> onSignatureResult(code, msg, map));
        }
    }

    @Override
    public final void doWork() {
        dispatcher.post(this::signAll);
    }


}
