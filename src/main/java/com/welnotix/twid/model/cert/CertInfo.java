package com.welnotix.twid.model.cert;

/**
 * Names a certificate by its issuer and serial number.
 */
public interface CertInfo {
  String getSerialNumber();

  String getIssuer();
}
