/*
 * Stand-in for the MobileFirst client's response listener (com.worklight.wlclient.api): told
 * the outcome of a WLResourceRequest.
 */
package com.worklight.wlclient.api;

public interface WLResponseListener {
    void onSuccess(WLResponse response);

    void onFailure(WLFailResponse response);
}
