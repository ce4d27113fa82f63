/*
 * Reads and writes certificate rows, temporary keys and web rows in one encrypted SQLite database,
 * opened once when the repository is built. Cursor helpers turn absent columns and NULL cells into
 * null or 0, and the readers map rows onto model objects. The writers build ContentValues, and
 * updateCert and storeCert share keyValues. A temporary key saved by saveKey is later removed by
 * storeCert in the same transaction that inserts the issued certificate. That delete uses the same
 * hashed user id and key hash, so they must match the saved ones. A pin check loads a cert with
 * findDeviceBoundCert and then records the outcome with updateCertState.
 */
package com.welnotix.twid.store;

import android.content.ContentValues;
import android.database.Cursor;

import com.welnotix.crypto.CertParseException;
import com.welnotix.crypto.CryptoUtil;
import com.welnotix.device.ByteCodec;
import com.welnotix.twid.keys.CertParser;
import com.welnotix.twid.keys.KeyProvider;
import com.welnotix.twid.keys.NamingProvider;
import com.welnotix.twid.model.cert.CertRecord;
import com.welnotix.twid.model.cert.DeviceBoundCert;
import com.welnotix.twid.model.cert.ExternalCert;
import com.welnotix.twid.model.cert.MyWebCert;
import com.welnotix.twid.model.cert.TempKey;
import com.welnotix.twid.model.type.CertState;
import com.welnotix.twid.model.type.CertType;
import com.welnotix.twid.model.type.IntRange;
import com.welnotix.twid.model.type.KeyUsageType;
import com.welnotix.twid.store.model.WebInfo;
import com.welnotix.twid.store.model.WebKey;
import com.welnotix.twid.store.model.WebRecord;
import com.welnotix.twid.util.TwidUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.sqlcipher.database.SQLiteDatabase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Certificates, temporary keys and webs in the encrypted certificate database. User ids are
 * stored hashed, remembered pins encrypted by the naming provider.
 */
@Singleton
public class CertRepository {
  public static final Logger log = LoggerFactory.getLogger(CertRepository.class);

  /**
   * All queries and writes go through this one connection, and each transaction is begun and ended
   * inside a single method.
   */
  public final SQLiteDatabase db;
  public final KeyProvider keyProvider;
  public final NamingProvider naming;

  @Inject
  public CertRepository(CertDatabase database, KeyProvider keyProvider, NamingProvider naming) {
    this.db = database.openEncryptedDatabase();
    this.keyProvider = keyProvider;
    this.naming = naming;
  }

  /**
   * "(c1,c2,...)" of the states' codes, for "state in ..." clauses.
   */
  public static String toInClause(List<CertState> states) {
    // Codes are collected in list order; for example, states with codes 1 and 3 give "(1,3)", and
    // an empty list gives "()".
    List<Integer> codes = new ArrayList<>();
    for (CertState state : states) {
      codes.add(state.code);
    }
    return "(" + TwidUtils.join(codes, ",") + ")";
  }

  /**
   * How a user id is stored: hex SHA-256.
   */
  public static String hashValue(String value) {
    // sha256 declares CertParseException, which is rethrown as an AssertionError so callers need
    // no catch; any failure surfaces as an Error.
    try {
      return ByteCodec.bytesToHex(CryptoUtil.sha256(value));
    } catch (CertParseException e) {
      throw new AssertionError(e);
    }
  }

  /**
   * Returns null both for a column absent from the result set (index -1) and for a SQL NULL cell,
   * so readers can map optional columns without checks.
   */
  private static String text(Cursor cursor, String column) {
    int index = cursor.getColumnIndex(column);
    return index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
  }

  /**
   * Absent columns and NULL cells both read as 0, so 0 cannot be told apart from missing; for
   * example, a NULL ntb becomes a Date at the epoch.
   */
  private static long number(Cursor cursor, String column) {
    int index = cursor.getColumnIndex(column);
    return index < 0 || cursor.isNull(index) ? 0 : cursor.getLong(index);
  }

