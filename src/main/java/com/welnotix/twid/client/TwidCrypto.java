/*
 * Exposes certificate and crypto operations to a caller as asynchronous calls: lookup and
 * selection of a signing cert, CSR creation, cert import, PIN change, PKCS#1 and PKCS#7 signing,
 * hashing, Triple DES encryption and device details. The operation methods post a task to the
 * single taskQueue and return at once; the task then reports to a ResultHandler either an OK map
 * built by a JsonBuilder or a WebClientError. selectSignerEx stores an unlocked cert in
 * selectedCert, and the sign methods use it, so a signer must be selected before signing. getCert,
 * deleteCert, resetKey, webCAQueryState and selectSignerEx clear that selection. When a step needs
 * the user (choosing a cert, a password, a confirmation, a device lock or phone permission), the
 * task blocks in taskQueue.callSync until the handler answers through a callback; the private
 * selectSigner holds the cert-choosing step shared by getCert, selectSignerEx and webCAQueryState.
 */
package com.welnotix.twid.client;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.ValueCallback;

import com.welnotix.device.ByteCodec;
import com.welnotix.crypto.CertParseException;
import com.welnotix.crypto.CryptoUtil;
import com.welnotix.taskqueue.ListenerAdapter;
import com.welnotix.taskqueue.QueueTask;
import com.welnotix.taskqueue.Result2;
import com.welnotix.taskqueue.ResultListener;
import com.welnotix.taskqueue.Requester;
import com.welnotix.taskqueue.TaskQueue;
import com.welnotix.taskqueue.ValueCallback2;
import com.welnotix.twid.DataHolder;
import com.welnotix.twid.cert.CertManager;
import com.welnotix.twid.cert.CertService;
import com.welnotix.twid.cert.Result;
import com.welnotix.twid.component.DeviceInfo;
import com.welnotix.twid.keys.CertParser;
import com.welnotix.twid.store.CertException;
import com.welnotix.twid.store.CertFilter;
import com.welnotix.twid.store.CertRepository;
import com.welnotix.twid.model.cert.AppInfo;
import com.welnotix.twid.model.cert.CertDetails;
import com.welnotix.twid.model.cert.CertKey;
import com.welnotix.twid.model.cert.CertKeyImpl;
import com.welnotix.twid.model.cert.CertRecord;
import com.welnotix.twid.model.cert.DeviceBoundCert;
import com.welnotix.twid.model.cert.ExternalCert;
import com.welnotix.twid.model.cert.MyWebCert;
import com.welnotix.twid.model.type.CertState;
import com.welnotix.twid.model.type.KeyUsageType;
import com.welnotix.twid.util.DeviceUtils;
import com.welnotix.twid.util.EventBusHolder;
import com.welnotix.twid.util.TwidUtils;

