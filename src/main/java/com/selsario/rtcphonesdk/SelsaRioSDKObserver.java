/*
 * Defines the app-side observer that receives each SDK event as JSON.
 */
package com.selsario.rtcphonesdk;

import org.json.JSONObject;

public interface SelsaRioSDKObserver {

    void SelsaRioSDKCallback(JSONObject objParm);

}
