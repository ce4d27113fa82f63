package com.welnotix.twid.cert;

import com.welnotix.twid.model.cert.DeviceBoundCert;
import com.welnotix.twid.model.type.KeyUsageType;

/**
 * 憑證服務規範
 *
 */
public interface CertService {

    /** API執行結果 */
    final class Outcome<T> {
        /** 執行結果代號 */
        public ResultCode status;
        /** 執行結果資料明細 */
        public T data;
    }

    /**
     * 產生金鑰與CSR
     *
     * @param serial  關聯的服務SN
     */
    Outcome<String> makeCsr(long serial, int keySize, String ubn, String userId, String pin,
                            KeyUsageType keyUsageType, int deviceBinding, Integer errLimit, boolean eraseKey, String csrCommonName, String certName);

    /**
     * 匯入憑證
     *
     * @param serial  關聯的服務SN
     */
    Outcome<DeviceBoundCert> importCert(long serial, String comNo, String userId, String certBase64, String pin);
}
