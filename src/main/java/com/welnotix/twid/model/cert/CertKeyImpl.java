/*
 * Holds a certificate's issuer DN and serial number as an immutable pair, returned unchanged by
 * the CertKey getters.
 */
package com.welnotix.twid.model.cert;

public final class CertKeyImpl implements CertKey {
  public final String issuerDn;
  public final String serialNumber;

  public CertKeyImpl(String issuerDn, String serialNumber) {
    this.issuerDn = issuerDn;
    this.serialNumber = serialNumber;
  }

  @Override
  public String getIssuerDn() {
    return issuerDn;
  }

  @Override
  public String getSerialNumber() {
    return serialNumber;
  }
}
