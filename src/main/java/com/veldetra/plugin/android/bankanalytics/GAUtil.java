/*
 * Wraps one FirebaseAnalytics instance behind a process-wide singleton and forwards user ID, user
 * property and event calls to it. Event parameters arrive as a JSON object string and are turned
 * into a Bundle first. Every public method catches and prints its own exceptions instead of
 * throwing them.
 */
package com.veldetra.plugin.android.bankanalytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility for GA on Android.
 */
public class GAUtil {

  public static GAUtil instance = null;
  public FirebaseAnalytics mFirebaseAnalytics = null;

  public GAUtil(Context context) {
    try {
      mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Only the first call's context is used; later calls return the same instance whatever context
   * they pass.
   */
  public static synchronized GAUtil getInstance(Context context) {
    if (instance == null) {
      instance = new GAUtil(context);
    }
    return instance;
  }

  public synchronized void setUserID(String userId) {
    try {
      mFirebaseAnalytics.setUserId(userId);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public synchronized void logEvent(String eventName, String paramsJson) {
    try {
      Bundle params = jsonStringToBundle(paramsJson);
      // A params string that does not parse as a JSON object gives null here, so the event is not
      // logged.
      if (eventName != null && params != null) {
        mFirebaseAnalytics.logEvent(eventName, params);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public synchronized void setCustomProperty(String propName, String propValue) {
    try {
      mFirebaseAnalytics.setUserProperty(propName, propValue);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private synchronized Bundle jsonStringToBundle(String params) {
    try {
      JSONObject paramsJson = new JSONObject(params);
      return jsonToBundle(paramsJson);
    } catch (org.json.JSONException e) {
      return null;
    }
  }

  private synchronized Bundle jsonToBundle(JSONObject json) throws org.json.JSONException {
    Bundle result = new Bundle();
    Iterator<String> iter = json.keys();
    while (iter.hasNext()) {
      String key = iter.next();
      // Every value is read as text, so {"n":5,"o":{"k":"v"}} yields n as the string "5" and o as
      // a nested bundle holding k="v"; arrays do not parse as objects and stay strings.
      String value = json.getString(key);
      // Values that parse as JSON objects become nested bundles
      Bundle child = jsonStringToBundle(value);
      if (child != null) {
        result.putBundle(key, child);
      } else {
        result.putString(key, value);
      }
    }
    return result;
  }
}
