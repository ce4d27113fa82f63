/*
 * Read access to app and device facts. The vendor code, the server auth code and the device model
 * are the only values here with setters.
 */
package com.welnotix.twid.component;

/**
 * The app and device facts the TWID client reports.
 */
public interface DeviceInfo {
    String getAppId();

    String getWebViewVersion();

    String getVendorCode();

    void setVendorCode(String vendorCode);

    String getServerAuthCode();

    void setServerAuthCode(String serverAuthCode);

    int getCertPasswordMinLength();

    String getMarket();

    String getVersion();

    String getBrand();

    String getModel();

    void setDeviceModel(String deviceModel);

    String getPlatform();
}
