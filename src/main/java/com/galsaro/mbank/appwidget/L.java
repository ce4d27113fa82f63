package com.galsaro.mbank.appwidget;

import android.util.Log;

/**
 * Log for the widget code, written to LogCat under one tag.
 */
public class L {
    private static final String TAG = "mbank.widget";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void v(String msg) {
        Log.v(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }
}
