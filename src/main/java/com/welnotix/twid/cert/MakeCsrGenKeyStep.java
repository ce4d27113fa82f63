package com.welnotix.twid.cert;

import com.welnotix.crypto.CertParseException;
import com.welnotix.device.ByteCodec;
import com.welnotix.task.Processor;
import com.welnotix.task.StepStatus;
import com.welnotix.twid.keys.CertParser;
import com.welnotix.twid.keys.CsrResult;
import com.welnotix.twid.model.cert.TempKey;
import com.welnotix.twid.model.type.KeyUsageType;

/**
 * 產生一對金鑰與對應的CSR
 *
 */
public final class MakeCsrGenKeyStep implements Processor {

    private final CertServiceImpl owner;

    public MakeCsrGenKeyStep(CertServiceImpl owner) {
        this.owner = owner;
    }

    /**
     * Builds the TempKey from the state, derives its key password, creates the CSR with that password,
     * and records the key hash and KeySet.
     */
    private StepStatus genKey(CertServiceImpl.MakeCsrState status) {
        status.resultCode = ResultCode.GEN_KEY;
        status.keyRecord = new TempKey();
        status.keyRecord.webSn = status.webSn;
        status.keyRecord.ubn = status.comNo;
        status.keyRecord.userId = status.userId;
        // A null errLimit keeps the TempKey default.
        if(status.errLimit != null) {
            status.keyRecord.errLimit = status.errLimit;
        }
        status.keyRecord.eraseKey = status.eraseKey;
        status.keyRecord.level = status.deviceBinding;
        status.keyRecord.certName = status.certName;
        // A null pinPolicy is stored as KeyUsageType.NO.
        status.keyRecord.keyUsageCode = (status.pinPolicy == null ? KeyUsageType.NO : status.pinPolicy).code;
        status.keyRecord.active = status.pin != null;
        status.keyRecord.pin = status.pin;
        // The key password source depends on pin and deviceBinding; e.g. deviceBinding 3 with a pin
        // uses getDeviceFeature(3, pin), while deviceBinding 0 without a pin uses getKeyString().
        if(status.pin != null) {
            status.keyRecord.keyPwd = status.deviceBinding > 0 ? 	owner.keyManager.getDeviceFeature(status.deviceBinding, status.pin)
                                                              : 	owner.keyManager.encryptValue(status.pin);
        }else {
            status.keyRecord.keyPwd = status.deviceBinding > 0 ? 	owner.keyManager.getDeviceFeatureString(status.deviceBinding)
                                                              : owner.keyManager.getKeyString();
        }
        try {
            // csrCommonName, when present, is used in place of userId.
            CsrResult result = CertParser.createCsr(status.keySize, status.csrCommonName != null ? status.csrCommonName : status.userId, status.keyRecord.keyPwd);
            status.keyRecord.keyHash = CertParser.hashKey(ByteCodec.base64Decode(result.csr));
            status.keyRecord.keySet = result.keySet;
            status.csr = result.csr;
        } catch (CertParseException | IllegalArgumentException e) {
            CertServiceImpl.getLogger().error("MakeCsr.GenKeyStep error: ", e);
            return StepStatus.ERROR;
        }
        CertServiceImpl.getLogger().debug("MakeCsr.GenKeyStep: ok");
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
        return genKey((CertServiceImpl.MakeCsrState)state);
    }

}
