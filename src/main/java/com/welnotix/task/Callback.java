package com.welnotix.task;

/**
 * Told once when a TaskChain ends.
 */
public interface Callback<T> {
    void onResult(boolean success, T data, Throwable error);
}
