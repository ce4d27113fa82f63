/*
 * Receives an operation's code, message and typed result in one call.
 */
package com.welnotix.taskqueue;

public interface ResultListener<T> {
    void onResult(String code, String msg, T result);
}
