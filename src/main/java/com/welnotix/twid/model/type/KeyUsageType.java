package com.welnotix.twid.model.type;

/**
 * How a key's password is kept: NO not kept, CACHE kept for the process, REMEMBER stored.
 */
public enum KeyUsageType implements CodedEnum {

  NO(0), CACHE(1), REMEMBER(2);

  public int code;

  KeyUsageType(int code) {
    this.code = code;
  }

  /**
   * Unknown codes return null.
   */
  public static KeyUsageType fromCode(int code) {
    for (KeyUsageType type : KeyUsageType.values()) {
      if (type.code == code) {
        return type;
      }
    }
    return null;
  }

  @Override
  public int getCode() {
    return code;
  }
}
