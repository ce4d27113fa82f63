package com.welnotix.twid.client;

/**
 * Verifies the client's session token.
 */
public interface TokenVerifier {
    boolean verify();
}
