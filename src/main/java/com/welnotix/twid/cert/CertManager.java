/*
 * Manages stored certificates and the key passwords that unlock them. Static methods sign digests
 * with a certificate's key handle and key password, producing PKCS#1 or PKCS#7 output, and take
 * their options and output encoding from a flag word. Instance methods query the certs_with_app
 * and temp_keys tables through CertRepository, filter and sort certificate records, and check
 * pins. To check a pin, they derive a key password from it through the KeyProvider and pass that
 * password to CertParser.checkPin. A successful check writes the derived password into the
 * certificate object, and for CACHE usage also into pinCache; later checks read that cache, and an
 * Outcome.Failure event clears it. Changes in state or password are announced as events on the
 * shared event bus.
 */
package com.welnotix.twid.cert;

import android.database.Cursor;

import com.welnotix.twid.component.DeviceInfo;
import com.welnotix.twid.keys.KeyProvider;
import com.welnotix.twid.keys.Options;
import com.welnotix.twid.model.cert.CertRecord;
import com.welnotix.twid.model.cert.DeviceBoundCert;
import com.welnotix.twid.model.cert.TempKey;
import com.welnotix.twid.model.type.CertState;
import com.welnotix.twid.model.type.CertType;
import com.welnotix.twid.model.type.KeyUsageType;
import com.welnotix.twid.store.CertException;
import com.welnotix.twid.store.CertFilter;
import com.welnotix.twid.store.CertRepository;
import com.welnotix.twid.util.EventBusHolder;
import com.welnotix.twid.util.Outcome;
import com.welnotix.twid.util.TwidUtils;
import com.welnotix.device.ByteCodec;
import com.welnotix.crypto.CertParseException;
import com.welnotix.twid.keys.CertParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A singleton that registers itself with the event bus in its constructor, so onEventMainThread
 * receives Outcome.Failure events.
 */
@Singleton
public class CertManager {
  public static final Logger log = LoggerFactory.getLogger(CertManager.class);

  public DeviceInfo deviceInfo;
  public CertRepository certRepo;
  /**
   * Used only to derive key passwords from pins or defaults, through getKeyString,
   * getDeviceFeatureString, getDeviceFeature and encryptValue.
   */
  public KeyProvider pinFormatter;

  // key: certId - value: cached key password
  public Map<Long, String> pinCache = new HashMap<>();

  @Inject
  public CertManager(DeviceInfo deviceInfo, CertRepository certRepo, KeyProvider pinFormatter) {
    this.deviceInfo = deviceInfo;
    this.certRepo = certRepo;
    this.pinFormatter = pinFormatter;
    // The instance is registered before the constructor returns, so onEventMainThread can clear
    // pinCache.
    EventBusHolder.registerSubscriber(this);
  }

  /**
   * Signs an already computed hash with cert.keySet and cert.keyPwd, which checkKeyPwd or
   * validKeyPwd fill on success. A CertParseException is logged and turned into null, so callers
   * must test for null rather than catch.
   */
  public static String signPkcs1FromHash(DeviceBoundCert cert, byte[] digest) {
    log.debug("signPkcs1FromHash, cert: {}", cert);
    try {
      String signature = CertParser.signHash(cert.keySet, cert.keyPwd, digest);
      log.debug("signPkcs1FromHash: signPkcs1FromHash ok");
      return signature;
    } catch (CertParseException e) {
      log.error("signPkcs1FromHash: ", e);
      return null;
    }
  }

  /**
   * Checks that a key set and pin match a certificate: it signs a fixed UTF-8 test string in mode
   * one, then verifies the base64 signature against the certificate with the same options. Unlike
   * the sign methods, parse errors are thrown to the caller instead of being mapped to null or
   * false.
   */
  public static boolean testCertificate(String certificate, String keySet, String pin) throws CertParseException {
    byte[] data = ByteCodec.utf8Bytes("testCertificate");
    Options options = new Options.Builder().setModeOne().options;
    byte[] signed = CertParser.signDigest(keySet, pin, data, options);
    String sigText = ByteCodec.base64Encode(signed);
    boolean result = CertParser.verifyRaw(certificate, data, sigText, options);
    return result;
  }

  /**
   * Bit 0x2000 selects mode one instead of mode zero. Example: flag 0x500 has 0x400 and 0x100 set,
   * so the bytes are reversed and then base64 encoded. Flag 0 gives hex of the unreversed bytes,
   * and flag 0x100 alone takes the plain base64 branch.
   */
  public static String signPkcs1(DeviceBoundCert cert, byte[] digest, long flag) {
    log.debug("signPkcs1, cert: {}, flags: {}", cert, Long.toHexString(flag));
    // 0x400: reverse the signature bytes, 0x100 not set: hex output instead of base64
    boolean swap = (flag & 0x400L) == 0x400L;
    boolean useHex = (flag & 0x100L) != 0x100L;
    Options.Builder b = new Options.Builder();
    if ((flag & 0x2000L) == 0x2000L) {
      b.setModeOne();
    } else {
      b.setModeZero();
    }

    byte[] signed;
    try {
      signed = CertParser.signDigest(cert.keySet, cert.keyPwd, digest, b.options);
    } catch (CertParseException e) {
      log.error("signPkcs1: ", e);
      return null;
    }
    log.debug("signPkcs1: signPkcs1 ok");
    String sigText;
    // This is the direct path, taken when 0x100 is set and 0x400 is clear.
    if (!swap && !useHex) {
      sigText = ByteCodec.base64Encode(signed);
    } else {
      if(swap){
        signed = TwidUtils.reverseBytes(signed);
      }
      if (useHex)
        sigText = ByteCodec.bytesToHex(signed);
      else
        sigText = ByteCodec.base64Encode(signed);
    }
    return sigText;
  }

