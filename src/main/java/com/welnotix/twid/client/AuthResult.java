/*
 * Five plain outcome values with no fields or behavior attached.
 */
package com.welnotix.twid.client;

public enum AuthResult {
    OK, CANCEL, FALLBACK_PWD, KEY_LOCKED, ERROR
}
