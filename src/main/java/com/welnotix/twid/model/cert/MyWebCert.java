package com.welnotix.twid.model.cert;

import com.welnotix.twid.model.type.CertType;

/**
 * A certificate a web (comNo) issued for its own users.
 */
public final class MyWebCert extends CertRecord {
  public String comNo;

  @Override
  public CertType getCertType() {
    return CertType.OTHER;
  }
}
