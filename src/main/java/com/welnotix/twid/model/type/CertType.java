package com.welnotix.twid.model.type;

/**
 * TWID certificates and the others (a web's own certificates); imageLevel picks the list icon.
 */
public enum CertType implements CodedEnum {

  TWID(1, 0), OTHER(2, 1);

  public int code;
  public int imageLevel;

  CertType(int code, int imageLevel) {
    this.code = code;
    this.imageLevel = imageLevel;
  }

  @Override
  public int getCode() {
    return code;
  }
}
