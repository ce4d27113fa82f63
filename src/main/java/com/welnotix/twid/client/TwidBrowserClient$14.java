/*
 * Checks the server's answer to the challenge from the get-server-auth task. It recomputes the
 * SHA-256 hex of "<authIv>-<authNonce+1 in hex>". It reports result 0 on a case-insensitive match
 * and 3004 otherwise, and stores the same value in client.verifyResult.
 */
package com.welnotix.twid.client;

import com.welnotix.crypto.CertParseException;
import com.welnotix.crypto.CryptoUtil;
import com.welnotix.device.ByteCodec;

/** task to verifyServerResponse */
public final class TwidBrowserClient$14 extends TwidCrypto.StringResultTask {
    public final TwidBrowserClient client;
    public final String response;

    public TwidBrowserClient$14(TwidBrowserClient client, TwidCrypto crypto, TwidCrypto.ResultHandler handler, String response) {
        crypto.super(handler);
        this.client = client;
        this.response = response;
    }

    @Override
    public final void doWork() throws CertParseException {
        TwidBrowserClient.logger().info("VerifyServerResponse: {}", response);

        // Set first so that any mismatch leaves 3004 as the reported result.
        client.verifyResult = 3004;

        // Plain int addition: a stored nonce of 0x7FFFFFFF wraps to 0x80000000 here.
        int nonce = client.authNonce + 1;
        String key = client.session.authIv;
        if (key == null) {
            key = client.deviceInfo.getDefaultAuthIv();
            TwidBrowserClient.logger().debug("response with default authIV");
        }
        String values = String.format("%s-%08X", key, nonce);
        String hashPart = ByteCodec.bytesToHex(CryptoUtil.sha256(values));

        if (hashPart.equalsIgnoreCase(response)) {
            client.verifyResult = 0;
        }

        JsonBuilder.ValueBuilder builder = new JsonBuilder.ValueBuilder<>((byte) 0);
        // Widened to long before being put into the result map.
        long result = client.verifyResult;
        builder.values.put("result", result);
        succeed(builder);
    }
}
