/*
 * Receives one value of type R; Requester answers through it.
 */
package com.welnotix.taskqueue;

public interface ValueCallback2<R> {
    void onValue(R value);
}