  /**
   * Maps the cursor's current row onto a WebInfo; the caller positions and closes the cursor, and
   * the int fields are narrowed from the stored longs.
   */
  public static WebInfo readWebInfo(Cursor cursor) {
    WebInfo info = new WebInfo();
    info.sn = number(cursor, "sn");
    info.url = text(cursor, "url");
    info.desc = text(cursor, "desc");
    info.com = text(cursor, "com");
    info.comNo = text(cursor, "comno");
    info.state = (int) number(cursor, "state");
    info.kind = (int) number(cursor, "kind");
    // certlevel and authlevel are stored as text written by String.valueOf in syncWebs and parsed
    // back here; a NULL column passes null to parse.
    info.certLevel = IntRange.parse(text(cursor, "certlevel"));
    info.authLevel = IntRange.parse(text(cursor, "authlevel"));
    info.businessCode = text(cursor, "businesscode");
    info.twidRule = text(cursor, "twidrule");
    info.outerRule = text(cursor, "outerrule");
    // The icon is a blob, so it is read directly; an absent or NULL column gives a null icon.
    int icon = cursor.getColumnIndex("icon");
    info.icon = icon < 0 || cursor.isNull(icon) ? null : cursor.getBlob(icon);
    info.isWebview = (int) number(cursor, "iswebview");
    info.allowWebSn = text(cursor, "allowwebsn");
    info.authIv = text(cursor, "authiv");
    info.autoApplyCert = (int) number(cursor, "autoapplycert");
    info.isLoading = (int) number(cursor, "isloading");
    info.isDeviceBound = (int) number(cursor, "isdevicebound");
    info.isNeedPwd = (int) number(cursor, "isneedpwd");
    info.isShowPartnerList = (int) number(cursor, "isshowpartnerlist");
    return info;
  }

  /**
   * Deletes the given webs and writes the records (a record replaces the web with its sn). True
   * when every record was written.
   */
  public boolean syncWebs(List<WebKey> deleted, List<WebRecord> records) throws CertException {
    // inserted starts false for an empty record list, so a call that only deletes returns false
    // even when its transaction commits.
    boolean inserted = !records.isEmpty();
    // Deletes and inserts share one transaction, so a runtime failure part way through leaves the
    // table as it was.
    db.beginTransaction();
    try {
      for (WebKey key : deleted) {
        // Only each key's sn is used, and deleting an sn that has no row is not an error.
        db.delete("webs", "sn=?", new String[]{String.valueOf(key.sn)});
      }
      for (WebRecord web : records) {
        ContentValues values = new ContentValues();
        values.put("sn", web.sn);
        values.put("url", web.url);
        values.put("desc", web.desc);
        values.put("com", web.com);
        values.put("comno", web.comNo);
        values.put("state", web.state);
        values.put("kind", web.kind);
        values.put("certlevel", String.valueOf(web.certLevel));
        values.put("authlevel", String.valueOf(web.authLevel));
        values.put("businesscode", web.businessCode);
        values.put("twidrule", web.twidRule);
        values.put("outerrule", web.outerRule);
        values.put("icon", web.icon);
        values.put("iswebview", web.isWebview);
        values.put("allowwebsn", web.allowWebSn);
        values.put("authiv", web.authIv);
        values.put("autoapplycert", web.autoApplyCert);
        values.put("isloading", web.isLoading);
        values.put("isdevicebound", web.isDeviceBound);
        values.put("isneedpwd", web.isNeedPwd);
        values.put("isshowpartnerlist", web.isShowPartnerList);
        // insert returns -1 on failure; that makes the result false, while later records are still
        // written and the transaction still commits.
        inserted &= db.insert("webs", null, values) >= 0;
      }
      db.setTransactionSuccessful();
    } catch (RuntimeException e) {
      throw new CertException("sync webs failed: " + e);
    } finally {
      db.endTransaction();
    }
    return inserted;
  }

  /**
   * After a new device key was made, keys bound to the old one cannot be opened any more: their
   * certificates become ERASED.
   */
  public void refresh() {
    ContentValues values = new ContentValues();
    values.put("state", CertState.ERASED.code);
    // Rows with isdevicebinding 0 are left alone. Rows already NOCERT, DELETED or ERASED keep
    // their state, so the logged count covers only rows that changed.
    int erased = db.update("certs", values, "isdevicebinding>0 and state not in (?,?,?)", new String[]{
        String.valueOf(CertState.NOCERT.code), String.valueOf(CertState.DELETED.code), String.valueOf(CertState.ERASED.code)});
    log.info("device key renewed, erased certs: {}", erased);
  }

