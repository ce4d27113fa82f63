/*
 * Runs the two certificate operations as step chains over a shared state object. makeCsr runs key
 * generation then key storage on a MakeCsrState; importCert runs load, prepare, parse and store on
 * an ImportCertState. Each step receives this instance, uses its keyManager, database or
 * pinChecker, and writes its own ResultCode into the state before working, so after a failure the
 * state names the step that stopped the chain. The chain callback turns the outcome into the
 * Outcome object that the method returns.
 */
package com.welnotix.twid.cert;

import com.welnotix.task.Callback;
import com.welnotix.common.task.DefaultTaskListener;
import com.welnotix.task.TaskChain;
import com.welnotix.twid.keys.KeyProvider;
import com.welnotix.twid.store.CertRepository;
import com.welnotix.twid.model.cert.DeviceBoundCert;
import com.welnotix.twid.model.cert.TempKey;
import com.welnotix.twid.model.type.KeyUsageType;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 憑證服務規範實作
 *
 */
@Singleton
public class CertServiceImpl implements CertService {

    public final static Logger logger = LoggerFactory.getLogger(CertServiceImpl.class);

    /**
     * Shared by the steps: keyManager derives key passwords, database saves and loads keys and
     * certificates, pinChecker checks temporary key PINs.
     */
    public KeyProvider keyManager;
    public CertRepository database;
    public CertManager pinChecker;

    @Inject
    public CertServiceImpl(KeyProvider keyManager, CertRepository database, CertManager pinChecker) {
        this.keyManager = keyManager;
        this.database = database;
        this.pinChecker = pinChecker;
    }

    /**
     * Static access for the step classes, which log through this service's logger.
     */
    public static Logger getLogger() {
        return logger;
    }

    @Override
    public final Outcome<String> makeCsr(long serial, int keySize, String ubn, String userId, String pin, KeyUsageType keyUsageType, int deviceBinding, Integer errLimit, boolean eraseKey, String csrCommonName, String certName) {
        logger.debug("execute MakeCsr");
        // Filled in by the callback below and returned as is; status stays null until the callback
        // runs.
        final Outcome<String> result = new Outcome<>();
        logger.debug("new MakeCsr Task");
        new TaskChain.Builder<MakeCsrState>()
                .addStep(new MakeCsrGenKeyStep(this))
                .addStep(new MakeCsrStoreKeyStep(this))
                .setListener(new DefaultTaskListener())
                .setCallback(new Callback<MakeCsrState>() {
                    @Override
                    public final void onResult(boolean status, MakeCsrState data, Throwable reason) {
                        // Success returns the CSR that the key generation step created.
                        if (status) {
                            result.status = ResultCode.OK;
                            result.data = data.csr;
                        }else {
                            if(reason != null) {
                                logger.error("MakeCsr error: ", reason);
                                // A SecurityException maps to PERMISSION (-1) ahead of the step
                                // code; otherwise the code set by the failing step is used, for
                                // example STORE_KEY (2) when saving the key fails.
                                if(reason instanceof SecurityException) {
                                    result.status = ResultCode.PERMISSION;
                                    return;
                                }
                            }
                            result.status = data.resultCode;
                        }
                    }
                })
                .chain.execute(new MakeCsrState(serial, keySize, ubn, userId, pin, keyUsageType, deviceBinding, errLimit, eraseKey, csrCommonName, certName));
        return result;
    }

    /**
     * Returns the stored DeviceBoundCert on success; failures map as in makeCsr, so a wrong PIN in
     * the load step gives LOAD_KEY (3).
     */
    @Override
    public final Outcome<DeviceBoundCert> importCert(long serial, String comNo, String userId, String certBase64, String pin) {
        logger.debug("execute ImportCert");
        final Outcome<DeviceBoundCert> result = new Outcome<>();
        logger.debug("new ImportCert Task");
        // Order matters: load sets keyRecord, prepare builds certRecord from it, parse checks
        // against certRecord's keySet and keyPwd, and store saves both.
        new TaskChain.Builder<ImportCertState>()
                .addStep(new ImportCertLoadKeyStep(this))
                .addStep(new ImportCertPrepareResultStep(this))
                .addStep(new ImportCertParseCertStep(this))
                .addStep(new ImportCertStoreCertStep(this))
                .setListener(new DefaultTaskListener())
                .setCallback(new Callback<ImportCertState>() {
                    @Override
                    public final void onResult(boolean status, ImportCertState data, Throwable reason) {
                        if (status) {
                            result.status = ResultCode.OK;
                            result.data = data.certRecord;
                        }else {
                            if(reason != null) {
                                logger.error("ImportCert error: ", reason);
                                if(reason instanceof SecurityException) {
                                    result.status = ResultCode.PERMISSION;
                                    return;
                                }
                            }
                            result.status = data.resultCode;
                        }
                    }
                })
                .chain.execute(new ImportCertState(serial, comNo, userId, certBase64, pin));
        return result;
    }

    /**
     * Inputs for makeCsr are final; keyRecord, csr and resultCode are written by the steps as the
     * chain runs. The comNo field receives the ubn argument and pinPolicy the keyUsageType.
     */
    public static class MakeCsrState {

        public final long webSn;
        public final int keySize;
        public final String comNo;
        public final String userId;
        public final String pin;
        public final KeyUsageType pinPolicy;
        public final int deviceBinding;
        public final Integer errLimit;
        public final boolean eraseKey;
        public final String csrCommonName;
        public final String certName;

        public TempKey keyRecord;
        public String csr;
        /**
         * Null until the first step runs; each step overwrites it with its own code on entry.
         */
        public ResultCode resultCode;

        public MakeCsrState(long webSn, int keySize, String comNo, String userId, String pin, KeyUsageType pinPolicy, int deviceBinding, Integer errLimit, boolean eraseKey, String csrCommonName, String certName) {
            this.webSn = webSn;
            this.keySize = keySize;
            this.comNo = comNo;
            this.userId = userId;
            this.pin = pin;
            this.pinPolicy = pinPolicy;
            this.deviceBinding = deviceBinding;
            this.errLimit = errLimit;
            this.eraseKey = eraseKey;
            this.csrCommonName = csrCommonName;
            this.certName = certName;
        }

    }

    /**
     * Inputs are final and set once at construction; the remaining fields start null and are
     * written by the steps.
     */
    public static class ImportCertState {

        public final long webSn;
        public final String comNo;
        public final String userId;
        public final String certBase64;
        public final String pin;

        public TempKey keyRecord;
        public DeviceBoundCert certRecord;
        public ResultCode resultCode;

        public ImportCertState(long webSn, String comNo, String userId, String certBase64, String pin) {
            this.webSn = webSn;
            this.comNo = comNo;
            this.userId = userId;
            this.certBase64 = certBase64;
            this.pin = pin;
        }

    }

}
