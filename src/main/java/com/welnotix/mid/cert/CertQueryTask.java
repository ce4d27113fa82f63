/*
 * Looks up an existing certificate for a user and, if none is returned, gathers device details and
 * a fresh CSR instead. doWork posts fetchCert, which checks the inputs and calls getCert; on
 * failure the chain continues through queryDeviceID and makeCSREx. The shared result map collects
 * fields across these callbacks. Both outcomes complete with SUCCESS, carrying either certificate
 * fields or device fields plus the CSR.
 */
package com.welnotix.mid.cert;

import com.welnotix.mid.net.ErrorCode;

import java.util.HashMap;
import java.util.Map;

public final class CertQueryTask extends CertTaskBase<CertQueryTask> {

    public final String userId;
    public final String token;
    public final String certSource;
    public final String signerId;
    /**
     * Created once per task and filled across the callbacks before being passed to complete.
     */
    public Map<String, Object> result;

    public CertQueryTask(String token, String userId, String certSource, String signerId) {
        this.userId = userId;
        this.certSource = certSource;
        this.signerId = signerId;
        this.token = token;
        this.result = new HashMap<>();
    }

    @Override
    public final void doWork() {
        dispatcher.post(this::fetchCert);
    }

    private void fetchCert() {
        // A null input completes with PORTAL_INVALID_PARAM as it is, while a certSource that does
        // not contain userId gets the prefixed form.
        if (userId == null || certSource == null) {
            complete(ErrorCode.PORTAL_INVALID_PARAM, null);
        } else if (!certSource.contains(userId)) {
            complete(ErrorCode.withPrefix(ErrorCode.PORTAL_INVALID_PARAM), null);
        } else {
            crypto.getCert(certSource, "", 4108L, 0, this::onCertFetched);
        }
    }

    /**
     * Any getCert failure, not only a missing certificate, leads into the CSR path.
     */
    private void onCertFetched(String retCode, String msg, Map<String, String> results) {
        if (MidClient.isTwidOk(retCode)) {
            result.put("sn", results.get("sn"));
            result.put("cn", results.get("cn"));
            result.put("certb64", results.get("certb64"));
            result.put("subdn", results.get("subdn"));
            complete(ErrorCode.withPrefix(ErrorCode.SUCCESS), result);
        } else {
            // 尚無憑證時，查詢裝置ID並產生CSR
            crypto.queryDeviceID(context, token, userId, this::onDeviceQueried);
        }
    }

    private void onDeviceQueried(String retCode, String msg, Map<String, String> results) {
        if (MidClient.isTwidOk(retCode)) {
            // Keys are renamed here: deviceType becomes DeviceType and vendor becomes VenderId.
            result.put("DeviceType", results.get("deviceType"));
            result.put("DeviceId", results.get("deviceId"));
            result.put("VenderId", results.get("vendor"));

            // signerId goes in the position where CertApplyTask passes the certificate policy.
            crypto.makeCSREx(context, 2048, MidClient.getServiceId(), userId, signerId, 0, MidClient.getConfig().toString(), this::onCsrCreated);
        } else {
            complete(ErrorCode.fromCrypto(retCode, msg), null);
        }
    }

    private void onCsrCreated(String retCode, String msg, Map<String, String> results) {
        if (MidClient.isTwidOk(retCode)) {
            result.put("CSR", results.get("csr"));
            // The CSR outcome also completes as SUCCESS, so callers tell the two outcomes apart by
            // which keys are present.
            complete(ErrorCode.withPrefix(ErrorCode.SUCCESS), result);
        } else {
            complete(ErrorCode.fromCrypto(retCode, msg), null);
        }
    }
}
