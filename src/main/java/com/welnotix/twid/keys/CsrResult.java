package com.welnotix.twid.keys;

/**
 * A Base64 PKCS#10 request and the KeySet of its key.
 */
public final class CsrResult {
  public String csr;
  public String keySet;
}
