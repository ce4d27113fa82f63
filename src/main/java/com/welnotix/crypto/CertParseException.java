package com.welnotix.crypto;

public class CertParseException extends Exception {

    public CertParseException(String message) {
        super(message);
    }

    /**
     * A failure the TWCA library reported with its result code.
     */
    public CertParseException(String message, int resultCode) {
        super(message + ": " + resultCode);
    }

    public CertParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
