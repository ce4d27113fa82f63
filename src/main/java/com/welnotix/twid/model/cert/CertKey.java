package com.welnotix.twid.model.cert;

/**
 * Finds a stored certificate by issuer DN and serial number.
 */
public interface CertKey {
  String getIssuerDn();

  String getSerialNumber();
}
