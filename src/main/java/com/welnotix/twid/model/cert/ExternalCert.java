package com.welnotix.twid.model.cert;

import com.welnotix.twid.model.type.CertType;

/**
 * A TWID certificate, not tied to one web.
 */
public final class ExternalCert extends CertRecord {

  @Override
  public CertType getCertType() {
    return CertType.TWID;
  }
}
