package com.welnotix.twid.keys;

/**
 * Naming values and buffer transforms of the TWCA library.
 */
public interface NamingProvider {
  String getNamingM2();

  String getNamingM3();

  String getNamingM4();

  byte[] getNamingM6Bytes();

  byte[] processPrimary(byte[] keysetBuffer);

  byte[] processSecondary(byte[] kipBuffer);
}
