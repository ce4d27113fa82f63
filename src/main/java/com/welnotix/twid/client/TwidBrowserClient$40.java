/*
 * Handles a CSR request. It validates the key size, ubn, userId and JSON options, and makes sure a
 * PIN exists when a key usage type is given, prompting for one if needed. It then asks the cert
 * service for a CSR tied to the session serial number and maps the outcome status to a CSR JSON or
 * an error code.
 */
package com.welnotix.twid.client;

import android.text.TextUtils;

import com.welnotix.taskqueue.Result2;
import com.welnotix.twid.cert.CertService;
import com.welnotix.twid.model.type.KeyUsageType;

import org.json.JSONException;

/** task to makeCsr */
public final class TwidBrowserClient$40 extends TwidCrypto.StringResultTask {
    public final TwidBrowserClient client;
    public final int keySize;
    public final String rawUbn;
    public final String rawUserId;
    public final String rawPin;
    public final int keyUsageCode;
    public final String rawOptions;

    public TwidBrowserClient$40(TwidBrowserClient client, TwidCrypto crypto, TwidCrypto.ResultHandler handler, int keySize, String rawUbn, String rawUserId, String rawPin, int keyUsageCode, String rawOptions) {
        crypto.super(handler);
        this.client = client;
        this.keySize = keySize;
        this.rawUbn = rawUbn;
        this.rawUserId = rawUserId;
        this.rawPin = rawPin;
        this.keyUsageCode = keyUsageCode;
        this.rawOptions = rawOptions;
    }

    @Override
    public final void doWork() throws InterruptedException {
        TwidBrowserClient.logger().info("MakeCSR: {}, {}, {}, {}, {}", keySize, rawUbn, rawUserId, keyUsageCode, rawOptions);
        final KeyUsageType keyUsageType = TwidBrowserClient.keyUsageType(keyUsageCode);
        String ubn = TwidBrowserClient.cleanParam(rawUbn);
        String userId = TwidBrowserClient.cleanParam(rawUserId);
        // The PIN is read only when keyUsageCode maps to a key usage type; otherwise null goes to
        // makeCsr.
        String pin = keyUsageType != null ? TwidBrowserClient.cleanParam(rawPin) : null;
        String options = TwidBrowserClient.cleanParam(rawOptions);

        if (TextUtils.isEmpty(ubn) || TextUtils.isEmpty(userId) || keySize == 0) {
            fail(WebClientError.INVALID_PARAM);
            return;
        }

        final TwidConfig config;
        // Options are parsed before the session check, so malformed JSON reports INVALID_PARAM
        // even for a foreign ubn; empty options use TwidConfig defaults.
        if (!TextUtils.isEmpty(options)) {
            try {
                config = TwidConfig.fromJson(options);
            } catch (JSONException e) {
                TwidBrowserClient.logger().info("MakeCsr options parsing error", e);
                fail(WebClientError.INVALID_PARAM);
                return;
            }
        } else {
            config = new TwidConfig();
        }

        if (!client.session.ubn.equals(ubn)) {
            fail(WebClientError.UNAUTHORIZED_WEBCOM);
            return;
        }

        // 2048 passes, while 1536 fails with INVALID_KEY_BITS; a zero size was already rejected as
        // INVALID_PARAM.
        if (keySize % 1024 != 0) {
            fail(WebClientError.INVALID_KEY_BITS);
            return;
        }

        if (keyUsageType != null && TextUtils.isEmpty(pin)) {
            // Waits on the waiter until the set-password dialog answers. A waiter error fails with
            // that error, and an empty answer fails with ERROR.
            Result2 result = client.crypto.waiter.waitFor(null, new TwidBrowserClient$40$1(this), 0);
            if (result.error != null) {
                fail((WebClientError) result.error);
                return;
            }

            if (TextUtils.isEmpty((CharSequence) result.value)) {
                fail(WebClientError.ERROR);
                return;
            }

            pin = (String) result.value;
        }

        // config.deviceBinding chooses 2 or 0 for that argument; errLimit, eraseKey, csrCommonName
        // and certName are passed straight from the options.
        CertService.Outcome outcome = client.certService.makeCsr(client.session.serialNo, keySize, ubn, userId, pin, keyUsageType, config.deviceBinding ? 2 : 0, config.errLimit, config.eraseKey, config.csrCommonName, config.certName);

        TwidBrowserClient.logger().info("make MyWeb csr Complete");
        // OK returns outcome.data as the CSR string. GEN_KEY, STORE_KEY and PERMISSION map to
        // their own errors, and any other status maps to ERROR.
        switch (outcome.status) {
            case OK:
                succeed(JsonBuilder.csrBuilder()
                                .setCsr((String) outcome.data)
                );
                break;
            case GEN_KEY:
                fail(WebClientError.GEN_KEY_ERROR);
                break;
            case STORE_KEY:
                fail(WebClientError.STORE_KEY_ERROR);
                break;
            case PERMISSION:
                fail(WebClientError.PHONE_PERMISSION_NOT_GRANTED);
                break;
            default:
                fail(WebClientError.ERROR);
                break;
        }
    }
}
