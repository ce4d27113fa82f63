package com.welnotix.taskqueue;

/**
 * Asks for a value and answers through the callback; run by TaskQueue.callSync.
 */
public interface Requester<P, R> {
    void request(P param, ValueCallback2<R> callback);
}
