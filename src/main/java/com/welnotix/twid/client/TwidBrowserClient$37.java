/*
 * Puts the given string into the DataHolder singleton as shared data, replacing any earlier value,
 * and completes without a result.
 */
package com.welnotix.twid.client;

import com.welnotix.twid.DataHolder;

/** task to setSharedData */
public final class TwidBrowserClient$37 extends TwidCrypto.StringResultTask {
    public final TwidBrowserClient client;
    public final String data;

    public TwidBrowserClient$37(TwidBrowserClient client, TwidCrypto crypto, TwidCrypto.ResultHandler handler, String data) {
        crypto.super(handler);
        this.client = client;
        this.data = data;
    }

    @Override
    public final void doWork() {
        DataHolder.getInstance().setSharedData(data);
        completeEmpty();
    }
}