  /**
   * A row of certs_with_app: a web's own certificate (type OTHER) or a TWID one.
   */
  public CertRecord readCertRecord(Cursor cursor) throws CertException {
    CertRecord record;
    // Only the OTHER code yields a MyWebCert with its comno; any other value, including an absent
    // type column read as 0, yields an ExternalCert.
    if (number(cursor, "type") == CertType.OTHER.code) {
      MyWebCert cert = new MyWebCert();
      cert.comNo = text(cursor, "comno");
      record = cert;
    } else {
      record = new ExternalCert();
    }
    record.certId = number(cursor, "_id");
    // A missing or NULL _id reads as 0 through number, so this check also rejects cursors without
    // that column.
    if (record.certId <= 0) {
      throw new CertException("invalid cert row");
    }
    record.userId = text(cursor, "userid");
    record.state = (int) number(cursor, "state");
    record.commonName = text(cursor, "cn");
    record.serialNumber = text(cursor, "sn");
    record.issuer = text(cursor, "issdn");
    record.subject = text(cursor, "subdn");
    record.notBefore = new Date(number(cursor, "ntb"));
    record.notAfter = new Date(number(cursor, "nta"));
    record.keyUsage = number(cursor, "certkeyusage");
    record.active = number(cursor, "pwdset") > 0;
    record.locked = record.state == CertState.LOCKED.code;
    // expired is computed against the clock at read time, so the same row can read differently
    // later.
    record.expired = record.notAfter.getTime() < System.currentTimeMillis();
    // certs keep no key hash; "" lets the list's order fall to the dates
    record.keyHash = "";
    // com comes from the view's app_com column, not from the certs table.
    record.com = text(cursor, "app_com");
    record.certClass = text(cursor, "certclass");
    return record;
  }

  public CertRecord findCert(long certId) throws CertException {
    // readCertRecord expects the columns of the certs_with_app view; an unknown id throws instead
    // of returning null, and the cursor is closed on every path.
    Cursor cursor = db.query("certs_with_app", null, "_id=?", new String[]{String.valueOf(certId)}, null, null, null);
    try {
      if (!cursor.moveToNext()) {
        throw new CertException("cert not exist: " + certId);
      }
      return readCertRecord(cursor);
    } finally {
      cursor.close();
    }
  }

  /**
   * Null stays null; otherwise the pin's UTF-8 bytes pass through processPrimary and become Base64
   * text, which the writers store as bytes in the pwd blob.
   */
  private String encryptPin(String pin) {
    return pin == null ? null : ByteCodec.base64Encode(naming.processPrimary(ByteCodec.utf8Bytes(pin)));
  }

  /**
   * Reverses encryptPin: the blob's bytes are read as a Base64 string, decoded and passed through
   * processSecondary. A null result gives a null pin, not an exception.
   */
  private String decryptPin(byte[] stored) {
    if (stored == null) {
      return null;
    }
    byte[] pin = naming.processSecondary(ByteCodec.base64Decode(new String(stored)));
    return pin == null ? null : ByteCodec.bytesToUtf8(pin);
  }

