/*
 * Stand-in for the MobileFirst client (com.worklight.androidgap.api.WL): the real one needs
 * Android-only native code and a MobileFirst server. This one starts the web framework from the
 * app's assets/www page, passes actions from the page to the registered receivers and actions
 * from native to the page.
 */
package com.worklight.androidgap.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.apache.cordova.CordovaActivity;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WL {
    static final String MAIN_HTML = "www/index.html";

    private static WL instance;

    private final Context context;
    private final List<WLActionReceiver> receivers = new CopyOnWriteArrayList<>();

    private WL(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized WL createInstance(Context context) {
        if (instance == null) {
            instance = new WL(context);
        }
        return instance;
    }

    public static synchronized WL getInstance() {
        if (instance == null) {
            throw new IllegalStateException("WL.createInstance was not called");
        }
        return instance;
    }

    public Context getContext() {
        return context;
    }

    /** The host shows no splash screen here: the page is shown as soon as it is loaded. */
    public void showSplashScreen(Activity activity) {
    }

    /** Checks that the main page is in the assets and reports the outcome on the main thread. */
    public void initializeWebFramework(Context ctx, final WLInitWebFrameworkListener listener) {
        WLInitWebFrameworkResult result;
        try (InputStream in = ctx.getAssets().open(MAIN_HTML)) {
            result = new WLInitWebFrameworkResult(WLInitWebFrameworkResult.SUCCESS, null);
        } catch (IOException e) {
            result = new WLInitWebFrameworkResult(WLInitWebFrameworkResult.FAILURE_INTERNAL,
                    "The main page " + MAIN_HTML + " is missing: " + e.getMessage());
        }
        final WLInitWebFrameworkResult outcome = result;
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitWebFrameworkComplete(outcome));
    }

    public String getMainHtmlFilePath() {
        return "file:///android_asset/" + MAIN_HTML;
    }

    public void addActionReceiver(WLActionReceiver receiver) {
        receivers.add(receiver);
    }

    /** What the page's WL.App.sendActionToNative does: every receiver gets the action. */
    public void sendActionToNative(String action, JSONObject data) {
        for (WLActionReceiver receiver : receivers) {
            receiver.onActionReceived(action, data);
        }
    }

    /** Native to page: the page's action receivers get the action and its data. */
    public void sendActionToJS(String action, JSONObject data) {
        final String js = "javascript:WL.App.__nativeAction(" + JSONObject.quote(action) + ","
                + (data == null ? "null" : data.toString()) + ")";
        for (WLActionReceiver receiver : receivers) {
            if (receiver instanceof CordovaActivity) {
                // the page lives in the activity's web view
                CordovaActivity activity = (CordovaActivity) receiver;
                activity.runOnUiThread(() -> activity.loadUrl(js));
            }
        }
    }
}
