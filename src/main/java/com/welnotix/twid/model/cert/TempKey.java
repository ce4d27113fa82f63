/*
 * Carries a temporary key entry's identifiers, key handle, password and flags as public fields;
 * the int getters expose booleans as 1 or 0.
 */
package com.welnotix.twid.model.cert;

import java.util.Locale;

public final class TempKey {
  public String keyAlias;
  public String ubn;
  public String userId;
  public String keySet;
  public boolean eraseKey;
  public boolean active;
  public String keyHash;
  public long webSn;
  public String certName;
  public String pin;
  public String keyPwd;
  public int keyUsageCode;
  public int level;
  public int errLimit = -1;

  /**
   * Returns 1 for true and 0 for false; getEraseKey follows the same rule.
   */
  public int getActive() {
    return active ? 1 : 0;
  }

  public int getEraseKey() {
    return eraseKey ? 1 : 0;
  }

  public boolean hasLevel() {
    // A level of zero or below counts as unset.
    return level > 0;
  }

  @Override
  public String toString() {
    // Logs webSn under the label sn.
    return String.format(Locale.TAIWAN, "TempKey[sn=%s, ubn=%s, userId=%s, keyHash=%s]", webSn, ubn, userId, keyHash);
  }
}