  /**
   * withPin also loads the key (keySet) and, for a remembered pin, the key password derived
   * from it (keyPwd).
   */
  public DeviceBoundCert findDeviceBoundCert(long certId, boolean withPin) throws CertException {
    // Reads the certs table itself rather than the view, because it needs the key, password and
    // retry columns; an unknown id throws before anything is returned.
    Cursor cursor = db.query("certs", null, "_id=?", new String[]{String.valueOf(certId)}, null, null, null);
    DeviceBoundCert cert = new DeviceBoundCert();
    try {
      if (!cursor.moveToNext()) {
        throw new CertException("cert not exist: " + certId);
      }
      cert.certId = certId;
      cert.userId = text(cursor, "userid");
      cert.state = (int) number(cursor, "state");
      cert.commonName = text(cursor, "cn");
      cert.serialNumber = text(cursor, "sn");
      cert.issuer = text(cursor, "issdn");
      cert.subject = text(cursor, "subdn");
      cert.certType = (int) number(cursor, "type");
      cert.webSn = number(cursor, "appwebsn");
      cert.verified = number(cursor, "registered") > 0;
      cert.comNo = text(cursor, "comno");
      cert.notBefore = new Date(number(cursor, "ntb"));
      cert.notAfter = new Date(number(cursor, "nta"));
      cert.tag = text(cursor, "certname");
      cert.keyUsageCode = (int) number(cursor, "pwdcached");
      cert.pending = number(cursor, "pwdset") > 0;
      cert.signature = cursor.getBlob(cursor.getColumnIndex("cert"));
      cert.retryCount = (int) number(cursor, "errtry");
      // A NULL errlimit means no limit and is kept as -1, because number would turn it into 0.
      cert.maxRetries = cursor.isNull(cursor.getColumnIndex("errlimit")) ? -1 : (int) number(cursor, "errlimit");
      cert.eraseKey = number(cursor, "iserasekey") > 0;
      cert.deviceBindCount = (int) number(cursor, "isdevicebinding");
      cert.alias = text(cursor, "combinedn");
      cert.keyUsage = number(cursor, "certkeyusage");
      // Without withPin, keySet, pin and keyPwd stay unset and the pin is not decrypted.
      if (withPin) {
        cert.keySet = text(cursor, "key");
        cert.pin = decryptPin(cursor.getBlob(cursor.getColumnIndex("pwd")));
        // keyPwd is derived only for a pin whose pwdcached code maps to REMEMBER, and an unknown
        // code gives null from fromCode. When isDeviceBound() is true the value comes from
        // getDeviceFeature with the bind count; otherwise it comes from encryptValue.
        if (cert.pin != null && KeyUsageType.fromCode(cert.keyUsageCode) == KeyUsageType.REMEMBER) {
          cert.keyPwd = cert.isDeviceBound() ? keyProvider.getDeviceFeature(cert.deviceBindCount, cert.pin)
              : keyProvider.encryptValue(cert.pin);
        }
      }
    } finally {
      cursor.close();
    }
    return cert;
  }

  /**
   * Holds the columns that updateCert and storeCert share. A null keySet is written as an empty
   * string, and a null pin writes a NULL pwd, which clears any stored password.
   */
  private ContentValues keyValues(DeviceBoundCert cert) {
    ContentValues values = new ContentValues();
    values.put("state", cert.state);
    values.put("key", cert.keySet != null ? cert.keySet : "");
    values.put("pwdset", cert.pending ? 1 : 0);
    values.put("pwdcached", cert.keyUsageCode);
    String pwd = encryptPin(cert.pin);
    values.put("pwd", pwd == null ? null : pwd.getBytes());
    values.put("isdevicebinding", cert.deviceBindCount);
    return values;
  }

  /**
   * Writes the key, its password settings and the state back.
   */
  public boolean updateCert(DeviceBoundCert cert) throws CertException {
    // Refusing a cert with no key loaded (for example one read with withPin false) means
    // keyValues' empty-string fallback is never written by an update.
    if (cert.keySet == null) {
      throw new CertException("cert without key: " + cert.certId);
    }
    // True only when a row with this id changed; an unknown id gives false, not an exception.
    return db.update("certs", keyValues(cert), "_id=?", new String[]{String.valueOf(cert.certId)}) > 0;
  }

  /**
   * Records a pin check of the loaded cert: a success clears the failure count; a failure adds one
   * to the count it was loaded with, and at the error limit the key becomes LOCKED, or ERASED when
   * it is to be erased. Recording the same check again writes the same. True when the row was
   * written.
   */
  public boolean updateCertState(DeviceBoundCert cert, boolean ok) {
    ContentValues values = new ContentValues();
    // Example: loaded with retryCount 2 and maxRetries 3, a failure gives 3. Since 3 >= 3, the
    // cert becomes LOCKED, or ERASED when eraseKey is set. A success writes 0 and keeps the loaded
    // state, so it does not unlock a LOCKED cert.
    int failures = ok ? 0 : cert.retryCount + 1;
    if (!ok) {
      // errtime is written only on failure, so a success leaves the last failure time in place.
      values.put("errtime", System.currentTimeMillis());
      // A maxRetries of -1 (NULL errlimit) or 0 never locks, however many failures occur.
      if (cert.maxRetries > 0 && failures >= cert.maxRetries) {
        // The passed object is changed too, so the caller sees the new state after the write.
        cert.state = (cert.eraseKey ? CertState.ERASED : CertState.LOCKED).code;
      }
    }
    values.put("errtry", failures);
    values.put("state", cert.state);
    return db.update("certs", values, "_id=?", new String[]{String.valueOf(cert.certId)}) > 0;
  }

