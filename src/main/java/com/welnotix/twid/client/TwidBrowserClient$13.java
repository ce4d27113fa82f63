/*
 * Starts the server-auth challenge. It draws a fresh nonce into client.authNonce and hashes it
 * with the session auth IV, or the device default when that is null. It returns
 * "hexSHA256-decimalNonce" as content, and client.verifyResult stays 3001 until the response step
 * rewrites it.
 */
package com.welnotix.twid.client;

import com.welnotix.crypto.CertParseException;
import com.welnotix.crypto.CryptoUtil;
import com.welnotix.device.ByteCodec;

import java.security.SecureRandom;

/** task to getServerAuth */
public final class TwidBrowserClient$13 extends TwidCrypto.StringResultTask {
    public final TwidBrowserClient client;

    public TwidBrowserClient$13(TwidBrowserClient client, TwidCrypto crypto, TwidCrypto.ResultHandler handler) {
        crypto.super(handler);
        this.client = client;
    }

    @Override
    public final void doWork() throws CertParseException {
        TwidBrowserClient.logger().info("GetServerAuth");
        SecureRandom rand = new SecureRandom();
        // Repeats until the nonce exceeds 0x10000000, so it lies in (0x10000000,
        // Integer.MAX_VALUE] and %08X always gives eight hex digits.
        do {
            client.authNonce = rand.nextInt();
        } while (client.authNonce <= 0x10000000);

        String key = client.session.authIv;
        if (key == null) {
            key = client.deviceInfo.getDefaultAuthIv();
            TwidBrowserClient.logger().debug("put with default authIV");
        }
        // For nonce 0x12345678 the hashed text is "<key>-12345678", and content becomes the hex
        // digest, a dash and 305419896.
        String values = String.format("%s-%08X", key, client.authNonce);

        String hashPart = ByteCodec.bytesToHex(CryptoUtil.sha256(values));
        String content = hashPart + "-" + client.authNonce;

        client.verifyResult = 3001;
        JsonBuilder.PlainBuilder builder = new JsonBuilder.PlainBuilder((byte) 0);
        builder.values.put("content", content);
        succeed(builder);
    }
}