  /**
   * Batch form of signPkcs1FromHash: one call signs every digest. A single parse failure makes the
   * whole result null rather than a partial list.
   */
  public static List<String> signPkcs1FromHashBatch(DeviceBoundCert cert, List<byte[]> digestList) {
    log.debug("signPkcs1FromHashBatch, cert: {}", cert);
    try {
      List<String> signatures = CertParser.signHashBatch(cert.keySet, cert.keyPwd, digestList);
      log.debug("signPkcs1FromHashBatch: signPkcs1FromHashBatch ok");
      return signatures;
    } catch (CertParseException e) {
      log.error("signPkcs1FromHashBatch: ", e);
      return null;
    }
  }

  /**
   * Applies the same flag rules as signPkcs1 to each signature and keeps the order that
   * signDigestBatch returns. A failure returns null for the whole batch.
   */
  public static List<String> signPkcs1Batch(DeviceBoundCert cert, List<byte[]> digestList, long flag) {
    log.debug("signPkcs1Batch, cert: {}, flags: {}", cert, Long.toHexString(flag));
    // 0x400: reverse the signature bytes, 0x100 not set: hex output instead of base64
    boolean swap = (flag & 0x400L) == 0x400L;
    boolean useHex = (flag & 0x100L) != 0x100L;
    Options.Builder b = new Options.Builder();
    if ((flag & 0x2000L) == 0x2000L) {
      b.setModeOne();
    } else {
      b.setModeZero();
    }

    List<byte[]> signatureList;
    try {
      signatureList = CertParser.signDigestBatch(cert.keySet, cert.keyPwd, digestList, b.options);
    } catch (CertParseException e) {
      log.error("signPkcs1Batch error: ", e);
      return null;
    }
    log.debug("signPkcs1Batch ok");
    List<String> sigTextList = new ArrayList<>();
    for (byte[] signature : signatureList) {
      String sigText;
      if (!swap && !useHex) {
        sigText = ByteCodec.base64Encode(signature);
      } else {
        if(swap){
          // Reversal happens per signature before encoding, so the hex or base64 text is of the
          // reversed bytes.
          signature = TwidUtils.reverseBytes(signature);
        }
        if (useHex)
          sigText = ByteCodec.bytesToHex(signature);
        else
          sigText = ByteCodec.base64Encode(signature);
      }
      sigTextList.add(sigText);
    }
    return sigTextList;
  }

  /**
   * Here 0x400 does not reverse bytes; it calls enableFlag on the options, and 0x2000 again picks
   * mode one. The certificate's signature field is passed along with the key handle and password.
   * The returned text is always base64, with no hex option.
   */
  public static String signPkcs7(DeviceBoundCert cert, byte[] digest, long flag) {
    log.debug("signPkcs7, cert: {}, flags: {}", cert, Long.toHexString(flag));
    Options.Builder b = new Options.Builder();
    if ((flag & 0x400L) == 0x400L)
      b.enableFlag();
    if ((flag & 0x2000L) == 0x2000L) {
      b.setModeOne();
    } else {
      b.setModeZero();
    }
    byte[] pkcs7;
    try {
      pkcs7 = CertParser.signPkcs7(cert.keySet, cert.keyPwd, cert.signature, digest, b.options);
    } catch (CertParseException e) {
      log.error("signPkcs7: ", e);
      return null;
    }
    log.debug("signPkcs7: signPkcs7 ok");
    return ByteCodec.base64Encode(pkcs7);
  }

  /**
   * Uses the same option rules as signPkcs7 and encodes each resulting structure in base64 in list
   * order. One failure returns null for the whole batch.
   */
  public static List<String> signPkcs7Batch(DeviceBoundCert cert, List<byte[]> digestList, long flag) {
    log.debug("signPkcs7Batch, cert: {}, flags: {}", cert, Long.toHexString(flag));
    Options.Builder b = new Options.Builder();
    if ((flag & 0x400L) == 0x400L)
      b.enableFlag();
    if ((flag & 0x2000L) == 0x2000L) {
      b.setModeOne();
    } else {
      b.setModeZero();
    }
    List<byte[]> pkcs7List;
    try {
      pkcs7List = CertParser.signPkcs7Batch(cert.keySet, cert.keyPwd, cert.signature, digestList, b.options);
    } catch (CertParseException e) {
      log.error("signPkcs7Batch error: ", e);
      return null;
    }
    log.debug("signPkcs7Batch ok");

    List<String> pkcs7Text = new ArrayList<>();
    for (byte[] pkcs7 : pkcs7List) {
      pkcs7Text.add(ByteCodec.base64Encode(pkcs7));
    }
    return pkcs7Text;
  }

