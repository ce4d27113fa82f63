/*
 * Bundles the serial number, account, client ID and push ID of one profile's report. The push ID
 * is kept in encPushID exactly as the setter receives it, since nothing here encrypts or checks a
 * field. Unset fields stay null.
 */
package com.miterio.cgpushsdk;

/**
 * Push ID change report of one profile, sent to the GSS server.
 */
public class UpdateInfo {
    public String sn;
    public String account;
    public String clientID;
    public String encPushID;

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getClientID() {
        return clientID;
    }

    public void setClientID(String clientID) {
        this.clientID = clientID;
    }

    public String getEncPushID() {
        return encPushID;
    }

    public void setEncPushID(String encPushID) {
        this.encPushID = encPushID;
    }
}
