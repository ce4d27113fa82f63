package com.miterio.core.util;

/**
 * Thrown when data for a cryptographic operation is malformed.
 */
public class CryptoException extends Exception {
    public CryptoException(String message) {
        super(message);
    }
}
