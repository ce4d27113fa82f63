/*
 * Last import step: saves certRecord together with the temporary keyRecord through the database
 * and posts a CertStoredEvent on the event bus only when storing reports true.
 */
package com.welnotix.twid.cert;

import com.welnotix.task.Processor;
import com.welnotix.task.StepStatus;
import com.welnotix.twid.store.CertException;
import com.welnotix.twid.util.EventBusHolder;

/**
 * 儲存匯入的憑證
 */
public final class ImportCertStoreCertStep implements Processor {

    private final CertServiceImpl owner;

    public ImportCertStoreCertStep(CertServiceImpl owner) {
        this.owner = owner;
    }

    private StepStatus storeCert(CertServiceImpl.ImportCertState status) {
        // Makes a false result or a CertException report STORE_CERT.
        status.resultCode = ResultCode.STORE_CERT;
        boolean result;
        try {
            result = owner.database.storeCert(status.certRecord, status.keyRecord);
        } catch (CertException e1) {
            CertServiceImpl.getLogger().error("", e1);
            return StepStatus.ERROR;
        }
        CertServiceImpl.getLogger().debug("StoreCertStep: {}", result);
        // A false return without an exception still fails the step, with no event posted.
        if (!result) {
            return StepStatus.ERROR;
        }else {
            CertServiceImpl.getLogger().debug("StoreCertStep: ok");
            EventBusHolder.postEvent(new Result.CertStoredEvent());
            return StepStatus.SUCCESS;
        }
    }

    /**
     * Task的進入點
     *
     * @param state Task的共用物件參考，用來傳遞執行過程中的參數與物件
     * @return 執行結果狀態
     */
    @Override
    public StepStatus process(Object state) {
        return storeCert((CertServiceImpl.ImportCertState) state);
    }

}
