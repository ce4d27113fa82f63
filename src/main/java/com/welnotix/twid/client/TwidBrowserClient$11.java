/*
 * Answers a device-info query. After checking that ubn and userId are non-empty, it asks the key
 * resolver for the device id of that pair. It returns that id in a device JSON with manufacturer,
 * model, Android id, OS release, IMEI, package name, key sync id and device name.
 */
package com.welnotix.twid.client;

import android.os.Build;
import android.text.TextUtils;

import com.welnotix.twid.util.DeviceUtils;

/** task to queryDeviceId */
public final class TwidBrowserClient$11 extends TwidCrypto.StringResultTask {
    public final TwidBrowserClient client;
    public final String rawUbn;
    public final String rawUserId;

    public TwidBrowserClient$11(TwidBrowserClient client, TwidCrypto crypto, TwidCrypto.ResultHandler handler, String ubn, String userId) {
        crypto.super(handler);
        this.client = client;
        rawUbn = ubn;
        rawUserId = userId;
    }

    @Override
    public final void doWork() {
        TwidBrowserClient.logger().info("QueryDeviceId: {}, {}", rawUbn, rawUserId);

        String ubn = TwidBrowserClient.cleanParam(rawUbn);
        String userId = TwidBrowserClient.cleanParam(rawUserId);

        // Only emptiness is checked; the ubn is not compared with the session here.
        if (TextUtils.isEmpty(ubn) || TextUtils.isEmpty(userId)) {
            fail(WebClientError.INVALID_PARAM);
            return;
        }

        String deviceId = client.keyResolver.queryDeviceId(ubn, userId);
        // A null device id from the resolver ends the task with the generic ERROR.
        if (deviceId == null) {
            fail(WebClientError.ERROR);
            return;
        }

        String androidId = DeviceUtils.getDeviceId(client.context);
        // String.valueOf turns a null release string into "null" rather than passing null to the
        // builder.
        succeed(JsonBuilder.deviceBuilder()
                .setManufacturer(client.deviceInfo.getManufacturer())
                .setModel(client.deviceInfo.getModel())
                .setDeviceId(deviceId)
                .setAndroidId(androidId)
                .setOsVersion(String.valueOf(Build.VERSION.RELEASE))
                .setImei(client.deviceInfo.getImei())
                .setPackageName(client.context.getPackageName())
                .setKeySyncId(client.deviceInfo.getKeySyncId())
                .setDeviceName(TwidBrowserClient.getDeviceName())
        );
    }
}