  /**
   * Repository errors are logged at warn level and returned as null.
   */
  public final CertRecord getCertInfo(long certId) {
    try {
      return certRepo.findCert(certId);
    } catch (CertException e) {
      log.warn("getCertInfo error: ", e);
      return null;
    }
  }

  /**
   * Lists OTHER-type certificates for a company number whose cn starts with uid or whose userid
   * holds the hashed uid. Only NOCERT and DELETED are excluded, and results are ordered by ntb
   * descending. Ids are collected and the cursor closed before each certificate is loaded. A
   * failed load of an id just found is rethrown as AssertionError.
   */
  public final List<DeviceBoundCert> listMyWebCerts(String comNo, String uid) {
    CertRepository repo = certRepo;
    CertState[] excludedStates = {CertState.NOCERT, CertState.DELETED};
    CertRepository.log.debug("getMyWebCertId: {}, {}", comNo, uid);
    String where = "type=" + CertType.OTHER.code + " and (cn like ? or userid=?) and comno=?";
    String selection = where + " and state not in " + CertRepository.toInClause(Arrays.asList(excludedStates));
    // Example: uid "A123" becomes the pattern "A123%", which matches any cn beginning with A123;
    // the type code and state list are concatenated into the SQL instead.
    String[] args = {uid + "%", CertRepository.hashValue(uid), comNo};
    Cursor cursor = repo.db.query("certs_with_app", new String[]{"_id"}, selection, args, null, null, "ntb desc");
    List<Long> idList = new ArrayList<>();
    while (cursor.moveToNext()) {
      idList.add(cursor.getLong(0));
    }
    cursor.close();
    List<DeviceBoundCert> certList = new ArrayList<>();
    if (!idList.isEmpty()) {
      for (Long certId : idList) {
        try {
          certList.add(certRepo.findDeviceBoundCert(certId, false));
        } catch (CertException e) {
          log.error("", e);
          throw new AssertionError(e);
        }
      }
    }
    return certList;
  }

  /**
   * Runs the filter query; when keyusageFlag is nonzero, it keeps only records that share at least
   * one tested bit with the request. Example: request 0x3 keeps a record with keyUsage 0x2 and
   * drops one with 0x4. Only bits 0x01 to 0x80 and 0x8000 are tested, so a request of 0x100 alone
   * empties the list.
   */
  public final List<CertRecord> selectCertsByFilters(List<CertFilter> filterList, Date validTo, long flags, long keyusageFlag) {
    log.debug("selectCertsByFilters, validTo: {}, flags: {}, keyusage: {}", validTo, Long.toHexString(flags), keyusageFlag);
    List<CertRecord> certList = queryCertsByFilters(filterList, validTo, flags);
    int countOri = certList.size();
    if (keyusageFlag != 0) {
      log.debug("execute keyusage filter, request: {}", keyusageFlag);
      //filter by usage: (<source> and <request>) || (<source> and <request>) || ...
      Iterator<CertRecord> it = certList.listIterator();
      while (it.hasNext()) {
        CertRecord r = it.next();
        boolean match = false;
        if(((keyusageFlag & 0x00000001) != 0) && ((r.keyUsage & 0x00000001) != 0)){
          match = true;
        }
        if(((keyusageFlag & 0x00000002) != 0) && ((r.keyUsage & 0x00000002) != 0)){
          match = true;
        }
        if(((keyusageFlag & 0x00000004) != 0) && ((r.keyUsage & 0x00000004) != 0)){
          match = true;
        }
        if(((keyusageFlag & 0x00000008) != 0) && ((r.keyUsage & 0x00000008) != 0)){
          match = true;
        }
        if(((keyusageFlag & 0x00000010) != 0) && ((r.keyUsage & 0x00000010) != 0)){
          match = true;
        }
        if(((keyusageFlag & 0x00000020) != 0) && ((r.keyUsage & 0x00000020) != 0)){
          match = true;
        }
        if(((keyusageFlag & 0x00000040) != 0) && ((r.keyUsage & 0x00000040) != 0)){
          match = true;
        }
        if(((keyusageFlag & 0x00000080) != 0) && ((r.keyUsage & 0x00000080) != 0)){
          match = true;
        }
        if(((keyusageFlag & 0x00008000) != 0) && ((r.keyUsage & 0x00008000) != 0)){
          match = true;
        }
        // Removal goes through the iterator, which keeps the sorted order from queryCertsByFilters
        // and avoids a ConcurrentModificationException.
        if (!match) it.remove();
        log.debug("execute keyusage filter, info: {}, result: {}", r.keyUsage, match);
      }
      int countAfterFilter = certList.size();
      log.debug("keyusage filter complete, countOri: {}, countAfterFilter: {}", countOri, countAfterFilter);
    }
    return certList;
  }

