/*
 * Checked exception with only a message, thrown by the repository for missing rows and failed
 * writes or parses.
 */
package com.welnotix.twid.store;

public class CertException extends Exception {

  public CertException(String message) {
    super(message);
  }
}
