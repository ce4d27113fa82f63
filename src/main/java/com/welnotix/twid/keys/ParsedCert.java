package com.welnotix.twid.keys;

import java.util.Date;

/**
 * The fields CertParser.parse reads from an X.509 certificate.
 */
public final class ParsedCert {
  public String serialNumber;
  public String commonName;
  public String issuer;
  public String subject;
  public Date notBefore;
  public Date notAfter;
  public String deviceId;
}