  /**
   * verifyKeyPwd must run first. On success it puts the old key password into cert.keyPwd,
   * which applyNewKeyPwd needs and throws without. Returns false on a wrong old pin, a failed pin
   * change or a failed update.
   */
  public final boolean changeKeyPwd(long certId, String oldPin, String newPin) throws CertException {
    log.debug("changeKeyPwd: certId= {}", certId);
    DeviceBoundCert cert = certRepo.findDeviceBoundCert(certId, true);
    if (!verifyKeyPwd(cert, oldPin)) {
      log.debug("changeKeyPwd: invalid pwd");
      return false;
    }
    // The current usage is read before the change and passed back, so applyNewKeyPwd keeps the
    // same usage type.
    KeyUsageType usage = KeyUsageType.fromCode(cert.keyUsageCode);
    if (!applyNewKeyPwd(cert, newPin, usage)) {
      log.debug("changeKeyPwd: failed change pwd");
      return false;
    }
    // Cleared before saving, so the object passed to updateCert carries no certBytes.
    cert.certBytes = null;
    boolean result;
    try {
      result = certRepo.updateCert(cert);
    } catch (CertException e) {
      log.error("changeKeyPwd updateCert error: ", e);
      return false;
    }

    log.debug("changeKeyPwd result: {}", result);
    if (result) {
      // The event is posted only when updateCert reports success; a false result or a caught error
      // posts nothing.
      EventBusHolder.postEvent(new Result.TimedResult(certId));
    }
    return result;
  }

  /**
   * A repository error counts as absence: it is logged at info level, and the method returns
   * false, the same as for a null key.
   */
  public final boolean existsTempKey(long certId, String comNo, String uid, String keyHash) {
    TempKey key;
    try {
      key = certRepo.findTempKey(certId, comNo, uid, keyHash, false);
    } catch (CertException e) {
      log.info("", e);
      return false;
    }
    return key != null;
  }

  /**
   * Loads the temp key with the flag true and checks the pin with validTempKeyPwd, which writes
   * the derived password into that loaded key. Repository errors propagate.
   */
  public final boolean checkTempKeyPwd(long certId, String comNo, String uid, String keyHash, String pin) throws CertException {
    log.debug("checkTempKeyPwd: sn={}, ubn={}, userId={}, keyHash={}", certId, comNo, uid, keyHash);
    TempKey key = certRepo.findTempKey(certId, comNo, uid, keyHash, true);
    boolean result = validTempKeyPwd(key, pin);
    log.debug("checkKeyPwd result: {}", result);
    return result;
  }

  /**
   * Returns the raw deviceBindCount; isDeviceBound treats any positive count as bound.
   */
  public final int getDeviceBound(long certId) throws CertException {
    log.debug("getDeviceBound: certId= {}", certId);
    DeviceBoundCert cert = certRepo.findDeviceBoundCert(certId, false);
    return cert.deviceBindCount;
  }

  public final boolean isDeviceBound(long certId) throws CertException {
    log.debug("isDeviceBound: certId= {}", certId);
    return getDeviceBound(certId) > 0;
  }

  /**
   * Reports the temp key's active flag, which validTempKeyPwd also reads to decide whether a pin
   * is needed.
   */
  public final boolean hasTempKeyPwd(long certId, String comNo, String uid, String keyHash) throws CertException {
    log.debug("checkTempKeyHasPwd: sn={}, ubn={}, userId={}, keyHash={}", certId, comNo, uid, keyHash);
    TempKey k = certRepo.findTempKey(certId, comNo, uid, keyHash, false);
    log.trace("hasKeyPwd: {}", k.active);
    return k.active;
  }

  /**
   * Locked or erased certificates are refused without checking the pin or changing their state.
   * Otherwise the pin check result goes to updateCertState, which may change cert.state. An event
   * is posted only when that update succeeds and the state code actually changed.
   */
  public final boolean verifyKeyPwd(DeviceBoundCert cert, String pin) {
    if (cert.state == CertState.LOCKED.code || cert.state == CertState.ERASED.code) {
      return false;
    }
    boolean result = checkKeyPwd(cert, pin);
    // Read after checkKeyPwd but before updateCertState, so a state change made by the repository
    // can be detected.
    int oldState = cert.state;
    if (certRepo.updateCertState(cert, result)) {
      if (oldState != cert.state) {
        EventBusHolder.postEvent(new Result.EmptyResult());
      }
    }
    return result;
  }

