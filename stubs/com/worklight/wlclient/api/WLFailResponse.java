/*
 * Stand-in for the MobileFirst client's WLFailResponse: an adapter answer that is no success,
 * or status 0 with the error's text when no answer came.
 */
package com.worklight.wlclient.api;

public class WLFailResponse extends WLResponse {
    WLFailResponse(int status, String responseText) {
        super(status, responseText);
    }
}
