package com.welnotix.twid.model.cert;

import com.welnotix.twid.model.type.CertType;

import java.util.Date;

/**
 * A stored certificate as lists and dialogs show it.
 */
public interface CertDetails extends CertInfo {
  long getCertId();

  String getCom();

  CertType getCertType();

  String getSubject();

  String getCommonName();

  Date getNotBefore();

  Date getNotAfter();

  String getCertClass();

  String getKeyHash();

  boolean isActive();

  String getPem();
}
