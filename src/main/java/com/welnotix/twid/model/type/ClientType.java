/*
 * Kinds of client, each tied to an integer code.
 */
package com.welnotix.twid.model.type;

public enum ClientType implements CodedEnum {
  MY_APP(0), MY_WEB(1);

  public int code;

  ClientType(int code) {
    this.code = code;
  }

  public static ClientType fromCode(int code) {
    // Linear search over the constants; an unknown code such as 2 returns null.
    final ClientType[] values = ClientType.values();
    for (ClientType clientType : values) {
      if (clientType.getCode() == code) {
        return clientType;
      }
    }
    return null;
  }

  @Override
  public int getCode() {
    return code;
  }
}
