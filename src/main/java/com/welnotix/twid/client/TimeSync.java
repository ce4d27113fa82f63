package com.welnotix.twid.client;

/**
 * Runs a callback once the server time has been synchronized.
 */
public interface TimeSync {

    interface Callback {
        void run();
    }

    void syncTime(Callback callback);
}
