/*
 * Stand-in for the MobileFirst client's WLResponse: the HTTP status and body of an adapter
 * answer.
 */
package com.worklight.wlclient.api;

public class WLResponse {
    private final int status;
    private final String responseText;

    WLResponse(int status, String responseText) {
        this.status = status;
        this.responseText = responseText;
    }

    public int getStatus() {
        return status;
    }

    public String getResponseText() {
        return responseText;
    }
}
