package com.welnotix.twid.model.cert;

import java.util.Locale;

public final class TempKey {
  public String keyAlias;
  public String ubn;
  public String userId;
  public String keyTag;
  public boolean revoked;
  public boolean active;
  public String keyHash;
  public long serialNumber;
  public String label;
  public String deviceId;
  public String note;
  public int keyFlags;
  public int level;
  public int index = -1;

  /**
   * Returns 1 for true and 0 for false; getRevoked follows the same rule.
   */
  public int getActive() {
    return active ? 1 : 0;
  }

  public int getRevoked() {
    return revoked ? 1 : 0;
  }

  /**
   * Only a positive level counts; zero and negative levels mean none.
   */
  public boolean hasLevel() {
    return level > 0;
  }

  @Override
  public String toString() {
    return String.format(Locale.TAIWAN, "TempKey[sn=%s, ubn=%s, userId=%s, keyHash=%s]", serialNumber, ubn, userId, keyHash);
  }
}
