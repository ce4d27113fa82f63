/*
 * Collects app and device details behind DeviceInfo. The constructor reads the package version
 * name through PackageManager, sets a fixed WebView version string, and loads the vendor code,
 * server auth code and minimum certificate password length from resources, then logs them. The
 * getters return these fields. The setters let the vendor code, auth code and device model be
 * replaced after construction. The brand, platform and market are not stored; they are read or
 * returned as constants on each call.
 */
package com.welnotix.twid.component;

import android.content.Context;
import android.os.Build;
import android.content.pm.PackageManager;

import com.welnotix.twid.core.R;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class AppInfo implements DeviceInfo {
    public static final Logger logger = LoggerFactory.getLogger(AppInfo.class);

    public Context context;

    @Override
    public final void setVendorCode(String vendorCode) {
        this.vendorCode = vendorCode;
        // Only vendor code changes are logged; the server auth code setter below records nothing.
        logger.info("change VENDOR CODE: {}", vendorCode);
    }

    @Override
    public final void setServerAuthCode(String serverAuthCode) {
        this.serverAuthCode = serverAuthCode;
    }

    // 必須從外部設定的資訊
    public String appId;

    /**
     * Starts as the resource value read in the constructor and is overwritten by setVendorCode.
     */
    public String vendorCode;
    public String serverAuthCode;

    // 會根據 AppModule.context 產生的資訊，
    public String versionName;
    public String webViewVersion;
    /**
     * Read as an integer resource, so its value depends on the resource set the Context resolves.
     */
    public int certPasswordMinLength;

    // 從 DeviceInfo 使用
    @Override
    public final String getAppId() {
        return appId;
    }

    @Override
    public final String getWebViewVersion() {
        return webViewVersion;
    }

    @Override
    public final String getVendorCode() {
        return vendorCode;
    }

    @Override
    public final String getServerAuthCode() {
        return serverAuthCode;
    }

    @Override
    public final int getCertPasswordMinLength() {
        return certPasswordMinLength;
    }

    // 裝置資訊; the model can be replaced through setDeviceModel
    public String deviceModel = Build.MODEL;

    @Override
    public final String getVersion() {
        return versionName;
    }

    @Override
    public final String getBrand() {
        return Build.BRAND;
    }

    @Override
    public final String getModel() {
        return deviceModel;
    }

    @Override
    public final void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    @Override
    public final String getPlatform() {
        return "Android";
    }

    @Override
    public final String getMarket() {
        return "GP";
    }

    @Inject
    public AppInfo(Context context) {
        this.context = context;
        try {
            PackageManager pm = context.getPackageManager();
            this.versionName = pm.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException err) {
            // AssertionError is unchecked, so the constructor needs no throws clause, but a failed
            // lookup aborts construction and makes AppInfoFactory.get throw.
            throw new AssertionError("Could not getV1 package name: " + err);
        }
        // Fixed string, not read from the installed WebView.
        this.webViewVersion = "3.5.5.1";
        // The vendor code and auth code are resource defaults that the setters above can replace
        // at runtime.
        this.vendorCode = context.getString(R.string.twid_app_vendor_code);
        this.serverAuthCode = context.getString(R.string.twid_app_server_auth_code);
        this.certPasswordMinLength = context.getResources().getInteger(R.integer.twid_setting_cert_pw_length_min);
        logger.info("System Info: ");
        logger.info("\tVERSION NAME: {}", this.versionName);
        logger.info("\tWEBVIEW VERSION NAME: {}", this.webViewVersion);
        logger.info("\tVENDOR CODE: {}", this.vendorCode);
        logger.info("\tCERT PW LENGTH MIN: {}", this.certPasswordMinLength);
    }

}
