package com.welnotix.twid.keys;

public interface KeyProvider {

  /**
   * @param version 1 or 2.
   * @param data    data
   * @return Encoded deviceFeature string.
   */
  String getDeviceFeature(int version, String data);

  String encryptValue(String value);

  /**
   * Try to generate (or load if available) the device key to prepare for first use.
   *
   * @param version 1 or 2.
   * @return true if a new device feature had to be generated.
   */
  boolean initDeviceKey(int version);

  byte[] getKeyBytes();

  String getKeyString();

  byte[] getDeviceFeatureBytes(int version);

  String getDeviceFeatureString(int version);
}