  /**
   * Deletes temp keys and temporary account certificates for comNo and uid. Errors there are only
   * logged. The result depends solely on whether findCertIds returns a non-null array, and those
   * ids are posted in a LabeledResult.
   */
  public final boolean deleteTempKeys(String comNo, String uid) {
    boolean result = true;

    try {
      CertRepository repo = certRepo;
      CertRepository.log.debug("delete temp keys by comNo: {}, uid: {}", comNo, uid);
      String[] args = {comNo, CertRepository.hashValue(uid)};
      // comNo is matched against the ubn column, and the hashed uid against csrcn.
      int deleted = repo.db.delete("temp_keys", "ubn=? and csrcn=?", args);
      CertRepository.log.trace("delete key result: {}", deleted);
      certRepo.deleteTempAccCerts(comNo, uid);
    } catch (CertException e) {
      log.warn("", e);
    }

    long[] certIds = certRepo.findCertIds(comNo, uid);
    if (certIds == null) {
      result = false;
    }
    if (result) {
      EventBusHolder.postEvent(new Result.LabeledResult(comNo, uid, certIds));
    }
    return result;
  }

  /**
   * Maps the stored numeric state back to its enum; repository errors propagate.
   */
  public final CertState getCertState(long certId) throws CertException {
    log.debug("getCertState: certId= {}", certId);
    DeviceBoundCert cert = certRepo.findDeviceBoundCert(certId, false);
    log.trace("cert state: {}", cert.state);
    return CertState.fromCode(cert.state);
  }

  /**
   * keyPwd and keySet are cleared so the returned object carries neither the key password
   * nor the key handle.
   */
  public final DeviceBoundCert getCertWithoutPin(long certId) throws CertException {
    log.debug("getCert without pin: certId= {}", certId);
    DeviceBoundCert cert = certRepo.findDeviceBoundCert(certId, false);
    cert.keyPwd = null;
    cert.keySet = null;
    return cert;
  }

