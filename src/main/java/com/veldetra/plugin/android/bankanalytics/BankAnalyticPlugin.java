/*
 * Exposes three analytics actions to the Cordova web layer, passing each action's string arguments
 * to the shared GAUtil instance and replying through the callback of the latest call. initialize
 * must run before execute, since it obtains the GAUtil that every action uses.
 */
package com.veldetra.plugin.android.bankanalytics;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class BankAnalyticPlugin extends CordovaPlugin {
  /**
   * Overwritten by every execute call; the helper methods reply through it, so each reply goes to
   * the call that just set it.
   */
  public CallbackContext mctx = null;
  public GAUtil mGAUtil = null;

  @Override
  public void initialize(CordovaInterface cordova, CordovaWebView webView) {
    super.initialize(cordova, webView);

    mGAUtil = GAUtil.getInstance(cordova.getActivity().getApplicationContext());
  }

  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
    this.mctx = callbackContext;
    // args.getString throws JSONException when an index is missing, and that exception leaves
    // execute before any reply is sent.
    switch (action) {
      case "setUserID":
        setUserID(args.getString(0));
        break;
      case "logEvent":
        logEvent(args.getString(0), args.getString(1));
        break;
      case "setCustomProperty":
        setCustomProperty(args.getString(0), args.getString(1));
        break;
      default:
        break;
    }
    return true;
  }

  private void setUserID(String userID) {
    try {
      mGAUtil.setUserID(userID);
      mctx.success();
    } catch (Exception e) {
      e.printStackTrace();
      mctx.error(e.getMessage());
    }
  }

  private void logEvent(String eventName, String data) {
    try {
      mGAUtil.logEvent(eventName, data);
      mctx.success();
    } catch (Exception e) {
      e.printStackTrace();
      mctx.error(e.getMessage());
    }
  }

  private void setCustomProperty(String propName, String propValue) {
    try {
      mGAUtil.setCustomProperty(propName, propValue);
      mctx.success();
    } catch (Exception e) {
      e.printStackTrace();
      mctx.error(e.getMessage());
    }
  }
}
