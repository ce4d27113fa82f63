package com.welnotix.twid.model.cert;

/**
 * Holds a serial number in first and an issuer in second; both fields are public and can be
 * reassigned.
 */
public final class StringPair implements CertInfo {

  public String first;
  public String second;

  public StringPair(String first, String second) {
    this.first = first;
    this.second = second;
  }

  /**
   * Return the first value.
   *
   * @return the first value, i.e. the certificate serial number
   */
  @Override
  public String getSerialNumber() {
    return first;
  }

  /**
   * Return the second value.
   *
   * @return the second value, i.e. the certificate issuer
   */
  @Override
  public String getIssuer() {
    return second;
  }
}