  /**
   * Builds a base condition that always excludes DELETED, NOCERT, LOCKED and ERASED. With validTo
   * set, it also requires nta at or after validTo. Without validTo, flag 4 excludes EXPIRED and
   * requires nta at or after the current time. Repository errors yield an empty list; otherwise
   * the result is sorted by keyHash descending, with ties broken by notAfter or notBefore.
   */
  private List<CertRecord> queryCertsByFilters(List<CertFilter> filterList, Date validTo, long flags) {
    boolean filterByNta;
    boolean orderAsc;
    List<CertRecord> certList;
    try {
      // Flag bits: 4 checks validity and 8 allows partial matching. 0x40 or 0x80 sorts ties by
      // notAfter, and 0x20 or 0x80 sorts ties ascending. Example: flags 0xC0 give notAfter
      // ascending, and 0x40 alone gives notAfter descending.
      boolean checkValidity = (flags & 4L) == 4L;
      boolean partialMatch = (flags & 8L) == 8L;
      filterByNta = (flags & 0xc0L) > 0;
      orderAsc = (flags & 0xa0L) > 0;
      CertRepository repo = certRepo;
      boolean fullyMatch = !partialMatch;
      CertRepository.log.debug("getCertInfo by filter, count: {}, fullyMatch: {}, validTo: {}, checkValidity: {}",
          filterList != null ? filterList.size() : 0, fullyMatch, validTo, checkValidity);
      List<CertState> excludedStates = new ArrayList<>(Arrays.asList(CertState.DELETED,
          CertState.NOCERT, CertState.LOCKED, CertState.ERASED));
      StringBuilder builder;
      // validTo takes priority over flag 4. EXPIRED records are then not excluded, and the time
      // compared is validTo's milliseconds, not the current time.
      if (validTo != null) {
        builder = new StringBuilder("state not in ");
        builder.append(CertRepository.toInClause(excludedStates));
        builder.append(" and nta>=");
        builder.append(validTo.getTime());
      } else if (checkValidity) {
        excludedStates.add(CertState.EXPIRED);
        builder = new StringBuilder("state not in ");
        builder.append(CertRepository.toInClause(excludedStates));
        builder.append(" and nta>=");
        builder.append(System.currentTimeMillis());
      } else {
        builder = new StringBuilder("state not in ");
        builder.append(CertRepository.toInClause(excludedStates));
      }
      String baseWhere = builder.toString();
      certList = new ArrayList<>();
      if (filterList != null && filterList.size() != 0) {
        // fully matching filters are queried one by one, otherwise all filters are OR-ed into one query
        Set<CertRecord> matched = new HashSet<>();
        List<String> filterWheres = new ArrayList<>();
        List<String> filterArgs = new ArrayList<>();
        for (CertFilter filter : filterList) {
          // If every filter is invalid, full matching returns an empty list and partial matching
          // runs no query. A null or empty filter list, in contrast, selects all certificates.
          if (!filter.valid) {
            CertRepository.log.debug("filter is not valid: {}", filter.source);
            continue;
          }
          List<String> conditions = new ArrayList<>();
          List<String> args = new ArrayList<>();
          // In full-match mode each filter is queried alone, so it carries the base condition
          // itself. In partial mode the base condition is added once, around the OR-ed filters.
          if (fullyMatch) {
            conditions.add(baseWhere);
          }
          if (filter.serialNumber != null) {
            conditions.add("sn=?");
            args.add(filter.serialNumber);
          }
          if (filter.certClass != null) {
            conditions.add("certclass=?");
            args.add(filter.certClass);
          }
          // Each issuer must appear in issdn either followed by a comma or at its end. Example:
          // issuer "CN=X" yields the patterns "%CN=X,%" and "%CN=X".
          for (String issuer : filter.issuers) {
            conditions.add("(issdn like ? or issdn like ?)");
            args.add("%" + issuer + ",%");
            args.add("%".concat(String.valueOf(issuer)));
          }
          for (String subject : filter.subjects) {
            String arg;
            // In partial mode, a subject starting with CN= is matched as a substring of cn with a
            // single argument. Example: "CN=Lee" becomes "%Lee%", and a bare "CN=" gives an
            // empty-string pattern.
            if (!fullyMatch && subject.startsWith("CN=")) {
              conditions.add("(cn like ?)");
              String cn = subject.substring(3);
              arg = cn.length() > 0 ? "%" + cn + "%" : "";
            } else {
              // Uses the same two patterns as issuers. The first argument is added here and the
              // second after the branch, so the arguments stay in placeholder order.
              conditions.add("(subdn like ? or subdn like ?)");
              args.add("%" + subject + ",%");
              arg = "%".concat(String.valueOf(subject));
            }
            args.add(arg);
          }
          String where = TwidUtils.join(conditions, " and ");
          if (fullyMatch) {
            CertRepository.log.trace("filter's full where: {}", where);
            CertRepository.log.trace("  args: {}", args);
            String[] selectionArgs = null;
            // An empty argument list is passed as null rather than as an empty array.
            if (args.size() > 0) {
              selectionArgs = args.toArray(new String[args.size()]);
            }
            Cursor cursor = repo.db.query("certs_with_app", null, where, selectionArgs, null, null, null);
            CertRepository.log.trace("cursor count: {}", cursor.getCount());
            while (cursor.moveToNext()) {
              CertRecord record = repo.readCertRecord(cursor);
              CertRepository.log.trace("filter IDN length: {}, filter SDN length: {}, cert IDN length: {}, cert SDN length: {}",
                  filter.issuerLength, filter.subjectLength, record.issuer.length(), record.subject.length());
              // Full matching also requires the record's issuer and subject to have exactly the
              // filter's recorded lengths, which rules out DNs that only contain the filter's DN.
              // A filter without issuers or without subjects skips that length test.
              if (filter.issuers.size() != 0 && filter.issuerLength != record.issuer.length()
                  || filter.subjects.size() != 0 && filter.subjectLength != record.subject.length()) {
                continue;
              }
              // Kept in a HashSet, so records that CertRecord.equals treats as equal are added
              // once even when several filters match them.
              matched.add(record);
            }
            cursor.close();
            // Full-match filters never reach filterWheres.
            continue;
          }
          if (where.length() > 0) {
            filterWheres.add("(" + where + ")");
            filterArgs.addAll(args);
          }
        }
        // The set has no order; the sort at the end imposes one.
        if (fullyMatch) {
          certList.addAll(matched);
        } else if (filterWheres.size() > 0) {
          // Example: two filters give "base and ((f1) or (f2))", with filterArgs concatenated in
          // the same order as the placeholders.
          String where = baseWhere + " and (" + TwidUtils.join(filterWheres, " or ") + ")";
          CertRepository.log.trace("all filters' full where: {}", where);
          CertRepository.log.trace("  args: {}", filterArgs);
          String[] selectionArgs = filterArgs.size() > 0 ? filterArgs.toArray(new String[filterArgs.size()]) : null;
          Cursor cursor = repo.db.query("certs_with_app", null, where, selectionArgs, null, null, null);
          CertRepository.log.trace("cursor count: {}", cursor.getCount());
          while (cursor.moveToNext()) {
            certList.add(repo.readCertRecord(cursor));
          }
          cursor.close();
        }
      } else {
        CertRepository.log.trace("no filters, select all certs");
        Cursor cursor = repo.db.query("certs_with_app", null, baseWhere, null, null, null, null);
        while (cursor.moveToNext()) {
          certList.add(repo.readCertRecord(cursor));
        }
        cursor.close();
      }
      if (CertRepository.log.isDebugEnabled()) {
        for (CertRecord record : certList) {
          CertRepository.log.debug("cert info: {}", record);
        }
      }
    } catch (CertException e) {
      log.error("selectCertsByFilters error", e);
      // Returns an immutable empty list and skips the sort.
      return Collections.emptyList();
    }
    log.debug("selectCertsByFilters, count: {}, orderByNta: {}, orderAsc: {}", certList.size(), filterByNta, orderAsc);
    // Sorting is done in memory. Records with equal keyHash are ordered by the chosen date, in
    // reverse unless orderAsc is set.
    Collections.sort(certList, new Comparator<CertRecord>() {
      @Override
      public int compare(CertRecord lhs, CertRecord rhs) {
        //large comes first, desc
        int res = -lhs.keyHash.compareTo(rhs.keyHash);
        if (res == 0) {
          if (filterByNta)
            res = lhs.notAfter.compareTo(rhs.notAfter);
          else
            res = lhs.notBefore.compareTo(rhs.notBefore);
          if (!orderAsc)
            res = -res;
        }
        return res;
      }
    });
    return certList;
  }

