/*
 * Stores a pending key and value on the ClientSession singleton, but only when that session is
 * valid; otherwise the task fails with ERROR.
 */
package com.welnotix.twid.client;

/** task to store a pending key and value on a valid client session */
public final class TwidBrowserClient$24 extends TwidCrypto.StringResultTask {
    public final TwidBrowserClient client;
    public final String key;
    public final String value;

    public TwidBrowserClient$24(TwidBrowserClient client, TwidCrypto crypto, TwidCrypto.ResultHandler handler, String key, String value) {
        crypto.super(handler);
        this.client = client;
        this.key = key;
        this.value = value;
    }

    @Override
    public final void doWork() {
        ClientSession session = ClientSession.getInstance();
        if (session.isValid()) {
            // A new pair overwrites any earlier pending pair, since the session holds a single key
            // and value.
            session.pendingKey = key;
            session.pendingValue = value;
            completeEmpty();
        } else {
            fail(WebClientError.ERROR);
        }
    }
}
