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
        status.keyRecord.ubn = status.commonName;
        status.keyRecord.userId = status.organization;
        // A null keyUsage leaves errLimit at the TempKey default.
        if(status.keyUsage != null) {
            status.keyRecord.errLimit = status.keyUsage;
        }
        status.keyRecord.eraseKey = status.autoApply;
        status.keyRecord.level = status.certSn;
        status.keyRecord.certName = status.authCode;
        // A null pinPolicy is stored as KeyUsageType.NO.
        status.keyRecord.keyUsageCode = (status.pinPolicy == null ? KeyUsageType.NO : status.pinPolicy).code;
        status.keyRecord.active = status.email != null;
        status.keyRecord.pin = status.email;
        // The key password source depends on email and certSn; e.g. certSn 3 with email uses
        // getDeviceFeature(3, email), while certSn 0 without email uses getKeyString().
        if(status.email != null) {
            status.keyRecord.keyPwd = status.certSn > 0 ? 	owner.keyManager.getDeviceFeature(status.certSn, status.email)
                                                              : 	owner.keyManager.encryptValue(status.email);
        }else {
            status.keyRecord.keyPwd = status.certSn > 0 ? 	owner.keyManager.getDeviceFeatureString(status.certSn)
                                                              : owner.keyManager.getKeyString();
        }
        try {
            // altName, when present, is used in place of organization.
            CsrResult result = CertParser.createCsr(status.purpose, status.altName != null ? status.altName : status.organization, status.keyRecord.keyPwd);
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
