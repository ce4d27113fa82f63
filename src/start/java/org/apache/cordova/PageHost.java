/*
 * The host's part that the web page plays: what the page's cordova.exec does (the plugin found
 * by its config.xml feature name through Cordova's plugin manager, run on a bridge thread, its
 * callback results collected), and what the WebView reports after it loads a page. Meanwhile it
 * does what Android and the user do: answers permission requests, shows an activity a plugin
 * starts for a result and hands that result back when it finishes. It sits in
 * Cordova's package to reach the activity's web view, as Cordova's own JS bridge does.
 */
package org.apache.cordova;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import com.galsaro.mbank.MainActivity;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

public final class PageHost {
    private static final String PERMISSION_DIALOG = "android.content.pm.action.REQUEST_PERMISSIONS";
    private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";
    private static String finishedPage;
    private static LinkedBlockingQueue<PluginResult> pending = new LinkedBlockingQueue<>();
    private static Set<String> refused = new HashSet<>();
    private static ActivityController<? extends Activity> shown;
    private static Intent shownIntent;

    private PageHost() {
    }

    /** MainActivity as Android builds it for a launch with the given action, not yet started. */
    public static ActivityController<MainActivity> build(String action) {
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(action).setClassName("com.galsaro.mbank", MainActivity.class.getName()));
    }

    /** Launches MainActivity with the given action and runs what is due on the main thread. */
    public static ActivityController<MainActivity> start(String action) {
        ActivityController<MainActivity> controller = build(action).setup();
        idleMain();
        return controller;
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
        pending = queue;
        shown = null;
        bridge.start();
        return await(activity, waitMillis, () -> false);
    }

    /**
     * Goes on with the last exec: does the host's part until its final result comes, until done
     * holds or until the wait ends, and returns the results that came meanwhile.
     */
    public static List<PluginResult> await(CordovaActivity activity, long waitMillis, BooleanSupplier done) {
        List<PluginResult> results = new ArrayList<>();
        long end = System.currentTimeMillis() + waitMillis;
        while (System.currentTimeMillis() < end && !done.getAsBoolean()) {
            idleMain();
            host(activity);
            PluginResult result = poll(pending);
            if (result != null) {
                results.add(result);
                if (!result.getKeepCallback()) {
                    break;
                }
            }
        }
        return results;
    }

    /** The permissions that the user refuses when asked; the others are granted. */
    public static void refuse(String... permissions) {
        refused = new HashSet<>(Arrays.asList(permissions));
    }

    /** The activity that a plugin started for a result and that shows now, or null. */
    public static Activity shown() {
        return shown == null ? null : shown.get();
    }

    /**
     * Does the host's part once: answers a permission dialog, shows an activity started for a
     * result, or hands the result of the shown one back when it finished.
     */
    public static void host(CordovaActivity activity) {
        ShadowActivity main = Shadows.shadowOf(activity);
        ShadowActivity.IntentForResult started = main.peekNextStartedActivityForResult();
        boolean dialog = started != null && PERMISSION_DIALOG.equals(started.intent.getAction());
        if (dialog && !ReflectionHelpers.<Boolean>getField(activity, "mHasCurrentPermissionsRequest")) {
            // Activity.requestPermissions marks its request as current only after it started the
            // dialog, on the plugin's thread; an answer before that mark would be undone by it,
            // and the next request (the plugin's replay) would be cancelled as a second one at
            // once. The user answers once the dialog stands.
            started = null;
        } else if (started != null) {
            main.getNextStartedActivityForResult();
        }
        if (dialog && started != null) {
            // the system's permission dialog: the user grants what the test does not refuse
            String[] asked = started.intent.getStringArrayExtra(PERMISSION_NAMES);
            int[] grants = new int[asked.length];
            for (int i = 0; i < asked.length; i++) {
                boolean grant = !refused.contains(asked[i]);
                if (grant) {
                    Shadows.shadowOf(activity.getApplication()).grantPermissions(asked[i]);
                }
                grants[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            }
            main.receiveResult(started.intent, Activity.RESULT_OK,
                    new Intent().putExtra(PERMISSION_NAMES, asked).putExtra(PERMISSION_RESULTS, grants));
        } else if (started != null && started.requestCode >= 0 && started.intent.getComponent() != null) {
            try {
                shown = Robolectric.buildActivity(Class.forName(started.intent.getComponent().getClassName())
                        .asSubclass(Activity.class), started.intent).setup();
                shownIntent = started.intent;
            } catch (ClassNotFoundException e) {
                // another app's activity: not run here
            }
        }
        if (shown != null && shown.get().isFinishing()) {
            // the result as it stood when the activity finished
            ShadowActivity finished = Shadows.shadowOf(shown.get());
            int code = finished.getResultCode();
            Intent data = finished.getResultIntent();
            shown.pause().stop().destroy();
            shown = null;
            main.receiveResult(shownIntent, code, data);
        }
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
