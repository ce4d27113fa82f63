/*
 * Works out which certificate action the user should take next by chaining three asynchronous
 * steps. doWork posts fetchCert, which asks the crypto object for the certificate. onCertFetched
 * stores the certificate's sn and cn, then queries the device ID. onDeviceQueried posts those
 * values to the server's QuerySCertState endpoint and turns the suggested action into a state map.
 * Each step either starts the next one or completes the task, and the suggested action is also
 * recorded in MidClient through setRaFunc.
 */
package com.welnotix.mid.cert;

import android.text.TextUtils;

import com.welnotix.mid.net.ErrorCode;
import com.welnotix.twid.client.WebClientError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class CertStateQueryTask extends CertTaskBase<CertStateQueryTask> {
    public Map<String, Object> stateResult;
    public String deviceId;
    public String serverUrl;
    public String portalUrl;
    public String idNo;
    public String cn;
    public String sn;

    public CertStateQueryTask(String idNo, String serverUrl, String portalUrl) {
        this.idNo = idNo;
        this.serverUrl = serverUrl;
        this.portalUrl = portalUrl;
    }

    /**
     * Maps an action name to the flags returned to the caller. For example, "NoCert" yields
     * isCertExist false, isReadyCert true and suggestAction "Apply". Any other name gives a map
     * holding only userID.
     */
    private Map<String, Object> buildStateMap(String action) {
        Map<String, Object> stateMap = new HashMap<>();
        stateMap.put("userID", idNo);
        switch (action) {
            case "Apply":
                stateMap.put("isCertExist", true);
                stateMap.put("isReadyCert", true);
                stateMap.put("suggestAction", "Apply");
                break;
            case "Renew":
                stateMap.put("isCertExist", true);
                stateMap.put("isReadyCert", true);
                stateMap.put("suggestAction", "Renew");
                break;
            case "None":
                stateMap.put("isCertExist", true);
                stateMap.put("isReadyCert", false);
                stateMap.put("suggestAction", "None");
                break;
            case "NoCert":
                stateMap.put("isCertExist", false);
                stateMap.put("isReadyCert", true);
                stateMap.put("suggestAction", "Apply");
                break;
        }
        return stateMap;
    }

    private void fetchCert() {
        if (idNo != null && portalUrl != null) {
            // The portal URL must contain the ID number, or the task ends with a prefixed
            // invalid-parameter error; a null ID or URL ends it with the unprefixed one.
            if (portalUrl.contains(idNo)) {
                crypto.getCert(portalUrl, "", 4108L, 0L, this::onCertFetched);
            } else {
                complete(ErrorCode.withPrefix(ErrorCode.PORTAL_INVALID_PARAM), null);
            }
        } else {
            complete(ErrorCode.PORTAL_INVALID_PARAM, null);
        }
    }

    private void onDeviceQueried(String code, String desc, Map<String, String> result) {
        if (MidClient.isTwidOk(code)) {
            deviceId = result.get("deviceId");
            ErrorCode error = ErrorCode.SUCCESS;
            // With no server URL the remote query is skipped and the state defaults to "None";
            // error stays SUCCESS, so the task completes successfully.
            if (!TextUtils.isEmpty(serverUrl)) {
                String[] hashFields = {"ResultCode", "ReturnCode", "CN", "SN", "SuggestAction"};
                JSONObject[] jsonResult = {null};
                String url = serverUrl + "/QuerySCertState";
                Map<String, String> requestParams = new HashMap<>();
                requestParams.put("Idno", idNo);
                requestParams.put("DeviceType", "HG");
                requestParams.put("DeviceId", deviceId);
                requestParams.put("VenderId", "A");
                requestParams.put("HexSerial", sn);
                requestParams.put("CN", cn);
                // The verification value hashes the values sent as Idno, DeviceType, DeviceId,
                // VenderId and HexSerial, in that order; CN is sent but not hashed.
                requestParams.put("IdentifyNo", MidClient.generateVerifyParam(idNo + "HG" + deviceId + "A" + sn));
                error = MidClient.connectServer(url, hashFields, requestParams, jsonResult);
                // On a server error stateResult is left as it was, so the task completes with the
                // error and with the map it already held, which is null on a first run.
                if (MidClient.isSuccessCode(error.code)) {
                    String action = jsonResult[0].optString("SuggestAction");
                    MidClient.setRaFunc(action);
                    stateResult = buildStateMap(action);
                }
            } else {
                stateResult = buildStateMap("None");
                MidClient.setRaFunc("None");
            }
            complete(error, stateResult);
            return;
        }
        complete(ErrorCode.fromCrypto(code, desc), null);
    }

    private void onCertFetched(String code, String desc, Map<String, String> result) {
        if (MidClient.isTwidOk(code)) {
            sn = result.get("sn");
            cn = result.get("cn");
            crypto.queryDeviceID(context, MidClient.getServiceId(), idNo, this::onDeviceQueried);
            return;
        }
        // Any fetch failure records the no-certificate state. Only the certificate-not-found code
        // completes as success with that state; other codes complete with a mapped error and no
        // data.
        stateResult = buildStateMap("NoCert");
        MidClient.setRaFunc("Apply");
        if (code.equals(WebClientError.CERT_NOT_FOUND.getCode())) {
            complete(ErrorCode.withPrefix(ErrorCode.SUCCESS), stateResult);
            return;
        }
        complete(ErrorCode.fromCrypto(code, desc), null);
    }

    @Override
    public final void doWork() {
        dispatcher.post(this::fetchCert);
    }
}