  /**
   * Accepts the key hash itself or a PEM certificate, whose public key gives it.
   */
  private static String keyHashOf(String keyHashOrPem) throws CertException {
    // Anything not starting with the PEM header, null included, is returned unchanged as a key
    // hash.
    if (keyHashOrPem == null || !keyHashOrPem.startsWith("-----BEGIN")) {
      return keyHashOrPem;
    }
    try {
      return CertParser.parseKeyHash(CertParser.toCertificate(keyHashOrPem).getEncoded());
    } catch (Exception e) {
      throw new CertException("invalid cert: " + e);
    }
  }

  public TempKey findTempKey(long sn, String comNo, String uid, String keyHash, boolean withKey) throws CertException {
    // The uid is hashed as saveKey stored it, and a PEM argument is reduced to its key hash, so
    // either form finds the same row; args[3] keeps that hash for the returned key.
    String[] args = {String.valueOf(sn), comNo, hashValue(uid), keyHashOf(keyHash)};
    // All four columns must match; if several rows match, only the first is read.
    Cursor cursor = db.query("temp_keys", null, "tempkeysn=? and ubn=? and csrcn=? and keyhash=?", args, null, null, null);
    TempKey key = new TempKey();
    try {
      if (!cursor.moveToNext()) {
        throw new CertException("temp key not exist");
      }
      key.webSn = sn;
      key.ubn = comNo;
      // userId holds the plain uid passed in, not the stored hash, so storeCert can hash it again
      // for its delete.
      key.userId = uid;
      key.keyHash = args[3];
      key.keyUsageCode = (int) number(cursor, "pwdcached");
      key.active = number(cursor, "pwdset") > 0;
      key.eraseKey = number(cursor, "iserasekey") > 0;
      key.level = (int) number(cursor, "isdevicebinding");
      key.certName = text(cursor, "certname");
      // As for certs, a NULL errlimit is kept as -1 rather than 0.
      key.errLimit = cursor.isNull(cursor.getColumnIndex("errlimit")) ? -1 : (int) number(cursor, "errlimit");
      if (withKey) {
        key.keySet = text(cursor, "key");
        key.pin = decryptPin(cursor.getBlob(cursor.getColumnIndex("pwd")));
      }
    } finally {
      cursor.close();
    }
    return key;
  }

  public TempKey loadKey(long webSn, String comNo, String uid, String pem, boolean withKey) throws CertException {
    return findTempKey(webSn, comNo, uid, pem, withKey);
  }

  /**
   * Keeps a key made for a CSR until its certificate comes; the pin is kept only when it is to be
   * remembered.
   */
  public void saveKey(TempKey key) throws CertException {
    ContentValues values = new ContentValues();
    values.put("tempkeysn", key.webSn);
    values.put("ubn", key.ubn);
    values.put("csrcn", hashValue(key.userId));
    // keyhash is stored as given, so it must already be a hash, not PEM, for findTempKey and
    // storeCert to match it.
    values.put("keyhash", key.keyHash);
    values.put("pwdcached", key.keyUsageCode);
    values.put("pwdset", key.getActive());
    // For any code but REMEMBER, no pin is written, so a later withKey read gives a null pin.
    String pwd = key.keyUsageCode == KeyUsageType.REMEMBER.code ? encryptPin(key.pin) : null;
    values.put("pwd", pwd == null ? null : pwd.getBytes());
    values.put("key", key.keySet);
    values.put("iserasekey", key.getEraseKey());
    values.put("isdevicebinding", key.level);
    values.put("certname", key.certName);
    // A negative errLimit leaves errlimit out of the insert; whenever that column holds NULL,
    // readers report -1.
    if (key.errLimit >= 0) {
      values.put("errlimit", key.errLimit);
    }
    // An insert failure (-1) becomes an exception here, not a false result.
    if (db.insert("temp_keys", null, values) < 0) {
      throw new CertException("save key failed");
    }
  }

