/*
 * Holds one device-bound certificate row as public fields that callers fill directly: its key
 * material, retry counters and binding state. Through CertInfo it exposes the serial number and
 * issuer. The int setters turn stored flags into booleans, and toString gives a one-line log
 * summary.
 */
package com.welnotix.twid.model.cert;

import java.util.Date;
import java.util.Locale;

import com.welnotix.twid.model.type.KeyUsageType;

public final class DeviceBoundCert implements CertInfo {
  /**
   * Fields that start at -1 keep that value until assigned; hasErrLimit treats any negative
   * errLimit as absent.
   */
  public long certId = -1;
  public long keyUsage;
  public int keyUsageCode = -1;
  public String userId;
  public int state = -1;
  public String serialNumber;
  public String commonName;
  public String issuer;
  public String subject;
  public Date notBefore;
  public Date notAfter;
  public String keyHash;

  public int deviceBindCount = 0;
  public long webSn = -1;
  public int errLimit = -1;
  public boolean pending;
  public boolean verified;
  public boolean eraseKey;

  public String alias;
  public String label;
  public String mobile;
  public String deviceId;
  public String comNo;
  public String tag;
  public String keyPwd;
  public int version = -1;
  public int priority = -1;
  public Date createdAt;
  public int retryCount;
  public int maxRetries = -1;
  public String policy;
  public byte[] certBytes;
  public int certType = -1;
  public byte[] signature;

  public String pin;
  /** the key handle the signer loads (a KeySet), with keyPwd as its password */
  public String keySet;

  @Override
  public String getSerialNumber() { return serialNumber; }

  @Override
  public String getIssuer() { return issuer; }

  public boolean isDeviceBound() {
    // Zero or a negative count means no device is bound.
    return deviceBindCount > 0;
  }

  public boolean hasErrLimit() {
    return errLimit >= 0;
  }

  public void setKeyUsageCode(KeyUsageType usageType) {
    // A null type falls back to KeyUsageType.NO, so keyUsageCode gets that constant's code rather
    // than staying at -1.
    if (usageType == null) {
      usageType = KeyUsageType.NO;
    }
    this.keyUsageCode = usageType.code;
  }

  public void setVerified(int flag) {
    // Any positive flag counts as true, e.g. 1 or 2, while zero and negatives give false;
    // setPending uses the same rule.
    verified = flag > 0;
  }

  public void setPending(int flag) {
    pending = flag > 0;
  }

  @Override
  public String toString() {
    // Dates print as epoch milliseconds, or null when unset.
    return String.format(Locale.TAIWAN, "Cert[id=%d, keyUsage=%s, userid=%s, state=%d, cn=%s, sn=%s, ntb=%s, nta=%s, " +
            "certKeyUsage=%s, deviceBound=%s]",
        certId,
        keyUsage,
        userId,
        state,
        commonName,
        serialNumber,
        notBefore != null ? notBefore.getTime() : null,
        notAfter != null ? notAfter.getTime() : null,
        keyUsage,
        deviceBindCount
    );
  }
}
