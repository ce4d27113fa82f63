/*
 * First import step: turns the Base64 certificate into PEM, loads the temporary key for the web
 * sn, company number and user using that PEM, and checks the caller's PIN against it.
 */
package com.welnotix.twid.cert;

import com.welnotix.crypto.CertParseException;
import com.welnotix.device.ByteCodec;
import com.welnotix.task.Processor;
import com.welnotix.task.StepStatus;
import com.welnotix.twid.keys.CertParser;
import com.welnotix.twid.store.CertException;

/**
 * 載入暫存金鑰並檢查輸入的PIN碼
 *
 */
public final class ImportCertLoadKeyStep implements Processor {

    private final CertServiceImpl owner;

    public ImportCertLoadKeyStep(CertServiceImpl owner) {
        this.owner = owner;
    }

    private StepStatus loadKey(CertServiceImpl.ImportCertState status) {
        // Set first so any ERROR return here reports LOAD_KEY.
        status.resultCode = ResultCode.LOAD_KEY;
        String b64Cert;
        try {
            b64Cert = CertParser.toPem(ByteCodec.base64Decode(status.certBase64));
        } catch (CertParseException e1) {
            CertServiceImpl.getLogger().error("ImportCert.LoadKeyStep invalid cert: ", e1);
            return StepStatus.ERROR;
        }
        try {
            // keyRecord is set before the PIN check, so it stays in the state even when the PIN is
            // rejected.
            status.keyRecord = owner.database.loadKey(status.webSn, status.comNo, status.userId, b64Cert, true);
        } catch (CertException e2) {
            CertServiceImpl.getLogger().error("ImportCert.LoadKeyStep load key error: ", e2);
            return StepStatus.ERROR;
        }

        // A wrong PIN ends the chain without an exception, so the caller gets LOAD_KEY rather than
        // PERMISSION.
        if(!owner.pinChecker.validTempKeyPwd(status.keyRecord, status.pin)){
            CertServiceImpl.getLogger().debug("ImportCert.LoadKeyStep pin error");
            return StepStatus.ERROR;
        }
        return StepStatus.SUCCESS;

    }

    /**
     * Task的進入點
     *
     * @param state Task的共用物件參考，用來傳遞執行過程中的參數與物件
     * @return 執行結果狀態
     */
    @Override
    public StepStatus process(Object state) {
        return loadKey((CertServiceImpl.ImportCertState) state);
    }

}
