/*
 * Guards a batch PKCS#1 signing request. It requires a non-empty message, a selected signer and a
 * current host at or below the signer domain. The message is then split at "#" and each part
 * base64-decoded to a UTF-8 string. The list goes with flags to crypto.signPkcs1Batch, whose
 * result reaches callback.
 */
package com.welnotix.twid.client;

import android.net.Uri;
import android.text.TextUtils;

import com.welnotix.device.ByteCodec;

import java.util.ArrayList;
import java.util.List;

/** task to signPkcs1Batch */
public final class TwidBrowserClient$8 extends TwidCrypto.StringResultTask {
    public final TwidBrowserClient client;
    public final String message;
    public final long flags;
    public final TwidCrypto.ResultHandler callback;

    public TwidBrowserClient$8(TwidBrowserClient client, TwidCrypto crypto, TwidCrypto.ResultHandler handler, String message, long flags, TwidCrypto.ResultHandler callback) {
        crypto.super(handler);
        this.client = client;
        this.message = message;
        this.flags = flags;
        this.callback = callback;
    }

    @Override
    public final void doWork() throws InterruptedException {
        // Checked first, so an empty message reports INVALID_PARAM even when no signer is
        // selected.
        if (TextUtils.isEmpty(message)) {
            fail(WebClientError.INVALID_PARAM);
            return;
        }
        if (TextUtils.isEmpty(client.signerDomain)) {
            fail(WebClientError.SIGNER_NOT_SELECTED);
            return;
        }
        Uri uri = client.currentUrl();
        if (uri == null || uri.getHost() == null) {
            fail(WebClientError.ERROR);
            return;
        }
        String currentDomain = uri.getHost();
        TwidBrowserClient.logger().info("signing domain: {}, signer domain: {}", currentDomain, client.signerDomain);
        if (!currentDomain.equals(client.signerDomain) && !currentDomain.endsWith("." + client.signerDomain)) {
            fail(WebClientError.UNAUTHORIZED_DOMAIN);
            return;
        }

        // "YQ==#Yg==" gives two messages, "a" and "b"; "YQ==#" gives one, since split drops
        // trailing empty parts.
        String[] parts = message.split("#");
        List<String> messages = new ArrayList<>(parts.length);
        try {
            for (String part : parts) {
                messages.add(ByteCodec.bytesToUtf8(ByteCodec.base64Decode(part)));
            }
        } catch (Exception e) {
            TwidBrowserClient.logger().info("parse message list error", e);
            fail(WebClientError.INVALID_PARAM);
            return;
        }

        client.crypto.signPkcs1Batch(messages, flags, new TwidCrypto.ResultCallbackImpl(callback));
    }
}