  /**
   * Runs the same lookup as listMyWebCerts but also excludes REVOKED, LOCKED and ERASED, and
   * orders by nta descending. Only the first id is loaded, giving the match with the largest nta,
   * or null when none matches.
   */
  public final DeviceBoundCert getMyWebCert(String comNo, String uid) {
    CertRepository repo = certRepo;
    CertState[] excludedStates = {CertState.DELETED, CertState.NOCERT,
        CertState.REVOKED, CertState.LOCKED, CertState.ERASED};
    CertRepository.log.debug("getMyWebCertId: {}, {}", comNo, uid);
    String where = "type=" + CertType.OTHER.code + " and (cn like ? or userid=?) and comno=?";
    String selection = where + " and state not in " + CertRepository.toInClause(Arrays.asList(excludedStates));
    String[] args = {uid + "%", CertRepository.hashValue(uid), comNo};
    Cursor cursor = repo.db.query("certs_with_app", new String[]{"_id"}, selection, args, null, null, "nta desc");
    List<Long> idList = new ArrayList<>();
    while (cursor.moveToNext()) {
      idList.add(cursor.getLong(0));
    }
    cursor.close();
    if (!idList.isEmpty()) {
      Long certId = idList.get(0);
      try {
        return certRepo.findDeviceBoundCert(certId.longValue(), false);
      } catch (CertException e) {
        log.error("", e);
        throw new AssertionError(e);
      }
    }
    return null;
  }

  /**
   * A key without a password is accepted whatever pin is given, and its derived default password
   * is put in key.keyPwd. With a password set, a null pin fails. On success key.keyPwd holds the
   * derived key password.
   */
  public final boolean validTempKeyPwd(TempKey key, String pin) {
    log.debug("validKeyPwd: {}", key);
    boolean result = false;
    String keyPwd = null;
    if (!key.active) {
      log.trace("password is not set");
      // hasLevel chooses between the level-based default from getDeviceFeatureString and the plain
      // getKeyString.
      key.keyPwd = key.hasLevel() ? pinFormatter.getDeviceFeatureString(key.level) : pinFormatter.getKeyString();
      return true;
    } else if (pin != null) {
      if (key.hasLevel()) {
        keyPwd = pinFormatter.getDeviceFeature(key.level, pin);
      } else {
        keyPwd = pinFormatter.encryptValue(pin);
      }
      try {
        // A checkPin error counts as a wrong pin, and key.keyPwd is then left unchanged.
        result = CertParser.checkPin(key.keySet, keyPwd);
      } catch (CertParseException e) {
        log.error("checkKeyPwd checkPin error: ", e);
        result = false;
      }
    }
    if (result)
      key.keyPwd = keyPwd;
    return result;
  }

  /**
   * A certificate without a pending password always passes and gets its default key password in
   * keyPwd. Otherwise a null pin fails. On success keyPwd holds the derived password,
   * cached only for CACHE usage.
   */
  public final boolean checkKeyPwd(DeviceBoundCert cert, String pin) {
    log.debug("validKeyPwd: {}", cert);
    boolean result = false;
    if (!cert.pending) {
      log.trace("password is not set");
      // deviceBindCount is the level passed to the device feature derivation, so the derived
      // password depends on the current count.
      if (cert.isDeviceBound()) {
        cert.keyPwd = pinFormatter.getDeviceFeatureString(cert.deviceBindCount);
      } else {
        cert.keyPwd = pinFormatter.getKeyString();
      }
      result = true;
    } else if (pin != null) {
      String keyPwd;
      if (cert.isDeviceBound()) {
        keyPwd = pinFormatter.getDeviceFeature(cert.deviceBindCount, pin);
      } else {
        keyPwd = pinFormatter.encryptValue(pin);
      }
      try {
        result = CertParser.checkPin(cert.keySet, keyPwd);
      } catch (CertParseException e) {
        log.error("checkKeyPwd checkPin error: ", e);
        result = false;
      }
      if (result) {
        // Only certificates with a positive id and CACHE usage are cached, which lets validKeyPwd
        // accept them later without a pin.
        if (cert.certId > 0 && KeyUsageType.fromCode(cert.keyUsageCode) == KeyUsageType.CACHE) {
          pinCache.put(cert.certId, keyPwd);
        }
        cert.keyPwd = keyPwd;
      }
    }
    return result;
  }

