/*
 * Runs a two-stage server signing exchange. signHash signs a fixed hash value and moves on only if
 * that succeeds. requestToSign then posts the token to PdfSDKProcessS1 and batch-signs the
 * returned TobeSignArr. onSignResult sends the certificate and signature to PdfSDKProcessS2 and
 * completes with that code. result holds the latest ErrorCode across the stages.
 */
package com.welnotix.mid.cert;

import com.welnotix.mid.DialogFactory;
import com.welnotix.mid.net.ErrorCode;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PdfSigner extends CertTaskBase<PdfSigner> {

    public static final String TAG = "m";

    public String baseUrl;
    public String token;
    public String tobeSignArr;
    public String certAndSignArr;
    public ErrorCode result;


    public PdfSigner(String portalUrl, String mpaToken) {
        // Null inputs become empty strings, so the later URL and verification concatenations never
        // insert the text null.
        this.baseUrl = portalUrl == null ? "" : portalUrl;
        this.token = mpaToken == null ? "" : mpaToken;

        this.tobeSignArr = "";
        this.certAndSignArr = "";

        this.result = ErrorCode.TWID_OK;
    }


    private void signHash() {
        crypto.signPkcs1FromHash("a665a45920422f9d417e4867efdc4fb8a04a1f3fff1fa07e998e86f7f7a27ae3", (code, msg, map) -> {
            if (!MidClient.isTwidOk(code)) {
                result = ErrorCode.fromCrypto(code, msg);
                complete(result, null);
            } else {
                requestToSign(this);
            }
        });
    }

    public static void requestToSign(PdfSigner self) {

        String[] keyItems = {"Token", "ResultCode", "ReturnCode", "TobeSignArr"};
        // One-slot array from which the parsed response is read back as jsonHolder[0] after
        // connectServer returns its code.
        JSONObject[] jsonHolder = new JSONObject[]{null};
        String url = self.baseUrl + "/PdfSDKProcessS1";

        Map<String, String> params = new HashMap<>();

        params.put("Token", self.token);
        params.put("IdentifyNo", MidClient.generateVerifyParam(self.token));

        self.result = MidClient.connectServer(url, keyItems, params, jsonHolder);

        // TobeSignArr is read only on success; a failure completes right away and skips signing.
        if (MidClient.isSuccessCode(self.result.code)) {
            self.tobeSignArr = jsonHolder[0].optString("TobeSignArr");
        }

        if (!MidClient.isSuccessCode(self.result.code)) {
            self.complete(self.result, null);
            return;
        }

        crypto.signPkcs1FromHashBatch(DialogFactory.toHashArray(self.tobeSignArr), (code, msg, map) -> self.onSignResult(code, msg, map));
    }

    private void onSignResult(String code, String msg, Map<String, String> map) {
        ErrorCode errorCode;

        if (!MidClient.isTwidOk(code)) {
            errorCode = ErrorCode.fromCrypto(code, msg);
        } else {

            // Certificate and signature are joined with '||' into one field; a missing key appears
            // as the text null through string concatenation.
            certAndSignArr = map.get("certb64") + "||" + map.get("signature");

            String[] keyItems = {"Token", "ResultCode", "ReturnCode"};
            JSONObject[] jsonHolder = new JSONObject[]{null};
            String url = baseUrl + "/PdfSDKProcessS2";

            Map<String, String> params = new HashMap<>();
            params.put("Token", token);
            // result still holds the S1 response at this point, so its code is sent back as Code.
            params.put("Code", result.code);
            params.put("CertAndSignArr", certAndSignArr);
            params.put("DeviceType", "HG");

            // Token+Code+CertAndSignArr+DeviceType
            String verification = token + result.code + certAndSignArr + "HG";
            // The verification text must follow the same order as the values it covers: token, S1
            // code, CertAndSignArr, then HG.
            params.put("IdentifyNo", MidClient.generateVerifyParam(verification));

            result = MidClient.connectServer(url, keyItems, params, jsonHolder);

            errorCode = ErrorCode.withPrefix(result);
        }

        // The final code overwrites result, so the field reflects the last outcome after
        // completion.
        result = errorCode;
        complete(result, null);
    }

    @Override
    public final void doWork() {
        dispatcher.post(this::signHash);
    }


}
