/*
 * Fetches or selects one certificate through the shared crypto service and turns the outcome into
 * a single complete call with an ErrorCode and an optional result map. doWork queues requestCert
 * on the dispatcher. requestCert checks the credentials, then calls getCert or selectSignerEx, and
 * both report to onCertResult. A password-invalid outcome starts a second getCert whose answer
 * goes to onRetryResult, which reports the password error together with the count read from
 * errTry.
 */
package com.welnotix.mid.cert;

import com.welnotix.mid.net.ErrorCode;
import com.welnotix.twid.client.WebClientError;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads or selects one certificate for userId and password. Every path ends in exactly one complete
 * call, which also frees the shared running flag.
 */
public final class CertSelect extends CertTaskBase<CertSelect> {

    public String password;
    public String userId;
    public String provider;
    public long options;

    /**
     * Keys copied from the crypto map into the success result; a key the map lacks is stored with
     * whatever map.get returns for it.
     */
    public final String[] certFields = {"cn", "sn", "issdn", "subdn", "nta", "ntb", "certb64", "certfinger"};

    public CertSelect(String userId, String password, String provider, long options) {
        this.userId = userId;
        this.password = password;
        this.provider = provider;
        this.options = options;
    }

    /**
     * The password-invalid branch does not complete here; it leaves the running flag set until
     * onRetryResult answers.
     */
    private void onCertResult(String code, String msg, Map<String, String> map) {
        if (MidClient.isTwidOk(code)) {

            ErrorCode errorCode = ErrorCode.withPrefix(ErrorCode.SUCCESS);
            Map<String, Object> result = new HashMap<>();

            for (String cert : certFields) {
                result.put(cert, map.get(cert));
            }

            // errTry arrives as text and is parsed with Integer.valueOf; when the key is absent
            // the count is 0.
            result.put("errorCount", map.containsKey("errTry") ? Integer.valueOf(map.get("errTry")) : 0);

            complete(errorCode, result);

        } else if (WebClientError.PASSWORD_INVALID.getCode().equals(code)) {
            // Re-reads the certificate with fixed options to get the error count, and hands the
            // result to onRetryResult.
            crypto.getCert(userId, provider, 4108L, 0, this::onRetryResult);
        } else if (WebClientError.KEY_ERASED.getCode().equals(code) || code.equals(String.valueOf(WebClientError.KEY_LOCKED.code))) {
            // For an erased or locked key the stored certificate for this service and user is
            // deleted before the error is reported.
            crypto.deleteCert(MidClient.getServiceId(), userId, null);
            complete(ErrorCode.fromCrypto(code, msg), null);
        } else {
            complete(ErrorCode.fromCrypto(code, msg), null);
        }
    }

    private void onRetryResult(String code, String msg, Map<String, String> map) {

        // A successful retry still reports the password error, because success here only means
        // errTry could be read. An absent errTry leaves errorCount out instead of setting it to 0.
        if (MidClient.isTwidOk(code)) {

            ErrorCode errorCode = ErrorCode.fromCrypto(WebClientError.PASSWORD_INVALID.getCode(), "密碼錯誤");
            HashMap<String, Object> result = new HashMap<>();

            if (map.containsKey("errTry")) {
                result.put("errorCount", Integer.valueOf(map.get("errTry")));
            }

            complete(errorCode, result);

        } else {
            complete(ErrorCode.fromCrypto(code, msg), null);
        }

    }

    public final void requestCert() {

        // Missing credentials complete at once so that the running flag is released.
        if (userId == null || password == null) {
            complete(ErrorCode.PORTAL_INVALID_PARAM, null);
            return;
        }

        // get Error Times and Certificate:
        if ((options & 0x1000L) == 4096L) {
            // The mask keeps only bit 0x1000, so options 0x1003 take this branch and 0x0FFF does
            // not; options are passed on unchanged either way.
            crypto.getCert(userId, provider, options, 0, this::onCertResult);
        } else {
            //select certificate now
            crypto.selectSignerEx(context, userId, password, provider, options, 0, this::onCertResult);
        }
    }

    @Override
    public final void doWork() {
        dispatcher.post(this::requestCert);
    }
}
