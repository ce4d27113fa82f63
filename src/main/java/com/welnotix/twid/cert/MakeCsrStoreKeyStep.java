/*
 * Second CSR step: saves the temporary key built by key generation to the database, after checking
 * that both the key record and the CSR exist.
 */
package com.welnotix.twid.cert;

import com.welnotix.task.Processor;
import com.welnotix.task.StepStatus;
import com.welnotix.twid.store.CertException;

/**
 * 儲存產生的金鑰
 */
public final class MakeCsrStoreKeyStep implements Processor {

    private final CertServiceImpl owner;

    public MakeCsrStoreKeyStep(CertServiceImpl owner) {
        this.owner = owner;
    }

    private StepStatus storeKey(CertServiceImpl.MakeCsrState status) {
        status.resultCode = ResultCode.STORE_KEY;
        // Guards against running without a completed generation step; if either is null nothing is
        // saved and the chain fails with STORE_KEY.
        if (status.keyRecord == null || status.csr == null) {
            return StepStatus.ERROR;
        } else {
            try {
                owner.database.saveKey(status.keyRecord);
            } catch (CertException e) {
                CertServiceImpl.getLogger().error("MakeCsr.StoreKeyStep error: ", e);
                return StepStatus.ERROR;
            }
        }
        CertServiceImpl.getLogger().debug("MakeCsr.StoreKeyStep: ok");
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
        return storeKey((CertServiceImpl.MakeCsrState)state);
    }

}
