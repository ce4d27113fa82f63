/*
 * Carries the account, push ID, device ID, serial number and client ID of one registration. Each
 * value sits in a public field with a plain getter and setter, so callers may read or set it
 * either way. No value is checked or derived here, and any value left unset stays null.
 */
package com.miterio.cgpushsdk;

/**
 * Registration information returned when a profile is added.
 */
public class RegInfo {
    public String account;
    public String pushID;
    public String deviceID;
    public String sn;
    public String clientID;

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getPushID() {
        return pushID;
    }

    public void setPushID(String pushID) {
        this.pushID = pushID;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public String getSN() {
        return sn;
    }

    public void setSN(String sn) {
        this.sn = sn;
    }

    public String getClientID() {
        return clientID;
    }

    public void setClientID(String clientID) {
        this.clientID = clientID;
    }
}