  /**
   * Unlike checkKeyPwd, a stored password (REMEMBER in keyPwd, CACHE in pinCache) is accepted
   * without calling checkPin. The pin is checked only when no stored password is found.
   */
  public final boolean validKeyPwd(DeviceBoundCert cert, String pin) {
    log.debug("validKeyPwd: {}", cert);
    boolean result = false;
    String keyPwd;
    // The default password is set here without calling checkPin, so a certificate with pending
    // false passes whatever pin is given.
    if (!cert.pending) {
      if (cert.isDeviceBound()) {
        keyPwd = pinFormatter.getDeviceFeatureString(cert.deviceBindCount);
      } else {
        keyPwd = pinFormatter.getKeyString();
      }
    } else if (KeyUsageType.fromCode(cert.keyUsageCode) == KeyUsageType.REMEMBER) {
      keyPwd = cert.keyPwd;
    } else if (KeyUsageType.fromCode(cert.keyUsageCode) == KeyUsageType.CACHE) {
      // This is null when nothing is cached, after applyNewKeyPwd stored null, or after
      // onEventMainThread cleared the map; the code then falls through to the pin check.
      keyPwd = pinCache.get(cert.certId);
    } else {
      keyPwd = null;
    }
    if (keyPwd == null) {
      log.trace("require input password");
      if (pin != null) {
        if (cert.isDeviceBound()) {
          keyPwd = pinFormatter.getDeviceFeature(cert.deviceBindCount, pin);
        } else {
          keyPwd = pinFormatter.encryptValue(pin);
        }
        try {
          result = CertParser.checkPin(cert.keySet, keyPwd);
        } catch (CertParseException e) {
          log.error("checkKeyPwd checkPin error: ", e);
          result = false;
        }
        if (result) {
          if (cert.certId > 0 && KeyUsageType.fromCode(cert.keyUsageCode) == KeyUsageType.CACHE) {
            pinCache.put(cert.certId, keyPwd);
          }
        }
      }
    } else {
      result = true;
    }
    if (result)
      cert.keyPwd = keyPwd;
    return result;
  }

  /**
   * Throws IllegalArgumentException unless cert.keyPwd holds the current key password. A null
   * pin removes the password and sets pending to false.
   */
  private boolean applyNewKeyPwd(DeviceBoundCert cert, String pin, KeyUsageType usage) {
    // need old kpp to change pin
    if (cert.keyPwd == null) {
      throw new IllegalArgumentException("changeKeyPwd: missing cert kpp");
    }
    boolean isDeviceBound = cert.isDeviceBound();
    String keyPwd;
    if (pin != null) {
      if (isDeviceBound) {
        // Device-bound keys always get their new password at level 2, and deviceBindCount is set
        // to 2 below, so later checks derive at that same level.
        keyPwd = pinFormatter.getDeviceFeature(2, pin);
      } else {
        keyPwd = pinFormatter.encryptValue(pin);
      }
    } else {
      if (isDeviceBound) {
        keyPwd = pinFormatter.getDeviceFeatureString(2);
      } else {
        keyPwd = pinFormatter.getKeyString();
      }
    }
    try {
      // The old password in cert.keyPwd unlocks the key. If this call fails, nothing on cert has
      // been changed yet.
      String newKeySet = CertParser.changePin(cert.keySet, cert.keyPwd, keyPwd);
      // changePin returns a new key handle that replaces keySet.
      cert.keySet = newKeySet;
    } catch (CertParseException e) {
      log.error("changeKeyPwd changePin error: ", e);
      return false;
    }
    if (cert.certId > 0) {
      // Drops any cached password for the old key; the entry stays in the map with a null value
      // until CACHE usage stores a new one.
      pinCache.put(cert.certId, null);
    }
    if (pin != null) {
      // A new pin marks the certificate as pending, so checkKeyPwd and validKeyPwd will require a
      // pin.
      cert.pending = true;
      cert.setKeyUsageCode(usage);
      cert.keyPwd = keyPwd;
      if (cert.isDeviceBound()) {
        cert.deviceBindCount = 2;
      }
      //keep input pin
      if (KeyUsageType.fromCode(cert.keyUsageCode) == KeyUsageType.REMEMBER) {
        // REMEMBER keeps the raw pin; every other usage clears it.
        cert.pin = pin;
      } else {
        // Storing the freshly derived password lets validKeyPwd accept a CACHE certificate without
        // asking again.
        if (KeyUsageType.fromCode(cert.keyUsageCode) == KeyUsageType.CACHE) {
          if (cert.certId > 0) {
            pinCache.put(cert.certId, keyPwd);
          }
        }
        //clear remembered pin
        cert.pin = null;
      }
    } else {
      // With a null pin, a default password is stored and pending becomes false, so checkKeyPwd
      // accepts any pin.
      cert.pending = false;
      cert.pin = null;
      cert.setKeyUsageCode(usage);
      cert.keyPwd = keyPwd;
      if (cert.isDeviceBound()) {
        cert.deviceBindCount = 2;
      }
    }
    return true;
  }

  /**
   * Any Outcome.Failure event empties the cache, so CACHE certificates need their pin entered
   * again.
   */
  public void onEventMainThread(Outcome.Failure e) {
    log.debug("onAppClosed: clear cached pwd");
    pinCache.clear();
  }
}