  /**
   * Stores the certificate with its key and drops the temporary key it came from.
   */
  public boolean storeCert(DeviceBoundCert cert, TempKey key) throws CertException {
    // Starts from keyValues, so the key, pwd and state columns match what updateCert writes, then
    // adds the certificate's identity columns with the user id hashed.
    ContentValues values = keyValues(cert);
    values.put("userid", hashValue(cert.userId));
    values.put("cn", cert.commonName);
    values.put("sn", cert.serialNumber);
    values.put("issdn", cert.issuer);
    values.put("subdn", cert.subject);
    values.put("type", cert.certType);
    values.put("appwebsn", cert.webSn);
    values.put("registered", cert.verified ? 1 : 0);
    values.put("comno", cert.comNo);
    values.put("ntb", cert.notBefore.getTime());
    values.put("nta", cert.notAfter.getTime());
    values.put("certname", cert.tag);
    values.put("cert", cert.signature);
    values.put("iserasekey", cert.eraseKey ? 1 : 0);
    values.put("errtry", cert.retryCount);
    // cert.errLimit, not maxRetries, decides errlimit here, and a negative value leaves the column
    // out.
    if (cert.errLimit >= 0) {
      values.put("errlimit", cert.errLimit);
    }
    values.put("combinedn", cert.alias);
    try {
      // certclass is parsed from the certificate bytes before the transaction starts, so a parse
      // failure writes nothing.
      values.put("certclass", CertParser.parseCertClass(cert.signature));
    } catch (CertParseException e) {
      throw new CertException("invalid cert: " + e.getMessage());
    }
    values.put("certkeyusage", cert.keyUsage);
    db.beginTransaction();
    try {
      // If the insert fails, certId is left at -1 on the passed object, false is returned, and
      // endTransaction rolls back.
      cert.certId = db.insert("certs", null, values);
      if (cert.certId < 0) {
        return false;
      }
      // Deletes by the same four columns that findTempKey matches, hashing key.userId again; if no
      // temp row matches, the certificate still commits.
      db.delete("temp_keys", "tempkeysn=? and ubn=? and csrcn=? and keyhash=?",
          new String[]{String.valueOf(key.webSn), key.ubn, hashValue(key.userId), key.keyHash});
      db.setTransactionSuccessful();
      return true;
    } catch (RuntimeException e) {
      throw new CertException("store cert failed: " + e);
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Marks the web's certificates of the user DELETED and drops their keys.
   */
  public void deleteTempAccCerts(String comNo, String uid) throws CertException {
    ContentValues values = new ContentValues();
    values.put("state", CertState.DELETED.code);
    values.put("key", "");
    try {
      // Only OTHER-type certs of that web and hashed user are changed, and their key column is
      // blanked. The update count is ignored, so a user with no such certs is not an error.
      db.update("certs", values, "comno=? and userid=? and type=?",
          new String[]{comNo, hashValue(uid), String.valueOf(CertType.OTHER.code)});
    } catch (RuntimeException e) {
      throw new CertException("delete certs failed: " + e);
    }
  }

  /**
   * Ids of the user's certificates at the web that are not deleted.
   */
  public long[] findCertIds(String comNo, String uid) {
    // Every state except DELETED is returned, ERASED and LOCKED included, and all cert types are
    // included; no match gives an empty array.
    Cursor cursor = db.query("certs", new String[]{"_id"}, "comno=? and userid=? and state<>?",
        new String[]{comNo, hashValue(uid), String.valueOf(CertState.DELETED.code)}, null, null, null);
    // The array is sized from getCount before walking the cursor, so index i stays within its
    // bounds.
    long[] ids = new long[cursor.getCount()];
    for (int i = 0; cursor.moveToNext(); i++) {
      ids[i] = cursor.getLong(0);
    }
    cursor.close();
    return ids;
  }
}
