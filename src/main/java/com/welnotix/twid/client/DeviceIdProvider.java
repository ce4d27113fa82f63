package com.welnotix.twid.client;

/**
 * Hands out the device id a web (comNo) knows this device by for one of its users.
 */
public interface DeviceIdProvider {
    String getDeviceId(String comNo, String uid);
}