import net.sqlcipher.database.SQLiteDatabase;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TwidCrypto {
    /**
     * Shared by every task through getLogger(); the static sign and encrypt paths log through it
     * as well.
     */
    public static final Logger LOG = LoggerFactory.getLogger(TwidCrypto.class);

    @Inject
    public TimeSync timeSync;
    /**
     * Used by importCert and makeCSREx, which turn its Outcome status into a WebClientError case
     * by case.
     */
    @Inject
    public CertService certService;

    /**
     * Backs cert lookup, state reads, password checks and key changes; the static
     * signPkcs1/signPkcs7 helpers on CertManager are called with selectedCert.
     */
    @Inject
    public CertManager certManager;
    @Inject
    public TokenVerifier tokenVerifier;
    /**
     * Source of the device id that queryDeviceID returns; a null id from it ends that call with
     * ERROR.
     */
    @Inject
    public DeviceIdProvider deviceIdProvider;
    /**
     * Turns cert ids and records into the CertDetails values that are shown to selection and
     * confirmation handlers.
     */
    @Inject
    public CertDetailsProvider certDetailsProvider;
    /**
     * Supplies the app version, brand, model and platform strings placed in the getVersion and
     * queryDeviceID results.
     */
    @Inject
    public DeviceInfo deviceInfo;

    public Set<DialogInterface> dialogs = new HashSet<>();
    /**
     * The signer chosen by the last successful selectSignerEx; the sign methods read it and fail
     * with SIGNER_NOT_SELECTED while it is null. It is only written from inside queued tasks, so
     * reads and writes follow the order the calls were posted.
     */
    public DeviceBoundCert selectedCert;
    /**
     * When null, the app id 1 is passed to the cert store, the comNo comparisons in selectSignerEx
     * are skipped, and the local device-lock check there is never run.
     */
    public AppInfo appInfo;
    /**
     * Built by setRequestPermissionListener; while it is null, changePin and selectSignerEx skip
     * the READ_PHONE_STATE check for device-bound certs.
     */
    public PermissionChecker permissionChecker;
    /**
     * Read by the checker each time it runs, not captured when the checker is built.
     */
    public OnRequestPermissionListener permissionListener;

    /**
     * All tasks of this instance run through this one queue, and fail, succeed and deliverResult
     * report through it; the three codes are handed to TaskQueue at construction.
     */
    public final TaskQueue<WebClientError> taskQueue = new TaskQueue<>(
            WebClientError.OK,
            WebClientError.ERROR,
            WebClientError.OPERATION_CANCELED);

    @Inject
    public TwidCrypto() {
    }

    /**
     * Quits the worker thread only on the first call; closed then stays true, so later calls do
     * nothing.
     */
    public void destroy() {
        TaskQueue<WebClientError> queue = this.taskQueue;
        if (!queue.closed) {
            queue.workerThread.quit();
            queue.closed = true;
        }
    }

    public boolean isDestroyed() {
        return taskQueue.closed;
    }

    /**
     * Maps null, and the word null in any case with surrounding whitespace, to the empty string so
     * that TextUtils.isEmpty catches both; for example " NULL " gives "", while "  " and "abc" are
     * returned unchanged and untrimmed.
     */
    public static String nonNullString(String data) {
        if (data == null) {
            return "";
        } else if (data.trim().equalsIgnoreCase("null")) {
            return "";
        }
        return data;
    }

    /**
     * Code 1 gives CACHE, 2 gives REMEMBER, 3 gives null, and every other code, such as 0, 4 or
     * -1, gives NO; in makeCSREx a null usage means the password is neither read nor required.
     */
    public static KeyUsageType keyUsageFromCode(int code) {
        switch (code) {
            case 1:
                return KeyUsageType.CACHE;
            case 2:
                return KeyUsageType.REMEMBER;
            case 3:
                return null;
            default:
                return KeyUsageType.NO;
        }
    }

    /**
     * Base for every task here: it binds the task to this instance's queue and types the delivered
     * result as a map from String to V.
     */
    public abstract class ResultTask<V> extends QueueTask<Map<String, V>, WebClientError> {
        public ResultTask(final ResultListener<Map<String, V>> listener) {
            super(TwidCrypto.this.taskQueue, listener);
        }

        /**
         * Sends the builder's values map to the listener with WebClientError.OK; the generic
         * bounds tie the builder type to the map's value type.
         */
        public final <B extends JsonBuilder<B, V>, T extends JsonBuilder<B, V>> void deliverResult(T dataMap) {
            TwidCrypto.this.taskQueue.deliver(listener, WebClientError.OK, dataMap.values);
        }

        @Override
        public final void process() throws CertParseException, InterruptedException {
            try {
                doWork();
            } catch (SecurityException e) {
                getLogger().warn("", e);
                fail(WebClientError.PHONE_PERMISSION_NOT_GRANTED);
            }
        }
    }

    /**
     * Holds either an error code or data; selectSigner returns an Object[] of {Boolean
     * userSelected, Long certId, String com} in it.
     */
    public static final class CallResult<T> extends Result2<T, WebClientError> {
        public CallResult(WebClientError errorCode) {
            super(errorCode);
        }

        public CallResult(T data) {
            super(data);
        }
    }

    /**
     * A ResultHandler may also implement this; changePin calls it when either password is missing
     * and reads the old password from Pair.first and the new one from Pair.second.
     */
    public interface PasswordProvider {
        void requestCredentials(ValueCallback2<Pair<String, String>> callback);
    }

    /**
     * Given the permission name and a callback that must receive true only when the permission was
     * granted.
     */
    public interface OnRequestPermissionListener {
        void onRequestPermission(String permission, ValueCallback<Boolean> callback);
    }

    /**
     * Returns OK when the permission is usable; any other code is passed straight to fail by its
     * callers.
     */
    public interface PermissionChecker {
        WebClientError checkPermission(String permission) throws InterruptedException;
    }

    /**
     * The handler every public operation takes; it may also implement PasswordProvider,
     * CertSelectionHandler or CertConfirmListener to let tasks ask the user.
     */
    public interface ResultHandler extends ResultListener<Map<String, String>> {
        void onResult(String code, String msg, Map<String, String> data);
    }

    /**
     * Wraps another ResultHandler through ListenerAdapter, so it can be passed wherever a
     * ResultHandler is expected.
     */
    public static class ResultCallbackImpl extends ListenerAdapter<Map<String, String>> implements ResultHandler {
        public ResultCallbackImpl(ResultHandler resultHandler) {
            super(resultHandler);
        }
    }

    /**
     * Must answer with an index into certList; selectSigner turns an index outside 0 to size-1
     * into ERROR.
     */
    public interface CertSelectionHandler {
        void selectCert(List<CertDetails> certList, ValueCallback2<Integer> callback);
    }

    /**
     * Only selectSignerEx calls these methods, each through taskQueue.callSync, so the task waits
     * for every answer.
     */
    public interface CertConfirmListener {
        void onVerifyDeviceLock(ValueCallback2<Boolean> callback);

        void onSetDeviceLock(ValueCallback2<Boolean> callback);

        void onRequestPassword(CertDetails certInfo, ValueCallback2<String> callback);

        void onConfirmCert(CertDetails certInfo, ValueCallback2<Boolean> callback);
    }

    /**
     * Maps the numeric algorithm flag of hash() to a digest; fromCode falls back to SHA1 for any
     * unknown code, such as 0 or 7.
     */
    public enum HashAlgorithm {
        MD5(1),
        SHA1(2),
        SHA256(3),
        SHA512(4);

        public int code;

        HashAlgorithm(int code) {
            this.code = code;
        }

        public static HashAlgorithm fromCode(int code) {
            for (HashAlgorithm algorithm : HashAlgorithm.values()) {
                if (algorithm.code == code) return algorithm;
            }
            return SHA1;
        }
    }

    /**
     * Shorthand for tasks whose result map holds String values and whose listener is a
     * ResultHandler.
     */
    public abstract class StringResultTask extends ResultTask<String> {
        public StringResultTask(ResultHandler handler) {
            super(handler);
        }
    }

    /**
     * The plain text is converted with ByteCodec.utf8Bytes. Both arguments must be non-empty after
     * null normalisation.
     */
    public void certEncryptPkcs7(final String plainText, final String cert, final long reserved, final ResultHandler handler) {
        // The task only runs once the queue reaches it; the handler receives the cipher or an
        // error later.
        taskQueue.post(new StringResultTask(handler) {
            @Override
            public void doWork() throws CertParseException {
                // The plain text is logged masked as "***", while the certificate is logged as
                // passed in.
                getLogger().info("certEncryptPkcs7, plainText: {}, cert: {}", "***", cert);
                String plainText1 = nonNullString(plainText);
                String cert1 = nonNullString(cert);
                if (TextUtils.isEmpty(plainText1) || TextUtils.isEmpty(cert1)) {
                    fail(WebClientError.INVALID_PARAM);
                    return;
                }
                // A CertParseException from encryptPkcs7 leaves doWork and passes through process
                // uncaught, so the queue decides what the handler receives.
                String cipher = CertParser.encryptPkcs7(cert1, ByteCodec.utf8Bytes(plainText1));
                JsonBuilder.CipherBuilder builder = new JsonBuilder.CipherBuilder();
                builder.values.put("strCipher", cipher);
                deliverResult(builder);
            }
        });
    }

    /**
     * Finds the cert by issuer DN and serial, refuses locked, erased or password-less keys, gets
     * missing passwords from a PasswordProvider, checks phone permission for device-bound certs,
     * then verifies the old password before changing it.
     */
    public void changePin(final String strCertSN, final String strCertIssuerDN, final String oldPassword, final String newPassword, final ResultHandler handler) {
        taskQueue.post(new StringResultTask(handler) {
            @Override
            public void doWork() throws InterruptedException {
                final String strCertSN1 = nonNullString(strCertSN);
                final String strCertIssuerDN1 = nonNullString(strCertIssuerDN);
                String oldPassword1 = nonNullString(oldPassword);
                String newPassword1 = nonNullString(newPassword);
                if (TextUtils.isEmpty(strCertSN1) || TextUtils.isEmpty(strCertIssuerDN1)) {
                    fail(WebClientError.INVALID_PARAM);
                    return;
                }
                long certId;
                CertState certState;
                try {
                    // The query compares strings exactly, so the issuer DN is upper-cased and the
                    // serial passed through normalizeSerial before matching.
                    String issuerDn = strCertIssuerDN1.toUpperCase();
                    String serialNumber = CertParser.normalizeSerial(strCertSN1);
                    CertRepository repository = certManager.certRepo;
                    CertKey certKey = new CertKeyImpl(issuerDn, serialNumber);
                    CertRepository.log.debug("get cert id by issdn: {}, serial: {}", certKey.getIssuerDn(), certKey.getSerialNumber());
                    String[] columns = {"_id"};
                    String selection;
                    String[] selectionArgs;
                    if (certKey.getIssuerDn() != null) {
                        // the issuer DN may be stored with its RDNs in either order
                        selection = "(issdn=? or issdn=?) and sn=?";
                        selectionArgs = new String[3];
                        selectionArgs[0] = certKey.getIssuerDn();
                        String dn = certKey.getIssuerDn();
                        // The look-behind splits only on commas with no backslash in front, so
                        // escaped commas stay inside their RDN; "CN=A,O=B\,C,C=XX" splits into
                        // three parts and the loop below joins them as "C=XX,O=B\,C,CN=A".
                        String[] rdns = dn.split("(?<!\\\\),");
                        StringBuilder builder = new StringBuilder(dn.length());
                        // Walks the parts from last to first and puts a comma before every part
                        // except the first one written.
                        for (int i = rdns.length - 1; i >= 0; i--) {
                            if (i != rdns.length - 1) {
                                builder.append(',');
                            }
                            builder.append(rdns[i]);
                        }
                        selectionArgs[1] = builder.toString();
                        selectionArgs[2] = certKey.getSerialNumber();
                    } else {
                        selection = "sn=?";
                        selectionArgs = new String[]{certKey.getSerialNumber()};
                    }
                    // Only the first matching row's _id is used; further rows with the same DN and
                    // serial are ignored.
                    Cursor cursor = repository.db.query("certs", columns, selection, selectionArgs, null, null, null);
                    // With no row the cursor is closed first and a CertException is thrown, which
                    // the catch at the end turns into CERT_NOT_FOUND.
                    if (!cursor.moveToNext()) {
                        cursor.close();
                        throw new CertException("cert not exist");
                    }
                    certId = cursor.getLong(0);
                    cursor.close();
                    // Locked and erased keys are refused before any password handling, so no
                    // prompt is shown for them.
                    certState = certManager.getCertState(certId);
                    if (certState == CertState.LOCKED) {
                        fail(WebClientError.KEY_LOCKED);
                        return;
                    } else if (certState == CertState.ERASED) {
                        fail(WebClientError.KEY_ERASED);
                        return;
                    }

                    CertManager.log.debug("checkKeyHasPwd: certId= {}", certId);
                    // Loads the cert without its PIN; the code reads its pending flag as whether
                    // the key has a password, and a key without one gets CERT_NO_PASSWORD.
                    DeviceBoundCert certWithoutPin = certManager.certRepo.findDeviceBoundCert(certId, false);
                    CertManager.log.trace("hasKeyPwd: {}", certWithoutPin.pending);
                    if (!certWithoutPin.pending) {
                        fail(WebClientError.CERT_NO_PASSWORD);
                        return;
                    }

                    String strPassword = oldPassword1;
                    // If either password is empty, both are replaced by the provider's pair; a
                    // handler that is not a PasswordProvider gets PASSWORD_INVALID instead.
                    if (TextUtils.isEmpty(strPassword) || TextUtils.isEmpty(newPassword1)) {
                        getLogger().debug("missing pwd");
                        if (handler instanceof PasswordProvider) {
                            // Blocks this task until requestCredentials invokes the callback; an
                            // error passed to the callback is returned in confirmResult.error.
                            Result2 confirmResult = taskQueue.callSync(
                                    null,
                                    new Requester() {
                                        @Override
                                        public void request(Object param, ValueCallback2 callback) {
                                            ((PasswordProvider) handler).requestCredentials(callback);
                                        }
                                    }, 0);
                            // A callback error is passed on as is; a missing pair or a null half
                            // gives ERROR, while empty strings from the provider are not rejected
                            // here.
                            if (confirmResult.error != null) {
                                fail((WebClientError) confirmResult.error);
                                return;
                            } else if (confirmResult.resultObject == null
                                    || ((Pair) confirmResult.resultObject).first == null
                                    || ((Pair) confirmResult.resultObject).second == null) {
                                fail(WebClientError.ERROR);
                                return;
                            }
                            strPassword = (String) ((Pair) confirmResult.resultObject).first;
                            newPassword1 = (String) ((Pair) confirmResult.resultObject).second;
                        } else {
                            fail(WebClientError.PASSWORD_INVALID);
                            return;
                        }
                    }
                    // The phone-state permission is checked only for device-bound certs and only
                    // after setRequestPermissionListener installed a checker.
                    if (certManager.isDeviceBound(certId) && permissionChecker != null) {
                        WebClientError error = permissionChecker.checkPermission(android.Manifest.permission.READ_PHONE_STATE);
                        if (error != WebClientError.OK) {
                            fail(error);
                            return;
                        }
                    }
                    CertManager.log.debug("checkKeyPwd: certId= {}, forced= {}", certId, Boolean.TRUE);
                    // The cert is loaded again, this time with its PIN, and the old password is
                    // checked against it; a false from changeKeyPwd gives CHANGE_PASSWORD_ERROR.
                    final boolean pwdMatched = certManager.checkKeyPwd(certManager.certRepo.findDeviceBoundCert(certId, true), strPassword);
                    CertManager.log.debug("checkKeyPwd result: {}", pwdMatched);
                    if (pwdMatched) {
                        if (!certManager.changeKeyPwd(certId, strPassword, newPassword1)) {
                            fail(WebClientError.CHANGE_PASSWORD_ERROR);
                            return;
                        }
                    } else {
                        // State is read again after a failed check, so a cert that is now locked
                        // or erased reports that code instead of PASSWORD_INVALID.
                        certState = certManager.getCertState(certId);
                        if (certState == CertState.LOCKED) {
                            fail(WebClientError.KEY_LOCKED);
                        } else if (certState == CertState.ERASED) {
                            fail(WebClientError.KEY_ERASED);
                        } else {
                            fail(WebClientError.PASSWORD_INVALID);
                        }
                        return;
                    }
                } catch (CertException e) {
                    // Any CertException raised from the lookup onward is reported as
                    // CERT_NOT_FOUND.
                    getLogger().info("", e);
                    fail(WebClientError.CERT_NOT_FOUND);
                    return;
                }
                // Reached only after changeKeyPwd returned true.
                succeed();
            }
        });
    }

    /**
     * Removes the temporary keys stored for a web company id and user id, failing with
     * CERT_NOT_FOUND when listMyWebCerts finds no cert for them.
     */
    public void deleteCert(final String webCom, final String uid, final ResultHandler handler) {
        taskQueue.post(new StringResultTask(handler) {
            @Override
            public void doWork() {
                getLogger().info("deleteCert. webCom: {}, uid: {}", webCom, uid);
                final String webCom1 = nonNullString(webCom);
                final String uid1 = nonNullString(uid);
                // Cleared before validation, so even an invalid call leaves no signer selected.
                selectedCert = null;
                if (TextUtils.isEmpty(webCom1) || TextUtils.isEmpty(uid1)) {
                    fail(WebClientError.INVALID_PARAM);
                    return;
                }

                List<?> listMyWebCerts = certManager.listMyWebCerts(webCom, uid);
                // deleteTempKeys runs in both branches; only the reported outcome differs between
                // a found and an empty list.
                if (listMyWebCerts.size() > 0) {
                    certManager.deleteTempKeys(webCom1, uid1);
                } else {
                    certManager.deleteTempKeys(webCom1, uid1);
                    fail(WebClientError.CERT_NOT_FOUND);
                    return;
                }
                succeed();
            }
        });
    }

    /**
     * Same as the five-argument getCert with reserved set to 0.
     */
    public void getCert(final String com, final String date, final long type, final ResultHandler handler) {
        getCert(com, date, type, 0L, handler);
    }

    /**
     * Picks a cert through selectSigner and returns its details loaded without the PIN; unlike
     * selectSignerEx it never sets selectedCert.
     */
    public void getCert(final String com, final String date, final long certFlags, final long reserved, final ResultHandler handler) {
        taskQueue.post(new StringResultTask(handler) {
            @Override
            public void doWork() throws InterruptedException {
                getLogger().info("getCert: {}, {}, {}", com, date, certFlags);
                CertSelectionHandler certSelectionHandler = null;
                selectedCert = null;
                // Without a CertSelectionHandler, selectSigner never asks the user and takes the
                // first matching record.
                if (handler instanceof CertSelectionHandler) {
                    certSelectionHandler = (CertSelectionHandler) handler;
                }
                CallResult<Object[]> result = selectSigner(com, date, certFlags, reserved, certSelectionHandler);
                if (result.error != null) {
                    fail(result.error);
                    return;
                }
                final DeviceBoundCert cert;
                try {
                    // Element 1 of the selection result is the cert id; a CertException while
                    // loading becomes LOAD_CERT_ERROR.
                    cert = certManager.getCertWithoutPin((Long) result.resultObject[1]);
                } catch (CertException e) {
                    fail(WebClientError.LOAD_CERT_ERROR);
                    return;
                }
                getLogger().info("cert: {}", cert);
                getLogger().info("getCert done");
                String strCertHash = null;
                try {
                    // The fingerprint is the SHA-1 of cert.signature in hex; if hashing fails the
                    // result is still delivered with a null fingerprint.
                    strCertHash = ByteCodec.bytesToHex(CryptoUtil.sha1(cert.signature));
                } catch (CertParseException e) {
                    getLogger().error("signPkcs7 calculate cert hash error: ", e);
                }

                // The com value comes from element 2 of the selection result, not from the cert
                // itself.
                deliverResult(new JsonBuilder.CertBuilder()
                        .setCom((String) result.resultObject[2])
                        .setState(cert.state)
                        .setSerialNumber(cert.serialNumber)
                        .setCommonName(cert.commonName)
                        .setIssuerDn(cert.issuer)
                        .setSubjectDn(cert.subject)
                        .setNotBefore(cert.notBefore)
                        .setNotAfter(cert.notAfter)
                        .setCertBase64(ByteCodec.base64Encode(cert.signature))
                        .setCertName(cert.tag)
                        .setCertFingerprint(strCertHash)
                        .setKeyUsage(cert.keyUsage)
                );
            }
        });
    }

    /**
     * Returns the string held by the DataHolder singleton, which setData writes; both go through
     * the queue, so a getData posted after setData sees the new value.
     */
    public void getData(final ResultHandler handler) {
        taskQueue.post(new StringResultTask(handler) {
            @Override
            public void doWork() {
                final String data = DataHolder.getInstance().getSharedData();
                deliverResult(JsonBuilder.dataBuilder().setData(data));
            }
        });
    }

    public static Logger getLogger() {
        return LOG;
    }

    /**
     * Reports the app version plus the SQLite and SQLCipher library versions, which are read from
     * a database opened only for these two queries.
     */
    public void getVersion(final ResultHandler handler) {
        taskQueue.post(new StringResultTask(handler) {
            @Override
            public void doWork() {
                getLogger().info("GetVersion");
                String sqliteVersion = "";
                String sqlCipherVersion = "";
                Cursor cursor = null;
                Cursor cursor2 = null;
                SQLiteDatabase database = null;
                try {
                    database = SQLiteDatabase.create(null, "");
                    cursor = database.rawQuery("select sqlite_version() AS sqlite_version", null);
                    // The loop keeps the value of the last row; if a query fails the version stays
                    // an empty string and the error is only logged.
                    while (cursor.moveToNext()) {
                        sqliteVersion = cursor.getString(0);
                    }
                    cursor2 = database.rawQuery("PRAGMA cipher_version", null);
                    while (cursor2.moveToNext()) {
                        sqlCipherVersion = cursor2.getString(0);
                    }
                } catch (Exception e) {
                    getLogger().error("", e);
                } finally {
                    // Each close sits in its own try, so a cursor or database left null by an
                    // earlier failure does not stop the remaining closes.
                    try {
                        cursor.close();
                    } catch (Exception ignored) {
                    }
                    try {
                        cursor2.close();
                    } catch (Exception ignored) {
                    }
                    try {
                        database.close();
                    } catch (Exception ignored) {
                    }
                }
                String version = deviceInfo.getVersion();
                JsonBuilder.VersionBuilder builder = new JsonBuilder.VersionBuilder();
                builder.values.put("version", version);
                builder.values.put("sqlCipherVer", sqlCipherVersion);
                builder.values.put("sqliteVer", sqliteVersion);
                deliverResult(builder);
            }
        });
    }

    /**
     * Hashes the UTF-8 bytes of the text with the algorithm picked by its numeric code and returns
     * the digest in Base64.
     */
    public void hash(final String text, final long algorithm, final ResultHandler handler) {
        taskQueue.post(new StringResultTask(handler) {
            @Override
            public void doWork() throws CertParseException {
                getLogger().info("hash, flags: {}, plainText: {}", algorithm, text);
                String text1 = nonNullString(text);
                if (TextUtils.isEmpty(text1)) {
                    fail(WebClientError.INVALID_PARAM);
                    return;
                }
                byte[] plainText = ByteCodec.utf8Bytes(text1);
                byte[] digest;
                // The long is cast to int before lookup, which keeps only the low 32 bits: 3 gives
                // SHA256, while 4294967299 also becomes 3 and 0 falls back to SHA1.
                HashAlgorithm hashAlgorithm = HashAlgorithm.fromCode((int) algorithm);
                switch (hashAlgorithm) {
                    case MD5:
                        digest = CryptoUtil.md5(plainText);
                        break;
                    case SHA256:
                        digest = CryptoUtil.sha256(plainText);
                        break;
                    case SHA512:
                        digest = CryptoUtil.sha512(plainText);
                        break;
                    default:
                        digest = CryptoUtil.sha1(plainText);
                        break;
                }
                JsonBuilder.HashBuilder builder = new JsonBuilder.HashBuilder();
                // The digest is Base64-encoded, unlike the hex cert fingerprints the other results
                // carry.
                builder.values.put("hash", ByteCodec.base64Encode(digest));
                deliverResult(builder);
            }
        });
    }

    /**
     * Imports a certificate for a waiting temporary key: the cert must match a stored temp key for
     * the app, company and user, and that key's password must check out before certService imports
     * it.
     */
    public void importCert(final Context context, final String webCom, final String uid, final String certBase64, final String password, final ResultHandler handler) {
        taskQueue.post(new StringResultTask(handler) {
            @Override
            public void doWork() {
                getLogger().info("ImportCert: {}, {}, {}, {}", webCom, uid, "***", certBase64);
                String webCom1 = nonNullString(webCom);
                String uid1 = nonNullString(uid);
                String certBase641 = nonNullString(certBase64);
                String password1 = nonNullString(password);
                if (TextUtils.isEmpty(webCom1) || TextUtils.isEmpty(uid1) || TextUtils.isEmpty(certBase641)) {
                    fail(WebClientError.INVALID_PARAM);
                    return;
                }
                String strPemCert = "";
                try {
                    // Base64 is decoded and converted to PEM only to match the stored temp key; a
                    // decode or parse failure gives INVALID_CERT.
                    strPemCert = CertParser.toPem(ByteCodec.base64Decode(certBase641));
                } catch (CertParseException e) {
                    fail(WebClientError.INVALID_CERT);
                    return;
                }
                boolean hasPassword;
                // Without appInfo every store call in this task uses app id 1.
                long appId = appInfo != null ? appInfo.id : 1;
                // A cert with no matching temporary key is refused with UNMATCHED_KEY before any
                // password check.
                if (!certManager.existsTempKey(appId, webCom1, uid1, strPemCert)) {
                    fail(WebClientError.UNMATCHED_KEY);
                    return;
                }
                try {
                    hasPassword = certManager.hasTempKeyPwd(appInfo != null ? appInfo.id : 1, webCom1, uid1, strPemCert);
                    // An empty password is refused outright when the temp key has one; otherwise
                    // checkTempKeyPwd still runs, with the empty password when none was given.
                    if (TextUtils.isEmpty(password1) && hasPassword) {
                        fail(WebClientError.PASSWORD_INVALID);
                        return;
                    }
                    if (!certManager.checkTempKeyPwd(appInfo != null ? appInfo.id : 1, webCom1, uid1, strPemCert, password1)) {
                        fail(WebClientError.PASSWORD_INVALID);
                        return;
                    }
                } catch (CertException e) {
                    getLogger().warn("ImportCert error", e);
                    fail(WebClientError.ERROR);
                    return;
                }
                // The store receives the original Base64 text, not the PEM string built above.
                CertService.Outcome result
                        = certService.importCert(appInfo != null ? appInfo.id : 1, webCom1, uid1, certBase641, password1);
                getLogger().info("import MyWeb cert Complete");
                // Each Outcome status maps to its own error; any status without a case here gives
                // ERROR.
                switch (result.status) {
                    case OK:
                        DeviceBoundCert cert1 = (DeviceBoundCert) result.data;
                        String certHash = null;
                        try {
                            certHash = ByteCodec.bytesToHex(CryptoUtil.sha1(cert1.signature));
                        } catch (CertParseException e) {
                            getLogger().error("cert import error: ", e);
                        }
                        // Unlike getCert, this result carries no com or key usage.
                        deliverResult(JsonBuilder.certBuilder()
                                .setState(cert1.state)
                                .setSerialNumber(cert1.serialNumber)
                                .setIssuerDn(cert1.issuer)
                                .setSubjectDn(cert1.subject)
                                .setCommonName(cert1.commonName)
                                .setNotBefore(cert1.notBefore)
                                .setNotAfter(cert1.notAfter)
                                .setCertBase64(ByteCodec.base64Encode(cert1.signature))
                                .setCertName(cert1.tag)
                                .setCertFingerprint(certHash));
                        return;
                    case PERMISSION:
                        fail(WebClientError.PHONE_PERMISSION_NOT_GRANTED);
                        return;
                    case LOAD_KEY:
                        fail(WebClientError.LOAD_KEY_ERROR);
                        return;
                    case IMPORT_CERT:
                        fail(WebClientError.IMPORT_CERT_ERROR);
                        return;
                    case PARSE_CERT:
                        fail(WebClientError.INVALID_CERT);
                        return;
                    case STORE_CERT:
                        fail(WebClientError.STORE_CERT_ERROR);
                        return;
                    default:
                        fail(WebClientError.ERROR);
                }
            }
        });
    }

    /**
     * Creates a key pair and CSR through certService after checking the parameters, the options
     * JSON, the key size and the password requirement.
     */
    public void makeCSREx(final Context context, final int keySize, final String csrPlain, final String certName, final String password, final int usageType, final String options, final ResultHandler handler) {
        taskQueue.post(new StringResultTask(handler) {
            @Override
            public void doWork() {
                getLogger().info("MakeCSR: {}, {}, {}, {}, {}, {}", keySize, csrPlain, certName, "***", usageType, options);
                // Code 3 yields a null usage, in which case password1 stays null and no password
                // is required.
                KeyUsageType keyUsageType = keyUsageFromCode(usageType);
                String csrPlain1 = nonNullString(csrPlain);
                String certName1 = nonNullString(certName);
                String password1 = null;
                if (keyUsageType != null) {
                    password1 = nonNullString(password);
                }
                String options1 = nonNullString(options);
                // Empty CSR text, an empty cert name or a key size of 0 are refused before the
                // options are parsed.
                if (TextUtils.isEmpty(csrPlain1) || TextUtils.isEmpty(certName1) || keySize == 0) {
                    fail(WebClientError.INVALID_PARAM);
                    return;
                }
                TwidConfig twidConfig;
                // A non-empty options string must be JSON that TwidConfig.fromJson accepts, or the
                // call fails with INVALID_PARAM; an empty one uses TwidConfig defaults.
                if (!TextUtils.isEmpty(options1)) {
                    try {
                        twidConfig = TwidConfig.fromJson(options1);
                    } catch (JSONException e) {
                        getLogger().info("MakeCsr options parsing error", e);
                        fail(WebClientError.INVALID_PARAM);
                        return;
                    }
                } else {
                    twidConfig = new TwidConfig();
                }
                // The key size must be a multiple of 1024: 2048 passes, while 1536 gives
                // INVALID_KEY_BITS.
                if (keySize % 1024 != 0) {
                    fail(WebClientError.INVALID_KEY_BITS);
                    return;
                }

                boolean needPassword = keyUsageType != null;
                if (needPassword && TextUtils.isEmpty(password1)) {
                    fail(WebClientError.PASSWORD_INVALID);
                    return;
                }
                // The config's deviceBinding flag selects type 2; otherwise type 0 is passed.
                int type = twidConfig.deviceBinding ? 2 : 0;
                CertService.Outcome result = certService.makeCsr(
                        appInfo != null ? appInfo.id : 1,
                        keySize,
                        csrPlain1,
                        certName1,
                        password1,
                        keyUsageType,
                        type,
                        twidConfig.errLimit,
                        twidConfig.eraseKey,
                        twidConfig.csrCommonName,
                        twidConfig.certName
                );
                getLogger().info("make MyWeb csr Complete");
                // OK carries the CSR string in result.data; each other status maps to its own
                // error, and unlisted ones give ERROR.
                switch (result.status) {
                    case OK:
                        String csr = (String) result.data;
                        deliverResult(JsonBuilder.csrBuilder().setCsr(csr));
                        return;
                    case PERMISSION:
                        fail(WebClientError.PHONE_PERMISSION_NOT_GRANTED);
                        return;
                    case GEN_KEY:
                        fail(WebClientError.GEN_KEY_ERROR);
                        return;
                    case STORE_KEY:
                        fail(WebClientError.STORE_KEY_ERROR);
                        return;
                    default:
                        fail(WebClientError.ERROR);
                }
            }
        });
    }

    /**
     * Returns the device id from deviceIdProvider together with vendor, model, IMEI, OS and app
     * details for the given company and user.
     */
    public void queryDeviceID(final Context context, final String comNo, final String uid, final ResultHandler handler) {
        taskQueue.post(new StringResultTask(handler) {
            @Override
            public void doWork() {
                getLogger().info("queryDeviceID: {}, {}", comNo, uid);
                final String comNo1 = nonNullString(comNo);
                final String uid1 = nonNullString(uid);
                if (TextUtils.isEmpty(comNo1) || TextUtils.isEmpty(uid1)) {
                    fail(WebClientError.INVALID_PARAM);
                    return;
                }
                // A null id from the provider ends the call with ERROR.
                String strDeviceId = deviceIdProvider.getDeviceId(comNo1, uid1);
                if (strDeviceId == null) {
                    fail(WebClientError.ERROR);
                    return;
                }
                // If reading the IMEI throws a SecurityException, process turns it into
                // PHONE_PERMISSION_NOT_GRANTED.
                String strDeviceIMEI = DeviceUtils.getImei(context);
                deliverResult(JsonBuilder.deviceBuilder()
                        .setVendor(deviceInfo.getBrand())
                        .setDeviceModel(deviceInfo.getModel())
                        .setDeviceId(strDeviceId)
                        .setImei(strDeviceIMEI)
                        .setOsVersion(String.valueOf(Build.VERSION.RELEASE))
                        .setDeviceType(deviceInfo.getPlatform())
                        .setBundleId(context.getPackageName())
                        .setAppVersion(deviceInfo.getVersion())
                        .setDeviceName(TwidBrowserClient.getDeviceName())
                );
            }
        });
    }

    /**
     * Clears the selected signer inside the queue, so sign calls posted after this one fail with
     * SIGNER_NOT_SELECTED until a new selection.
     */
    public void resetKey(final ResultHandler handler) {
        taskQueue.post(new StringResultTask(handler) {
            @Override
            public void doWork() {
                getLogger().info("resetKey");
                selectedCert = null;
                succeed();
            }
        });
    }

    /**
     * Chooses a cert, refuses locked, erased or irreversible keys, gets a password, confirmation
     * or device-lock check from a CertConfirmListener as needed, then unlocks the key and stores
     * it in selectedCert for the sign methods.
     */
    public void selectSignerEx(final Context context, final String filters, final String password, final String date, final long certFlags, final long reserved, final ResultHandler handler) {
        taskQueue.post(new StringResultTask(handler) {
            @Override
            public void doWork() throws InterruptedException {
                getLogger().info("selectSignerEx: {}, {}, {}, {}", filters, date, certFlags, reserved);
                String password1 = nonNullString(password);
                // Cleared first, so any failure below leaves no signer selected.
                selectedCert = null;
                CertSelectionHandler certSelectionHandler = null;
                if (handler instanceof CertSelectionHandler) {
                    certSelectionHandler = (CertSelectionHandler) handler;
                }
                final CallResult<Object[]> result = selectSigner(filters, date, certFlags, reserved, certSelectionHandler);
                if (result.error != null) {
                    fail(result.error);
                    return;
                }
                // Unpacks the selectSigner result: whether the user picked the cert, its id and
                // its com value.
                final boolean userSelected = (boolean) result.resultObject[0];
                final long certId = (long) result.resultObject[1];
                final String com = (String) result.resultObject[2];
                DeviceBoundCert cert;
                try {
                    // Permission is asked for when getDeviceBound returns 1 and a checker is
                    // installed.
                    if (certManager.getDeviceBound(certId) == 1 && permissionChecker != null) {
                        WebClientError error = permissionChecker.checkPermission(android.Manifest.permission.READ_PHONE_STATE);
                        if (error != WebClientError.OK) {
                            fail(error);
                            return;
                        }
                    }
                    // LOCKED, ERASED and IRREVERSIBLE each stop the call; an irreversible key
                    // reports a different error depending on whether it is device-bound.
                    CertState certState = certManager.getCertState(certId);
                    if (certState == CertState.LOCKED) {
                        fail(WebClientError.KEY_LOCKED);
                        return;
                    } else if (certState == CertState.ERASED) {
                        fail(WebClientError.KEY_ERASED);
                        return;
                    } else if (certState == CertState.IRREVERSIBLE) {
                        if (certManager.isDeviceBound(certId)) {
                            fail(WebClientError.BOUND_KEY_IRREVERSIBLE_ERROR);
                            return;
                        } else {
                            fail(WebClientError.NOT_BOUND_KEY_IRREVERSIBLE_ERROR);
                            return;
                        }
                    }
                    // The label lets a password prompt break out of the whole block, so a cert
                    // that just had its password entered gets no second confirmation prompt.
                    checkPassword:
                    if (handler instanceof CertConfirmListener) {
                        if (TextUtils.isEmpty(password1)) {
                            AppInfo info = appInfo;
                            CertManager.log.debug("checkKeyRequirePwd: certId= {}, appInfo= {}", certId, info);
                            CertRecord record = certManager.certRepo.findCert(certId);
                            // A password is required only for an active record that is an external
                            // cert, belongs to another comNo than appInfo, or does not open with a
                            // null password; the MyWebCert cast runs only after the ExternalCert
                            // test failed.
                            boolean requirePassword = record.active && (record instanceof ExternalCert
                                    || info != null && !info.comNo.equals(((MyWebCert) record).comNo)
                                    || !certManager.verifyKeyPwd(certManager.certRepo.findDeviceBoundCert(certId, true), (String) null));
                            CertManager.log.debug("requireKeyPwd result: {}", requirePassword);
                            if (requirePassword) {
                                getLogger().debug("signer cert require pwd");
                                final CertDetails certInfo = certDetailsProvider.getCertDetails(certId);
                                // Blocks until onRequestPassword answers; a null answer becomes an
                                // empty password through nonNullString.
                                Result2 result2 = taskQueue.callSync(
                                        certInfo,
                                        new Requester() {
                                            @Override
                                            public void request(Object param, ValueCallback2 callback) {
                                                ((CertConfirmListener) handler).onRequestPassword((CertDetails) param, callback);
                                            }
                                        }, 0);

                                if (result2.error != null) {
                                    fail((WebClientError) result2.error);
                                    return;
                                }
                                password1 = nonNullString((String) result2.resultObject);
                                break checkPassword;
                            }
                        }
                        // A cert picked automatically, not by the user, still needs onConfirmCert
                        // when it is external or its comNo differs from the app's; a false answer
                        // gives OPERATION_CANCELED.
                        if (!userSelected) {
                            CertDetails certInfo = certDetailsProvider.getCertDetails(certId);
                            if (certInfo instanceof ExternalCert
                                    || appInfo != null && !appInfo.comNo.equals(((MyWebCert) certInfo).comNo)) {
                                getLogger().debug("signer cert require confirmation");
                                Result2 confirmResult = taskQueue.callSync(
                                        certInfo,
                                        new Requester() {
                                            @Override
                                            public void request(Object param, ValueCallback2 callback) {
                                                ((CertConfirmListener) handler).onConfirmCert((CertDetails) param, callback);
                                            }
                                        }, 0);
                                if (confirmResult.error != null) {
                                    fail((WebClientError) confirmResult.error);
                                    return;
                                } else if (!(Boolean) confirmResult.resultObject) {
                                    fail(WebClientError.OPERATION_CANCELED);
                                    return;
                                }
                            }
                        }
                    }
                    // Local device authentication replaces the password only when none was
                    // supplied, the handler can prompt for it, and the cert is external or its
                    // comNo differs from the calling app's.
                    if (context != null && TextUtils.isEmpty(password1) && appInfo != null
                            && handler instanceof CertConfirmListener
                            && (certManager.getCertInfo(certId) instanceof ExternalCert
                            || !appInfo.comNo.equals(((MyWebCert) certManager.getCertInfo(certId)).comNo))) {
                        getLogger().debug("comNo not match, execute localAuth");
                        CertDetails certInfoDetails = certDetailsProvider.getCertDetails(certId);
                        // The keyguard service tells whether the device has a screen lock to
                        // verify.
                        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                        boolean askAgain;
                        // after the user sets a device lock, verify it before going on
                        do {
                            // API 23 and up asks isDeviceSecure, API 16 to 22 asks
                            // isKeyguardSecure, and older devices are always treated as having no
                            // lock.
                            boolean setDeviceLock = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                                    ? !keyguardManager.isDeviceSecure()
                                    : Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                                    ? !keyguardManager.isKeyguardSecure()
                                    : true;
                            // With no lock, the handler is asked to set one; a true answer repeats
                            // the loop, so the lock is checked again and then verified, and the
                            // set prompt returns while no lock exists.
                            if (setDeviceLock) {
                                getLogger().debug("invoke onSetDeviceLock");
                                Result2 confirmResult = taskQueue.callSync(
                                        certInfoDetails,
                                        new Requester() {
                                            @Override
                                            public void request(Object param, ValueCallback2 callback) {
                                                ((CertConfirmListener) handler).onSetDeviceLock(callback);
                                            }
                                        }, 0);
                                getLogger().debug("invoke onSetDeviceLock confirmResult = " + confirmResult.error + ", " + confirmResult.resultObject);
                                if (confirmResult.error != null) {
                                    fail((WebClientError) confirmResult.error);
                                    return;
                                }
                                // A false answer stops the call with OPERATION_CANCELED.
                                if (!(Boolean) confirmResult.resultObject) {
                                    getLogger().debug("\u61c9\u8a72\u662f\u53d6\u6d88");
                                    fail(WebClientError.OPERATION_CANCELED);
                                    return;
                                }
                                askAgain = true;
                            } else {
                                // A true answer to the verify prompt ends the loop; false gives
                                // OPERATION_CANCELED.
                                getLogger().debug("invoke onVerifyDeviceLock");
                                Result2 confirmResult = taskQueue.callSync(
                                        certInfoDetails,
                                        new Requester() {
                                            @Override
                                            public void request(Object param, ValueCallback2 callback) {
                                                ((CertConfirmListener) handler).onVerifyDeviceLock(callback);
                                            }
                                        }, 0);
                                getLogger().debug("invoke onVerifyDeviceLock confirmResult = " + confirmResult.error + ", " + confirmResult.resultObject);
                                if (confirmResult.error != null) {
                                    fail((WebClientError) confirmResult.error);
                                    return;
                                }
                                if (!(Boolean) confirmResult.resultObject) {
                                    fail(WebClientError.OPERATION_CANCELED);
                                    return;
                                }
                                askAgain = false;
                            }
                        } while (askAgain);
                    }
                    getLogger().info("loading cert");
                    CertManager.log.debug("getCert with pin: certId= {}", certId);
                    // Loads the cert with its PIN, which verifyKeyPwd needs.
                    cert = certManager.certRepo.findDeviceBoundCert(certId, true);
                    boolean unlocked;
                    // Locked and erased certs skip the password check and count as not unlocked.
                    if (cert.state != CertState.LOCKED.code && cert.state != CertState.ERASED.code) {
                        // password1 may still be empty here, for example after local device
                        // authentication took its place.
                        unlocked = certManager.verifyKeyPwd(cert, password1);
                        int oldState = cert.state;
                        // The repository records the check result; a change event is posted only
                        // when it reports an update and the stored state actually changed.
                        if (certManager.certRepo.updateCertState(cert, unlocked) && oldState != cert.state) {
                            EventBusHolder.postEvent(new Result.EmptyResult());
                        }
                    } else {
                        unlocked = false;
                    }
                    if (unlocked) {
                        CertManager.log.debug("BuildConfig.PROCESS_DEVICE_BOUND = {}, cert.getDeviceBound() = {}",
                                0, cert.deviceBindCount);
                    } else {
                        cert = null;
                    }
                    getLogger().info("cert: {}", cert);
                    // A failed unlock reads the state again, so a cert that became locked or
                    // erased reports that code instead of PASSWORD_INVALID.
                    if (cert == null) {
                        certState = certManager.getCertState(certId);
                        if (certState == CertState.LOCKED) {
                            fail(WebClientError.KEY_LOCKED);
                        } else if (certState == CertState.ERASED) {
                            fail(WebClientError.KEY_ERASED);
                        } else {
                            fail(WebClientError.PASSWORD_INVALID);
                        }
                        return;
                    }
                } catch (CertException e) {
                    fail(WebClientError.LOAD_CERT_ERROR);
                    return;
                }

                // The only place selectedCert is set, and only after the key opened with the
                // password.
                selectedCert = cert;
                getLogger().info("select signer done");
                String certHash = null;
                try {
                    certHash = ByteCodec.bytesToHex(CryptoUtil.sha1(cert.signature));
                } catch (CertParseException e) {
                    getLogger().error("signPkcs7 calculate cert hash error: ", e);
                }
                JsonBuilder.CertBuilder builder = new JsonBuilder.CertBuilder()
                        .setCom(com)
                        .setState(cert.state)
                        .setSerialNumber(cert.serialNumber)
                        .setCommonName(cert.commonName)
                        .setIssuerDn(cert.issuer)
                        .setSubjectDn(cert.subject)
                        .setNotBefore(cert.notBefore)
                        .setNotAfter(cert.notAfter)
                        .setCertBase64(ByteCodec.base64Encode(cert.signature))
                        .setCertName(cert.tag)
                        .setCertFingerprint(certHash)
                        .setKeyUsage(cert.keyUsage);
                // Adds the device-binding count, a key the other cert results do not carry.
                builder.values.put("devicebound", String.valueOf(cert.deviceBindCount));
                deliverResult(builder);
            }
        });
    }

    /**
     * Passes the com value as the filter string with no Context and reserved 0; without a Context
     * the local device-lock step is skipped.
     */
    public void selectSignerEx(final String com, final String password, final String date, final long certFlags, final ResultHandler handler) {
        selectSignerEx(null, com, password, date, certFlags, 0L, handler);
    }

    /**
     * Stores the string in the DataHolder singleton for a later getData.
     */
    public void setData(final String strData, final ResultHandler handler) {
        taskQueue.post(new StringResultTask(handler) {
            @Override
            public void doWork() {
                DataHolder.getInstance().setSharedData(strData);
                succeed();
            }
        });
    }

    /**
     * Installs a checker that asks the listener for READ_PHONE_STATE when it is not yet granted; a
     * null listener clears permissionListener but leaves any earlier checker, which then returns
     * PHONE_PERMISSION_NOT_GRANTED without asking.
     */
    public void setRequestPermissionListener(final Context context, final OnRequestPermissionListener listener) {
        permissionListener = listener;
        if (listener != null) {
            permissionChecker = new PermissionChecker() {
                @Override
                public WebClientError checkPermission(final String permission) throws InterruptedException {
                    // Only READ_PHONE_STATE is handled; any other permission gives ERROR.
                    if (android.Manifest.permission.READ_PHONE_STATE.equals(permission)) {
                        // A null context counts as not granted, so the listener is asked.
                        if (context == null || DeviceUtils.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                            if (permissionListener == null) {
                                return WebClientError.PHONE_PERMISSION_NOT_GRANTED;
                            }
                            // callSync blocks the calling thread, so the checker must run inside a
                            // queued task; elsewhere it throws IllegalThreadStateException, which
                            // process does not catch.
                            if (!taskQueue.isOnWorkerThread()) {
                                throw new IllegalThreadStateException("Method must be called on TwidCryptoThread");
                            }
                            // Waits for the listener's answer; 60 is passed where the other
                            // prompts pass 0.
                            Result2 result = taskQueue.callSync(
                                    null,
                                    new Requester() {
                                        @Override
                                        public void request(Object param, final ValueCallback2 callback) {
                                            permissionListener.onRequestPermission(permission, new ValueCallback<Boolean>() {
                                                @Override
                                                public void onReceiveValue(Boolean value) {
                                                    // A null answer, or a true answer while the
                                                    // permission is still not granted, is sent back as
                                                    // false.
                                                    if (value == null
                                                            || (value && DeviceUtils.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)) {
                                                        value = false;
                                                    }
                                                    callback.onValue(value);
                                                }
                                            });
                                        }
                                    }, 60);
                            // A callback error or a false answer gives
                            // PHONE_PERMISSION_NOT_GRANTED; otherwise OK is returned below.
                            if (result.error != null || !(Boolean) result.resultObject) {
                                return WebClientError.PHONE_PERMISSION_NOT_GRANTED;
                            }
                        }
                        return WebClientError.OK;
                    }
                    return WebClientError.ERROR;
                }
            };
        }
    }

    /**
     * Signs the encoded text with the selected signer through CertManager.signPkcs1 and returns
     * the signature with the signer's cert details.
     */
    public void signPkcs1(final String hash, final long reserved, final ResultHandler handler) {
        taskQueue.post(new StringResultTask(handler) {
            @Override
            public void doWork() {
                getLogger().info("signPkcs1: {}", hash);
                String hash1 = nonNullString(hash);
                if (TextUtils.isEmpty(hash1)) {
                    fail(WebClientError.INVALID_PARAM);
                    return;
                }
                // selectSignerEx must have succeeded earlier; getCert does not set a signer.
                if (selectedCert == null) {
                    fail(WebClientError.SIGNER_NOT_SELECTED);
                    return;
                }
                byte[] hashBytes;
                // Bit 1 takes precedence over bit 2. reserved 3 uses utf16Bytes, and reserved 0
                // takes the text as UTF-8 through utf8Bytes. reserved is also passed on to the signer.
                if ((reserved & 1L) == 1L) {
                    // reserved 1 also lands here; reserved 2 picks big5Bytes.
                    hashBytes = ByteCodec.utf16Bytes(hash1);
                } else if ((reserved & 2L) == 2L) {
                    hashBytes = ByteCodec.big5Bytes(hash1);
                } else {
                    hashBytes = ByteCodec.utf8Bytes(hash1);
                }
                // A null signature gives SIGN_ERROR.
                String signature = CertManager.signPkcs1(selectedCert, hashBytes, reserved);
                if (signature == null) {
                    fail(WebClientError.SIGN_ERROR);
                    return;
                }
                String certHash = null;
                try {
                    certHash = ByteCodec.bytesToHex(CryptoUtil.sha1(selectedCert.signature));
                } catch (CertParseException e) {
                    getLogger().error("signPkcs7 calculate cert hash error: ", e);
                }

                // The result carries the signature plus the signer's details, but no com or key
                // usage.
                deliverResult(JsonBuilder.signatureBuilder()
                        .setSignature(signature)
                        .setState(selectedCert.state)
                        .setSerialNumber(selectedCert.serialNumber)
                        .setCommonName(selectedCert.commonName)
                        .setIssuerDn(selectedCert.issuer)
                        .setSubjectDn(selectedCert.subject)
                        .setNotBefore(selectedCert.notBefore)
                        .setNotAfter(selectedCert.notAfter)
                        .setCertBase64(ByteCodec.base64Encode(selectedCert.signature))
                        .setCertName(selectedCert.tag)
                        .setCertFingerprint(certHash)
                );
            }
        });
    }

    /**
     * Signs each string of the list with the selected signer and returns the signatures joined by
     * "||".
     */
    public void signPkcs1Batch(final List<String> hash, final long reserved, final ResultHandler handler) {
        taskQueue.post(new StringResultTask(handler) {
            @Override
            public void doWork() {
                getLogger().info("signPkcs1Batch({}): {}", reserved, hash);
                // A null or empty list, or any empty element, fails the whole batch before
                // anything is signed; elements are not passed through nonNullString.
                if (hash == null || hash.isEmpty()) {
                    fail(WebClientError.INVALID_PARAM);
                    return;
                }
                for (String s : hash) {
                    if (TextUtils.isEmpty(s)) {
                        fail(WebClientError.INVALID_PARAM);
                        return;
                    }
                }
                if (selectedCert == null) {
                    fail(WebClientError.SIGNER_NOT_SELECTED);
                    return;
                }
                List<byte[]> hashBytesList = new ArrayList<>();
                for (String s : hash) {
                    // Each element is encoded with the same reserved-bit rule as signPkcs1.
                    if ((reserved & 1L) == 1L) {
                        hashBytesList.add(ByteCodec.utf16Bytes(s));
                    } else if ((reserved & 2L) == 2L) {
                        hashBytesList.add(ByteCodec.big5Bytes(s));
                    } else {
                        hashBytesList.add(ByteCodec.utf8Bytes(s));
                    }
                }
                List<String> signatureArray = CertManager.signPkcs1Batch(selectedCert, hashBytesList, reserved);
                // The batch succeeds only when exactly one signature comes back per input.
                if (signatureArray == null || signatureArray.size() != hashBytesList.size()) {
                    fail(WebClientError.SIGN_ERROR);
                    return;
                }
                // Two signatures A and B are returned as "A||B", in input order.
                String signature = TwidUtils.join(signatureArray, "||");
                String certHash = null;
                try {
                    certHash = ByteCodec.bytesToHex(CryptoUtil.sha1(selectedCert.signature));
                } catch (CertParseException e) {
                    getLogger().error("signPkcs7 calculate cert hash error: ", e);
                }

                deliverResult(JsonBuilder.signatureBuilder()
                        .setSignature(signature)
                        .setState(selectedCert.state)
                        .setSerialNumber(selectedCert.serialNumber)
                        .setCommonName(selectedCert.commonName)
                        .setIssuerDn(selectedCert.issuer)
                        .setSubjectDn(selectedCert.subject)
                        .setNotBefore(selectedCert.notBefore)
                        .setNotAfter(selectedCert.notAfter)
                        .setCertBase64(ByteCodec.base64Encode(selectedCert.signature))
                        .setCertName(selectedCert.tag)
                        .setCertFingerprint(certHash)
                );
            }
        });
    }

    /**
     * Signs a hash given as hex text with the selected signer and returns the signature with the
     * signer's details.
     */
    public void signPkcs1FromHash(final String hash, final ResultHandler handler) {
        taskQueue.post(new StringResultTask(handler) {
            @Override
            public void doWork() {
                getLogger().info("signPkcs1FromHash: {}", hash);
                String hash1 = nonNullString(hash);
                if (TextUtils.isEmpty(hash1)) {
                    fail(WebClientError.INVALID_PARAM);
                    return;
                }
                if (selectedCert == null) {
                    fail(WebClientError.SIGNER_NOT_SELECTED);
                    return;
                }
                // The input is taken as hex here, unlike signPkcs1, which converts text with
                // utf8Bytes.
                byte[] hashBytes = ByteCodec.hexToBytes(hash1);
                // A null signature gives SIGN_ERROR.
                String signature = CertManager.signPkcs1FromHash(selectedCert, hashBytes);
                if (signature == null) {
                    fail(WebClientError.SIGN_ERROR);
                    return;
                }
                String certHash = null;
                try {
                    certHash = ByteCodec.bytesToHex(CryptoUtil.sha1(selectedCert.signature));
                } catch (CertParseException e) {
                    getLogger().error("signPkcs1FromHash calculate cert hash error: ", e);
                }

                deliverResult(JsonBuilder.signatureBuilder()
                        .setSignature(signature)
                        .setState(selectedCert.state)
                        .setSerialNumber(selectedCert.serialNumber)
                        .setCommonName(selectedCert.commonName)
                        .setIssuerDn(selectedCert.issuer)
                        .setSubjectDn(selectedCert.subject)
                        .setNotBefore(selectedCert.notBefore)
                        .setNotAfter(selectedCert.notAfter)
                        .setCertBase64(ByteCodec.base64Encode(selectedCert.signature))
                        .setCertName(selectedCert.tag)
                        .setCertFingerprint(certHash)
                );
            }
        });
    }

    /**
     * Signs each hex-encoded hash in the list with the selected signer and returns the signatures
     * joined by "||".
     */
    public void signPkcs1FromHashBatch(final List<String> hashList, final ResultHandler handler) {
        taskQueue.post(new StringResultTask(handler) {
            @Override
            public void doWork() {
                getLogger().info("signPkcs1FromHashBatch: {}", hashList);
                // A null or empty list, or any empty element, fails the whole batch before
                // signing.
                if (hashList == null || hashList.isEmpty()) {
                    fail(WebClientError.INVALID_PARAM);
                    return;
                }
                for (String s : hashList) {
                    if (TextUtils.isEmpty(s)) {
                        fail(WebClientError.INVALID_PARAM);
                        return;
                    }
                }
                if (selectedCert == null) {
                    fail(WebClientError.SIGNER_NOT_SELECTED);
                    return;
                }
                List<byte[]> hashBytesList = new ArrayList<>();
                for (int i = 0; i < hashList.size(); i++) {
                    byte[] hashBytes = ByteCodec.hexToBytes(hashList.get(i));
                    // Adding at index i on a list of size i appends, so byte arrays keep the input
                    // order.
                    hashBytesList.add(i, hashBytes);
                }
                List<String> signatureArray = CertManager.signPkcs1FromHashBatch(selectedCert, hashBytesList);
                // A null list gives SIGN_ERROR; otherwise the signatures are joined as returned.
                if (signatureArray == null) {
                    fail(WebClientError.SIGN_ERROR);
                    return;
                }
                String signature = TwidUtils.join(signatureArray, "||");
                String certHash = null;
                try {
                    certHash = ByteCodec.bytesToHex(CryptoUtil.sha1(selectedCert.signature));
                } catch (CertParseException e) {
                    getLogger().error("signPkcs1FromHash calculate cert hash error: ", e);
                }

                deliverResult(JsonBuilder.signatureBuilder()
                        .setSignature(signature)
                        .setState(selectedCert.state)
                        .setSerialNumber(selectedCert.serialNumber)
                        .setCommonName(selectedCert.commonName)
                        .setIssuerDn(selectedCert.issuer)
                        .setSubjectDn(selectedCert.subject)
                        .setNotBefore(selectedCert.notBefore)
                        .setNotAfter(selectedCert.notAfter)
                        .setCertBase64(ByteCodec.base64Encode(selectedCert.signature))
                        .setCertName(selectedCert.tag)
                        .setCertFingerprint(certHash)
                );
            }
        });
    }

    /**
     * Signs the encoded text as PKCS#7 with the selected signer, with the same reserved-bit text
     * encoding as signPkcs1.
     */
    public void signPkcs7(final String hash, final long reserved, final ResultHandler handler) {
        taskQueue.post(new StringResultTask(handler) {
            @Override
            public void doWork() {
                getLogger().info("signPkcs7: {}", hash);
                String hash1 = nonNullString(hash);
                if (TextUtils.isEmpty(hash1)) {
                    fail(WebClientError.INVALID_PARAM);
                    return;
                }
                if (selectedCert == null) {
                    fail(WebClientError.SIGNER_NOT_SELECTED);
                    return;
                }
                byte[] hashBytes;
                // Bit 1 picks utf16Bytes and wins over bit 2, which picks big5Bytes; without
                // either bit UTF-8 is used.
                if ((reserved & 1L) == 1L) {
                    hashBytes = ByteCodec.utf16Bytes(hash1);
                } else if ((reserved & 2L) == 2L) {
                    hashBytes = ByteCodec.big5Bytes(hash1);
                } else {
                    hashBytes = ByteCodec.utf8Bytes(hash1);
                }
                // reserved is also passed to the signer; a null signature gives SIGN_ERROR.
                String signature = CertManager.signPkcs7(selectedCert, hashBytes, reserved);
                if (signature == null) {
                    fail(WebClientError.SIGN_ERROR);
                    return;
                }
                String certHash = null;
                try {
                    certHash = ByteCodec.bytesToHex(CryptoUtil.sha1(selectedCert.signature));
                } catch (CertParseException e) {
                    getLogger().error("signPkcs7 calculate cert hash error: ", e);
                }

                deliverResult(JsonBuilder.signatureBuilder()
                        .setSignature(signature)
                        .setState(selectedCert.state)
                        .setSerialNumber(selectedCert.serialNumber)
                        .setCommonName(selectedCert.commonName)
                        .setIssuerDn(selectedCert.issuer)
                        .setSubjectDn(selectedCert.subject)
                        .setNotBefore(selectedCert.notBefore)
                        .setNotAfter(selectedCert.notAfter)
                        .setCertBase64(ByteCodec.base64Encode(selectedCert.signature))
                        .setCertName(selectedCert.tag)
                        .setCertFingerprint(certHash)
                );
            }
        });
    }

    /**
     * Batch form of signPkcs7: every element is encoded, signed and the signatures joined by "||".
     */
    public void signPkcs7Batch(final List<String> hash, final long reserved, final ResultHandler handler) {
        taskQueue.post(new StringResultTask(handler) {
            @Override
            public void doWork() {
                getLogger().info("signPkcs7Batch({}): {}", reserved, hash);
                // A null or empty list, or any empty element, fails the whole batch before
                // signing.
                if (hash == null || hash.isEmpty()) {
                    fail(WebClientError.INVALID_PARAM);
                    return;
                }
                for (String s : hash) {
                    if (TextUtils.isEmpty(s)) {
                        fail(WebClientError.INVALID_PARAM);
                        return;
                    }
                }
                if (selectedCert == null) {
                    fail(WebClientError.SIGNER_NOT_SELECTED);
                    return;
                }
                List<byte[]> hashBytesList = new ArrayList<>();
                for (String s : hash) {
                    if ((reserved & 1L) == 1L) {
                        hashBytesList.add(ByteCodec.utf16Bytes(s));
                    } else if ((reserved & 2L) == 2L) {
                        hashBytesList.add(ByteCodec.big5Bytes(s));
                    } else {
                        hashBytesList.add(ByteCodec.utf8Bytes(s));
                    }
                }
                List<String> signatureArray = CertManager.signPkcs7Batch(selectedCert, hashBytesList, reserved);
                // The batch succeeds only when exactly one signature comes back per input.
                if (signatureArray == null || signatureArray.size() != hashBytesList.size()) {
                    fail(WebClientError.SIGN_ERROR);
                    return;
                }
                String signature = TwidUtils.join(signatureArray, "||");
                String certHash = null;
                try {
                    certHash = ByteCodec.bytesToHex(CryptoUtil.sha1(selectedCert.signature));
                } catch (CertParseException e) {
                    getLogger().error("signPkcs7 calculate cert hash error: ", e);
                }

                deliverResult(JsonBuilder.signatureBuilder()
                        .setSignature(signature)
                        .setState(selectedCert.state)
                        .setSerialNumber(selectedCert.serialNumber)
                        .setCommonName(selectedCert.commonName)
                        .setIssuerDn(selectedCert.issuer)
                        .setSubjectDn(selectedCert.subject)
                        .setNotBefore(selectedCert.notBefore)
                        .setNotAfter(selectedCert.notAfter)
                        .setCertBase64(ByteCodec.base64Encode(selectedCert.signature))
                        .setCertName(selectedCert.tag)
                        .setCertFingerprint(certHash)
                );
            }
        });
    }

    /**
     * Decrypts Base64 cipher text with Triple DES using a hex key and IV, and returns the plain
     * bytes Base64-encoded.
     */
    public void symDecrypt(final String cipher, final String key, final String iv, final long reserved, final ResultHandler handler) {
        taskQueue.post(new StringResultTask(handler) {
            @Override
            public void doWork() throws CertParseException {
                // The key is left out of the log.
                getLogger().info("symDecrypt, cipher: {}, iv: {}", cipher, iv);
                String cipher1 = nonNullString(cipher);
                String key1 = nonNullString(key);
                String iv1 = nonNullString(iv);
                if (TextUtils.isEmpty(cipher1) || TextUtils.isEmpty(key1) || TextUtils.isEmpty(iv1)) {
                    fail(WebClientError.INVALID_PARAM);
                    return;
                }
                // 48 hex characters give a 24-byte key and 16 hex characters an 8-byte IV; any
                // other length is refused.
                if (key1.length() != 48 || iv1.length() != 16) {
                    fail(WebClientError.INVALID_PARAM);
                    return;
                }
                byte[] encryptedData = ByteCodec.base64Decode(cipher1);
                byte[] keyBytes = ByteCodec.hexToBytes(key1);
                byte[] ivBytes = ByteCodec.hexToBytes(iv1);
                byte[] plainText = CryptoUtil.decryptDesEde(keyBytes, ivBytes, encryptedData, encryptedData.length);
                // The key and IV byte copies are zeroed once decryption is done.
                Arrays.fill(keyBytes, (byte) 0x00);
                Arrays.fill(ivBytes, (byte) 0x00);
                JsonBuilder.SymDecryptBuilder builder = new JsonBuilder.SymDecryptBuilder();
                // The plain text is returned Base64-encoded, not as a decoded string.
                builder.values.put("strPlainText", ByteCodec.base64Encode(plainText));
                deliverResult(builder);
            }
        });
    }

    /**
     * Encrypts the UTF-8 bytes of the text with Triple DES using a hex key and IV, and returns the
     * cipher text in Base64.
     */
    public void symEncrypt(final String plainText, final String key, final String iv, final long reserved, final ResultHandler handler) {
        taskQueue.post(new StringResultTask(handler) {
            @Override
            public void doWork() throws CertParseException {
                // The plain text is logged masked and the key is left out.
                getLogger().info("symEncrypt, plainText: {}, iv: {}", "***", iv);
                String plainText1 = nonNullString(plainText);
                String key1 = nonNullString(key);
                String iv1 = nonNullString(iv);
                if (TextUtils.isEmpty(plainText1) || TextUtils.isEmpty(key1) || TextUtils.isEmpty(iv1)) {
                    fail(WebClientError.INVALID_PARAM);
                    return;
                }
                // The same 48-character key and 16-character IV rule as symDecrypt applies.
                if (key1.length() != 48 || iv1.length() != 16) {
                    fail(WebClientError.INVALID_PARAM);
                    return;
                }
                byte[] plainTextData = ByteCodec.utf8Bytes(plainText1);
                byte[] keyBytes = ByteCodec.hexToBytes(key1);
                byte[] ivBytes = ByteCodec.hexToBytes(iv1);
                byte[] encryptedData = CryptoUtil.encryptDesEde(keyBytes, ivBytes, plainTextData, plainTextData.length);
                // The key and IV byte copies are zeroed once encryption is done.
                Arrays.fill(keyBytes, (byte) 0x00);
                Arrays.fill(ivBytes, (byte) 0x00);

                JsonBuilder.SymEncryptBuilder builder = new JsonBuilder.SymEncryptBuilder();
                builder.values.put("strCipher", ByteCodec.base64Encode(encryptedData));
                deliverResult(builder);
            }
        });
    }

    /**
     * Reports whether a cert matching the filters exists and suggests Apply, Renew or None for the
     * user id.
     */
    public void webCAQueryState(final String wCardID, final String filters, final ResultHandler handler) {
        taskQueue.post(new StringResultTask(handler) {
            @Override
            public void doWork() throws InterruptedException {
                getLogger().info("webCAQueryCertState: {}, {}", wCardID, filters);
                selectedCert = null;
                // The id is checked as given, without nonNullString.
                if (TextUtils.isEmpty(wCardID)) {
                    fail(WebClientError.INVALID_PARAM);
                    return;
                }
                boolean isCertExist = false;
                boolean isReadyWebCA = false;
                Boolean isCertMultiType = null;
                String suggestAction = "Apply";
                CertSelectionHandler certSelectionHandler = null;
                if (handler instanceof CertSelectionHandler) {
                    certSelectionHandler = (CertSelectionHandler) handler;
                }

                // An empty date means no date filter; 4108 & 3 is 0, so selectSigner asks the
                // handler only when more than one cert matches.
                CallResult<Object[]> result = selectSigner(filters, "", 4108L, 0L, certSelectionHandler);
                // No matching cert is a normal answer here: the result says the cert is missing
                // and ready for WebCA, which leaves the suggestion at Apply.
                if (result.error == WebClientError.CERT_NOT_FOUND) {
                    isCertExist = false;
                    isReadyWebCA = true;
                } else if (result.error != null) {
                    fail(result.error);
                    return;
                } else {
                    DeviceBoundCert cert;
                    try {
                        cert = certManager.getCertWithoutPin((Long) result.resultObject[1]);
                    } catch (CertException e) {
                        fail(WebClientError.LOAD_CERT_ERROR);
                        return;
                    }
                    isCertExist = true;
                    isCertMultiType = true;
                    // A cert expiring within 30 days counts as ready: one with notAfter 10 days
                    // ahead is before today plus 30 days, while one 90 days ahead is not.
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(new Date());
                    calendar.add(Calendar.DAY_OF_MONTH, 30);
                    if (cert.notAfter.before(calendar.getTime())) {
                        isReadyWebCA = true;
                    }
                }
                // No cert gives Apply, a cert ready for renewal gives Renew, and a cert not yet
                // due gives None; isCertMultiType is always true once a cert exists.
                if (isCertExist) {
                    if (isReadyWebCA) {
                        if (isCertMultiType) {
                            suggestAction = "Renew";
                        }
                    } else {
                        suggestAction = "None";
                    }
                }
                JsonBuilder.QueryStateBuilder builder = new JsonBuilder.QueryStateBuilder<>();
                builder.values.put("userID", wCardID);
                builder.values.put("isCertExist", isCertExist);
                builder.values.put("isReadyWebCA", isReadyWebCA);
                // isCertMultiType stays null when no cert was found.
                builder.values.put("isCertMultiType", isCertMultiType);
                builder.values.put("suggestAction", suggestAction);
                deliverResult(builder);
            }
        });
    }

    /**
     * Turns a filter string, date and flag bits into one cert choice: it parses both, asks the
     * cert store, then either lets the handler pick or takes the first record; the data is
     * {Boolean userSelected, Long certId, String com}.
     */
    private CallResult<Object[]> selectSigner(String filters, String date, long certFlags, long reserved, CertSelectionHandler handler) throws InterruptedException {
        String filters1 = nonNullString(filters);
        final String date1 = nonNullString(date);
        Date dateTaipei = null;
        // An empty date leaves the date filter null; a date parseTaipei cannot read gives
        // INVALID_PARAM.
        if (!TextUtils.isEmpty(date1)) {
            try {
                dateTaipei = TwidUtils.parseTaipei(date1);
            } catch (ParseException e) {
                getLogger().warn("selectSignerEx parse date error: ", e);
                return new CallResult<>(WebClientError.INVALID_PARAM);
            }
        }
        List<CertFilter> certFilters = new ArrayList<>();
        if (!TextUtils.isEmpty(filters1)) {
            try {
                // Filters are separated by "//" and empty parts are skipped, so "a////b" yields
                // the two filters a and b; a filter CertFilter cannot parse gives INVALID_PARAM.
                String[] filterArray = filters1.split("//");
                for (String filter : filterArray) {
                    if (filter.length() > 0) {
                        certFilters.add(new CertFilter(filter));
                    }
                }
            } catch (ParseException e) {
                getLogger().warn("SelectSignerEx parse filter error: ", e);
                return new CallResult<>(WebClientError.INVALID_PARAM);
            }
        }

        List<CertRecord> certRecords = certManager.selectCertsByFilters(certFilters, dateTaipei, certFlags, reserved);
        // No matching record gives CERT_NOT_FOUND, which webCAQueryState handles as a normal
        // state.
        if (certRecords.size() == 0) {
            return new CallResult<>(WebClientError.CERT_NOT_FOUND);
        }

        final List<CertDetails> certInfoList = certDetailsProvider.toCertDetailsList(certRecords);
        // By default the user is asked only when more than one cert matches; flag bit 2 alone
        // never asks, bit 1 alone always asks, and both bits together keep the default: flags 1
        // asks even for one cert, flags 2 takes the first of five.
        boolean callHandler = certInfoList.size() > 1;
        if ((certFlags & 3L) != 3L) {
            if ((certFlags & 2L) == 2L) {
                callHandler = false;
            } else if ((certFlags & 1L) == 1L) {
                callHandler = true;
            }
        }

        // Without a handler the first record is taken even when asking was wanted.
        if (callHandler && handler != null) {
            getLogger().debug("call handler for cert selection");
            // The handler gets a read-only view of the list and the task waits for its index.
            Result2 result2 = taskQueue.callSync(
                    Collections.unmodifiableList(certInfoList),
                    new Requester() {
                        @Override
                        public void request(Object param, ValueCallback2 callback) {
                            handler.selectCert((List) param, callback);
                        }
                    }, 0);
            if (result2.error != null) {
                return new CallResult<>((WebClientError) result2.error);
            } else if ((Integer) result2.resultObject >= 0 && (Integer) result2.resultObject < certInfoList.size()) {
                CertDetails certInfo = certInfoList.get((Integer) result2.resultObject);
                return new CallResult<>(new Object[]{true, certInfo.getCertId(), certInfo.getCom()});
            } else {
                return new CallResult<>(WebClientError.ERROR);
            }
        } else {
            // The first record in the order selectCertsByFilters returned them is used, with
            // userSelected false.
            CertDetails certInfo = certRecords.get(0);
            getLogger().debug("cert selected");
            return new CallResult<>(new Object[]{false, certInfo.getCertId(), certInfo.getCom()});
        }
    }
}
