package com.welnotix.twid.model.cert;

import java.util.Date;
import java.util.Locale;

public abstract class CertRecord implements CertInfo, CertDetails {
  public long certId;
  public String serialNumber;
  public String issuer;
  public String subject;
  public String commonName;
  public Date notBefore;
  public Date notAfter;
  public int state;
  public long keyUsage;
  public String userId;
  public String userName;
  public String country;
  public String organization;
  public boolean active;
  public boolean expired;
  public boolean locked;
  public String pem;
  public String keyHash;
  public int keyType;
  public String com;
  public String certClass;

  @Override
  public final String getSubject() {
    return subject;
  }

  @Override
  public final String getCom() {
    return com;
  }

  @Override
  public final String getCertClass() {
    return certClass;
  }

  /**
   * @return the certificate ID
   */
  @Override
  public final long getCertId() {
    return certId;
  }

  /**
   * @return serial number of certificate
   */
  @Override
  public final String getSerialNumber() {
    return serialNumber;
  }

  /**
   * @return the issuer name of certificate
   */
  @Override
  public final String getIssuer() {
    return issuer;
  }

  /**
   * @return the common name recorded in the certificate
   */
  @Override
  public final String getCommonName() {
    return commonName;
  }

  /**
   * @return the beginning validity period of the certificate
   */
  @Override
  public final Date getNotBefore() {
    return notBefore;
  }

  /**
   * @return the expiration time of the certificate
   */
  @Override
  public final Date getNotAfter() {
    return notAfter;
  }

  /**
   * @return the associated key's hash
   */
  @Override
  public final String getKeyHash() {
    return keyHash;
  }

  /**
   * @return if the certificate is flagged as active
   */
  @Override
  public final boolean isActive() {
    return active;
  }

  /**
   * @return the certificate in PEM format.
   */
  @Override
  public final String getPem() {
    return pem;
  }

  @Override
  public String toString() {
    // Dates are printed as epoch milliseconds, or null when unset.
    return String.format(Locale.TAIWAN, "Cert[id=%d, keyUsage=%s, userid=%s, state=%d, cn=%s, ntb=%s, nta=%s, issuer=%s, subject=%s]",
        certId,
        keyUsage,
        userId,
        state,
        commonName,
        notBefore != null ? notBefore.getTime() : null,
        notAfter != null ? notAfter.getTime() : null,
        issuer,
        subject
    );
  }

  /**
   * Equality uses only certId and the exact runtime class, so subclasses with the same ID never
   * compare equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    CertRecord that = (CertRecord) o;

    return certId == that.certId;
  }

  /**
   * Folds both halves of the 64-bit ID, as Long.hashCode does; this agrees with equals because
   * both use only certId.
   */
  @Override
  public int hashCode() {
    return (int) (certId ^ (certId >>> 32));
  }

  /**
   * Any positive flag sets the field; zero and negative values clear it. The other int setters
   * follow the same rule.
   */
  public final void setLocked(int flag) {
    locked = flag > 0;
  }

  public final void setExpired(int flag) {
    expired = flag > 0;
  }

  public final void setActive(int flag) {
    active = flag > 0;
  }
}
