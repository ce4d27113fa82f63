/*
 * Maps account states to stored integer codes and back.
 */
package com.welnotix.twid.model.type;

public enum AccountStatus implements CodedEnum {

  DISABLED(0), ENABLED(1), SUSPENDED(2);

  public int code;

  AccountStatus(int code) {
    this.code = code;
  }

  public static AccountStatus fromCode(int code) {
    // Scans every constant for a matching code and returns null when none matches, e.g. for 3.
    final AccountStatus[] values = AccountStatus.values();
    for (AccountStatus accountStatus : values) {
      if (accountStatus.getCode() == code) {
        return accountStatus;
      }
    }
    return null;
  }

  @Override
  public int getCode() {
    return code;
  }
}
