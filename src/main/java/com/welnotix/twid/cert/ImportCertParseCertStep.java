/*
 * Third import step: verifies the certificate against the keySet and key password prepared
 * earlier, parses it, and copies its identity and validity fields into certRecord. Key usage is
 * read last and a failure there is only logged.
 */
package com.welnotix.twid.cert;

import com.welnotix.crypto.CertParseException;
import com.welnotix.device.ByteCodec;
import com.welnotix.task.Processor;
import com.welnotix.task.StepStatus;
import com.welnotix.twid.keys.CertParser;
import com.welnotix.twid.keys.ParsedCert;

/**
 * 解析憑證資訊
 *
 */
public final class ImportCertParseCertStep implements Processor {

    private final CertServiceImpl owner;

    public ImportCertParseCertStep(CertServiceImpl owner) {
        this.owner = owner;
    }

    /**
     * Requires certRecord from the prepare step. Checks the certificate against its keySet and
     * keyPwd, then copies the parsed fields into it.
     */
    public static StepStatus parseCert(CertServiceImpl.ImportCertState status) {
        // Marks this step so a failed check or parse reports PARSE_CERT.
        status.resultCode = ResultCode.PARSE_CERT;
        ParsedCert cert;
        try {
            // A false result is a plain rejection; only CertParseException from the test or the
            // parse is caught here, so other exceptions propagate out of the step.
            if(!CertManager.testCertificate(status.certBase64, status.certRecord.keySet, status.certRecord.keyPwd)) {
                CertServiceImpl.getLogger().info("ParseCertStep: cert invalid");
                return StepStatus.ERROR;
            }
            cert = CertParser.parse(status.certBase64);
        } catch (CertParseException e) {
            CertServiceImpl.getLogger().error("ParseCertStep error: ", e);
            return StepStatus.ERROR;
        }
        // Serial numbers are stored upper case, so "0a1f" becomes "0A1F".
        status.certRecord.serialNumber = cert.serialNumber.toUpperCase();
        status.certRecord.commonName = cert.commonName;
        status.certRecord.issuer = cert.issuer;
        status.certRecord.subject = cert.subject;
        status.certRecord.notAfter = cert.notAfter;
        status.certRecord.notBefore = cert.notBefore;
        status.certRecord.deviceId = cert.deviceId;
        // Derived from issuer and subject.
        status.certRecord.alias = CertParser.makeAlias(cert.issuer, cert.subject);

        try {
            // Any exception here leaves keyUsage unset but the step still succeeds; the Base64
            // certificate is written to the error log.
            status.certRecord.keyUsage = CertParser.parseKeyUsage(ByteCodec.base64Decode(status.certBase64));
        }catch (Exception e) {
            CertServiceImpl.getLogger().error("setCertKeyUsage fail.", e);
            CertServiceImpl.getLogger().error("b64Cert = " + status.certBase64);
        }
        CertServiceImpl.getLogger().debug("ParseCertStep: ok");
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
        return parseCert((CertServiceImpl.ImportCertState) state);
    }

}
