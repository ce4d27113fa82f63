/*
 * Returns the shared data from DataHolder and then clears it, so each stored value is handed out
 * once.
 */
package com.welnotix.twid.client;

import com.welnotix.twid.DataHolder;

/** task to getSharedData */
public final class TwidBrowserClient$38 extends TwidCrypto.StringResultTask {
    public final TwidBrowserClient client;

    public TwidBrowserClient$38(TwidBrowserClient client, TwidCrypto crypto, TwidCrypto.ResultHandler handler) {
        crypto.super(handler);
        this.client = client;
    }

    @Override
    public final void doWork() {
        String data = DataHolder.getInstance().getSharedData();
        succeed(JsonBuilder.dataBuilder()
                .setData(data)
        );

        // Cleared after succeed; the local variable already holds the value that was sent.
        DataHolder.getInstance().setSharedData(null);
    }
}
