package com.miterio.cgpushsdk;

/**
 * Receives the push ID requested by {@link CGPushSdk#getPushID(String, PushIDCallback)}, or null
 * when it could not be obtained.
 */
public interface PushIDCallback {
    void callback(String pushID);
}
