/*
 * Selects the user's signing certificate and signs a batch of hashes with it. doWork posts
 * startSelectSigner, and its callback onCertResult stores the certificate and starts batch
 * signing. The signing callback onSignResult completes the task with the certificate and
 * signatures. On a wrong password it reads the certificate again so onRetryResult can report the
 * error count. On an erased or locked key it deletes the certificate before failing.
 */
package com.welnotix.mid.cert;

import com.welnotix.mid.net.ErrorCode;
import com.welnotix.twid.client.WebClientError;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SignerSelectTask extends CertTaskBase<SignerSelectTask> {
    public final String idNo;
    public final List<String> hashList;
    /**
     * Filled across two callbacks: certb64 from selection, then certb64 again and signature from
     * signing.
     */
    public Map<String, Object> resultData;
    public long signFlag;
    public final String password;
    public final String portalUrl;

    public SignerSelectTask(String idNo, String password, String portalUrl, long signFlag, List<String> hashList) {
        this.idNo = idNo;
        this.password = password;
        this.portalUrl = portalUrl;
        this.signFlag = signFlag;
        this.hashList = hashList;
        this.resultData = new HashMap<>();
    }

    private void startSelectSigner() {
        crypto.selectSignerEx(context, idNo, password, portalUrl, signFlag, 0L, this::onCertResult);
    }

    private void onRetryResult(String code, String desc, Map<String, String> result) {
        // Success here only means the certificate was read; the task still fails with a password
        // error and adds errorCount from errTry when present. A non-numeric errTry makes
        // Integer.valueOf throw.
        if (MidClient.isTwidOk(code)) {
            // 密碼錯誤
            ErrorCode error = ErrorCode.fromCrypto(WebClientError.PASSWORD_INVALID.getCode(), "密碼錯誤");
            Map<String, Object> errData = new HashMap<>();
            if (result.containsKey("errTry")) {
                errData.put("errorCount", Integer.valueOf(result.get("errTry")));
            }
            complete(error, errData);
            return;
        }
        complete(ErrorCode.fromCrypto(code, desc), null);
    }

    private void onSignResult(String code, String desc, Map<String, String> result) {
        ErrorCode error = ErrorCode.SUCCESS;
        if (MidClient.isTwidOk(code)) {
            resultData.put("certb64", result.get("certb64"));
            resultData.put("signature", result.get("signature"));
            complete(error, resultData);
            return;
        }
        complete(ErrorCode.fromCrypto(code, desc), null);
    }

    private void onCertResult(String code, String desc, Map<String, String> result) {
        if (MidClient.isTwidOk(code)) {
            resultData.put("certb64", result.get("certb64"));
            crypto.signPkcs1FromHashBatch(hashList, this::onSignResult);
            return;
        }
        if (WebClientError.PASSWORD_INVALID.getCode().equals(code)) {
            // 密碼錯誤
            crypto.getCert(idNo, portalUrl, 4108L, 0L, this::onRetryResult);
            return;
        }
        // KEY_ERASED is compared by its string code and KEY_LOCKED by its numeric code turned into
        // text. deleteCert gets a null callback, so the task completes without waiting for the
        // deletion.
        if (code.equals(WebClientError.KEY_ERASED.getCode()) || code.equals(String.valueOf(WebClientError.KEY_LOCKED.code))) {
            // 私鑰已被抹除或鎖卡
            crypto.deleteCert(MidClient.getServiceId(), idNo, null);
            complete(ErrorCode.fromCrypto(code, desc), null);
            return;
        }
        complete(ErrorCode.fromCrypto(code, desc), null);
    }

    @Override
    public final void doWork() {
        dispatcher.post(this::startSelectSigner);
    }
}
