/*
 * Imports a certificate issued for a temp key. It checks the parameters and the session ubn, reads
 * the key hash from the base64 cert, and requires a temp key with that hash. A temp key with
 * bindType 1 must also pass the client's key password check. A key with a password needs a correct
 * one, taken from the call or from a verify-password dialog. The cert service then imports the
 * cert, and the outcome ends in onCertSaved, an auto-apply for a valid client session, or a cert
 * JSON.
 */
package com.welnotix.twid.client;

import android.text.TextUtils;

import com.welnotix.crypto.CertParseException;
import com.welnotix.crypto.CryptoUtil;
import com.welnotix.device.ByteCodec;
import com.welnotix.taskqueue.Result2;
import com.welnotix.twid.cert.CertManager;
import com.welnotix.twid.cert.CertService;
import com.welnotix.twid.keys.CertParser;
import com.welnotix.twid.store.CertException;
import com.welnotix.twid.model.cert.DeviceBoundCert;

/** task to importCert */
public final class TwidBrowserClient$41 extends TwidCrypto.StringResultTask {
    public final TwidBrowserClient client;
    public final String rawUbn;
    public final String rawUserId;
    public final String rawPwd;
    public final String rawCert;

    public TwidBrowserClient$41(TwidBrowserClient client, TwidCrypto crypto, TwidCrypto.ResultHandler handler, String ubn, String userId, String pwd, String cert) {
        crypto.super(handler);
        this.client = client;
        rawUbn = ubn;
        rawUserId = userId;
        rawPwd = pwd;
        rawCert = cert;
    }

    @Override
    public final void doWork() throws InterruptedException {
        TwidBrowserClient.logger().info("ImportCert: {}, {}, {}", rawUbn, rawUserId, rawCert);

        String ubn = TwidBrowserClient.cleanParam(rawUbn);
        String userId = TwidBrowserClient.cleanParam(rawUserId);
        String cert = TwidBrowserClient.cleanParam(rawCert);
        String pwd = TwidBrowserClient.cleanParam(rawPwd);

        if (TextUtils.isEmpty(ubn) || TextUtils.isEmpty(userId) || TextUtils.isEmpty(cert)) {
            fail(WebClientError.INVALID_PARAM);
            return;
        }

        if (!client.session.ubn.equals(ubn)) {
            fail(WebClientError.UNAUTHORIZED_WEBCOM);
            return;
        }

        String keyHash = null;
        try {
            // A cert that cannot be parsed fails with INVALID_CERT before any key lookup.
            keyHash = CertParser.parseKeyHash(ByteCodec.base64Decode(cert));
        } catch (CertParseException e) {
            fail(WebClientError.INVALID_CERT);
            return;
        }

        // key should exist, otherwise, the cert and the key are unmatched
        if (!client.certManager.existsTempKey(client.session.serialNo, ubn, userId, keyHash)) {
            fail(WebClientError.UNMATCHED_KEY);
            return;
        }

        // Assigned inside the try and read only after it, once every check has passed.
        boolean needPwd;
        try {
            CertManager certManager = client.certManager;
            long serialNo = client.session.serialNo;
            CertManager.logger.debug("checkTempKeyIsDeviceBound: sn={}, ubn={}, userId={}, keyHash={}",
                    Long.valueOf(serialNo), ubn, userId, keyHash);
            // device bound temp key
            if (certManager.keyStore.findTempKey(serialNo, ubn, userId, keyHash, false).bindType == 1) {
                WebClientError error = client.checkKeyPassword();
                if (error != WebClientError.OK) {
                    fail(error);
                    return;
                }
            }

            needPwd = client.certManager.hasTempKeyPwd(client.session.serialNo, ubn, userId, keyHash);
            // The dialog is shown only when the call carried no pwd and the key has one; a pwd
            // given in the call is used as is.
            if (TextUtils.isEmpty(pwd) && needPwd) {
                Result2 result = client.crypto.waiter.waitFor(null, new TwidBrowserClient$41$1(this), 0);
                if (result.error != null) {
                    fail((WebClientError)result.error);
                    return;
                }

                if (TextUtils.isEmpty((CharSequence) result.value)) {
                    fail(WebClientError.ERROR);
                    return;
                }

                pwd = (String) result.value;
            }

            // Runs in every case, including with an empty pwd for a key without a password; a
            // false result fails with PASSWORD_INVALID.
            if (!client.certManager.checkTempKeyPwd(client.session.serialNo, ubn, userId, keyHash, pwd)) {
                fail(WebClientError.PASSWORD_INVALID);
                return;
            }
        } catch (CertException e) {
            TwidBrowserClient.logger().warn("ImportCert error", e);
            fail(WebClientError.ERROR);
            return;
        }

        // The same pwd that passed the check is given to the import.
        CertService.Outcome certOutcome = client.certService.importCert(client.session.serialNo, ubn, userId, cert, pwd);
        TwidBrowserClient.logger().info("import MyWeb cert Complete");

        switch (certOutcome.status) {
            case OK:
                DeviceBoundCert deviceCert = (DeviceBoundCert) certOutcome.data;
                String certFingerPrint = null;
                try {
                    // A hashing failure leaves the fingerprint null in the built JSON.
                    certFingerPrint = ByteCodec.bytesToHex(CryptoUtil.sha1(deviceCert.signature));
                } catch (CertParseException e) {
                    TwidBrowserClient.logger().error("cert import error: ", e);
                }

                JsonBuilder.CertBuilder builder = JsonBuilder.certBuilder()
                        .setState(deviceCert.state)
                        .setSerialNumber(deviceCert.serialNumber)
                        .setIssuerDn(deviceCert.issuer)
                        .setSubjectDn(deviceCert.subject)
                        .setCommonName(deviceCert.commonName)
                        .setNotBefore(deviceCert.notBefore)
                        .setNotAfter(deviceCert.notAfter)
                        .setCertBase64(ByteCodec.base64Encode(deviceCert.signature))
                        .setCertName(deviceCert.tag)
                        .setCertFingerprint(certFingerPrint);

                // a key without password stops here when the client handles the saved cert itself
                if (!needPwd && TwidBrowserClient.onCertSaved(client)) {
                    // Because of the && short circuit, onCertSaved runs only for a key without a
                    // password; when it returns true, the task ends here without succeed or fail.
                    break;
                }

                // When that path is not taken, a valid session triggers autoApply with its client
                // id and token, and this task sends no result of its own here; only an invalid
                // session returns the cert JSON.
                ClientSession session = ClientSession.getInstance();
                if (session.isValid()) {
                    TwidBrowserClient.logger().debug("autoApplyCertClientWeb is Valid");
                    client.autoApply(session.clientId.longValue(), session.sessionToken);
                } else {
                    TwidBrowserClient.logger().debug("autoApplyCertClientWeb is not Valid");
                    succeed(builder);
                }

                break;
            // Each failed import status maps to its own error code, and any status not listed
            // becomes ERROR.
            case LOAD_KEY:
                fail(WebClientError.LOAD_KEY_ERROR);
                break;
            case IMPORT_CERT:
                fail(WebClientError.IMPORT_CERT_ERROR);
                break;
            case INVALID_CERT:
                fail(WebClientError.INVALID_CERT);
                break;
            case STORE_CERT:
                fail(WebClientError.STORE_CERT_ERROR);
                break;
            case PERMISSION:
                fail(WebClientError.PHONE_PERMISSION_NOT_GRANTED);
                break;
            default:
                fail(WebClientError.ERROR);
                break;
        }
    }
}
