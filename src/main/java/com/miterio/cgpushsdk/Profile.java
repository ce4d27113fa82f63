/*
 * Holds one profile's type, client ID and push ID in public fields with plain getters and setters;
 * nothing is checked, and an unset field stays null.
 */
package com.miterio.cgpushsdk;

/**
 * A registered profile.
 */
public class Profile {
    public String type;
    public String clientId;
    public String pushId;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getPushId() {
        return pushId;
    }

    public void setPushId(String pushId) {
        this.pushId = pushId;
    }
}
