package com.welnotix.twid.client;

/**
 * Runs a callback once the client's settings (e.g. the server time) are ready.
 */
public interface ClientSettings {

    interface Callback {
        void run();
    }

    void onCallback(Callback callback);
}
