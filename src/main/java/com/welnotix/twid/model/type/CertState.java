/*
 * Certificate lifecycle states, each with an integer code.
 */
package com.welnotix.twid.model.type;

public enum CertState implements CodedEnum {

  // IMPORTANT: Please keep all value declaration on its order !!!
  NOCERT(0), PWDOK(1), APPLIED(2), ACTIVE(3), EXPIRING(4), RENEWED(5), REVOKED(6), EXPIRED(7), DELETED(8),
  LOCKED(9), ERASED(10), IRREVERSIBLE(11);

  public static CertState[] STATES = CertState.values();
  public int code;

  CertState(int code) {
    this.code = code;
  }

  public static CertState fromCode(int code) {
    // STATES is indexed directly by code, so each constant's code must equal its position; e.g. 6
    // gives REVOKED, while -1 or 12 give null.
    if (code >= 0 && code < STATES.length) {
      return STATES[code];
    }
    return null;
  }

  @Override
  public int getCode() {
    return code;
  }
}
