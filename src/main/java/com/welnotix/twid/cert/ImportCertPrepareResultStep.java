package com.welnotix.twid.cert;

import com.welnotix.crypto.CertParseException;
import com.welnotix.device.ByteCodec;
import com.welnotix.task.Processor;
import com.welnotix.task.StepStatus;
import com.welnotix.twid.keys.CertParser;
import com.welnotix.twid.model.cert.DeviceBoundCert;
import com.welnotix.twid.model.type.CertState;
import com.welnotix.twid.model.type.CertType;
import com.welnotix.twid.model.type.KeyUsageType;

/**
 * 依暫存金鑰資料建立憑證紀錄
 */
public final class ImportCertPrepareResultStep implements Processor {

    private final CertServiceImpl owner;

    public ImportCertPrepareResultStep(CertServiceImpl owner) {
        this.owner = owner;
    }

    /**
     * Creates certRecord and copies the temporary key's fields into it; it must run after the load
     * step because every read goes through keyRecord.
     */
    public static StepStatus prepareResult(CertServiceImpl.ImportCertState status) {
        status.resultCode = ResultCode.IMPORT_CERT;
        status.certRecord = new DeviceBoundCert();
        try {
            byte[] sign = ByteCodec.base64Decode(status.certBase64);
            // keySet is built from the temporary KeySet, the certificate and the key password; the
            // parse step later checks the certificate against it.
            String keySet = CertParser.importKeySet(status.keyRecord.keySet, status.certBase64, status.keyRecord.keyPwd);
            status.certRecord.signature = sign;
            status.certRecord.keySet = keySet;
        } catch (CertParseException e) {
            CertServiceImpl.getLogger().error("PrepareResultStep importCert error: ", e);
            return StepStatus.ERROR;
        }
        status.certRecord.userId = status.userId;
        status.certRecord.webSn = status.keyRecord.webSn;
        status.certRecord.errLimit = status.keyRecord.errLimit;
        // The device binding level also sets verified.
        status.certRecord.deviceBindCount = status.keyRecord.level;
        status.certRecord.setVerified(status.keyRecord.level);
        status.certRecord.tag = status.keyRecord.certName;
        status.certRecord.setKeyUsageCode(KeyUsageType.fromCode(status.keyRecord.keyUsageCode));
        status.certRecord.setPending(status.keyRecord.getActive());
        status.certRecord.pin = status.keyRecord.pin;
        // The key password that the parse step checks.
        status.certRecord.keyPwd = status.keyRecord.keyPwd;
        // A new record starts ACTIVE, its key not to be erased.
        status.certRecord.state = CertState.ACTIVE.code;
        status.certRecord.certType = (CertType.OTHER != null ? CertType.OTHER : CertType.TWID).code;
        status.certRecord.comNo = status.comNo;
        status.certRecord.eraseKey = false;
        CertServiceImpl.getLogger().debug("ImportCertStep: ok");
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
        return prepareResult((CertServiceImpl.ImportCertState) state);
    }

}
