/*
 * The host's part that the web page plays: what the page's cordova.exec does (the plugin found
 * by its config.xml feature name through Cordova's plugin manager, run on a bridge thread, its
 * callback results collected), and what the WebView reports after it loads a page. It sits in
 * Cordova's package to reach the activity's web view, as Cordova's own JS bridge does.
 */
package org.apache.cordova;

import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONArray;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class PageHost {
    private static String finishedPage;

    private PageHost() {
    }

    public static WebView webView(CordovaActivity activity) {
        return (WebView) activity.appView.getView();
    }

    public static PluginManager plugins(CordovaActivity activity) {
        return activity.appView.getPluginManager();
    }

    /** Runs one cordova.exec call and returns the callback results that come within the wait. */
    public static List<PluginResult> exec(CordovaActivity activity, String feature, String action,
                                          JSONArray args, long waitMillis) {
        final LinkedBlockingQueue<PluginResult> queue = new LinkedBlockingQueue<>();
        List<PluginResult> results = new ArrayList<>();
        final CordovaPlugin plugin = plugins(activity).getPlugin(feature);
        if (plugin == null) {
            results.add(new PluginResult(PluginResult.Status.CLASS_NOT_FOUND_EXCEPTION));
            return results;
        }
        final CallbackContext callback = new CallbackContext(feature + action, activity.appView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                queue.add(result);
            }
        };
        Thread bridge = new Thread(() -> {
            try {
                if (!plugin.execute(action, args, callback)) {
                    queue.add(new PluginResult(PluginResult.Status.INVALID_ACTION));
                }
            } catch (Exception e) {
                queue.add(new PluginResult(PluginResult.Status.JSON_EXCEPTION, String.valueOf(e)));
            }
        }, "JavaBridge");
        bridge.start();
        long end = System.currentTimeMillis() + waitMillis;
        while (System.currentTimeMillis() < end) {
            idleMain();
            PluginResult result = poll(queue);
            if (result != null) {
                results.add(result);
                if (!result.getKeepCallback()) {
                    break;
                }
            }
        }
        return results;
    }

    private static PluginResult poll(LinkedBlockingQueue<PluginResult> queue) {
        try {
            return queue.poll(10, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /** Runs what is due on the main thread, as Android's main loop would. */
    public static void idleMain() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * What the WebView does with the last URL loaded into it: a page (not a javascript: URL)
     * starts and finishes loading. Returns that URL.
     */
    public static String lastLoaded(CordovaActivity activity) {
        WebView view = webView(activity);
        ShadowWebView shadow = Shadows.shadowOf(view);
        String url = shadow.getLastLoadedUrl();
        if (url != null && !url.startsWith("javascript:") && !url.equals(finishedPage)) {
            finishedPage = url;
            shadow.getWebViewClient().onPageStarted(view, url, null);
            shadow.getWebViewClient().onPageFinished(view, url);
        }
        return url;
    }
}
