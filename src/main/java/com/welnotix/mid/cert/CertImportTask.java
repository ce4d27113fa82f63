/*
 * Imports a certificate through the shared crypto object and finishes the task once. doWork posts
 * startImport to the dispatcher, and the crypto callback lands in onImportResult. That method
 * completes the task either with the selected certificate fields or with an error mapped from the
 * crypto code and description.
 */
package com.welnotix.mid.cert;

import com.welnotix.mid.net.ErrorCode;

import java.util.HashMap;
import java.util.Map;

public final class CertImportTask extends CertTaskBase<CertImportTask> {
    public final String idNo;
    public final String serverUrl;
    public final String portalUrl;
    public final String certData;
    /**
     * Keys copied from the crypto result into the success map; a key missing from the result is
     * stored with a null value, not skipped.
     */
    public final String[] certFields = {"cn", "sn", "issdn", "subdn", "nta", "ntb", "certb64", "certfinger"};

    public CertImportTask(String idNo, String serverUrl, String portalUrl, String certData) {
        this.idNo = idNo;
        this.serverUrl = serverUrl;
        this.portalUrl = portalUrl;
        this.certData = certData;
    }

    private void startImport() {
        crypto.importCert(context, idNo, serverUrl, portalUrl, certData, this::onImportResult);
    }

    private void onImportResult(String code, String desc, Map<String, String> result) {
        if (MidClient.isTwidOk(code)) {
            Map<String, Object> resultMap = new HashMap<>();
            for (String field : certFields) {
                resultMap.put(field, result.get(field));
            }
            complete(ErrorCode.SUCCESS, resultMap);
            return;
        }
        complete(ErrorCode.fromCrypto(code, desc), null);
    }

    @Override
    public final void doWork() {
        dispatcher.post(this::startImport);
    }
}
