/*
 * The start example: launches MainActivity under Robolectric as Android would, then does the
 * host's part for each line read from standard input and prints what comes back:
 *   exec <FeatureName> <action> [json array of args]   what the page's cordova.exec does
 *   intent <action>                                    a new intent delivered to the activity
 *   native <action> [json]                             an action sent from the page to native
 *   release <seconds> [cause]                          the video-call server stand-in releases
 *                                                      its calls after that many seconds
 *   widget <Provider>                                  places that home-screen widget
 *   tap <view id> | tap row <n>                        taps a view or list row of the last widget
 * and prints each URL the activity loads into its web view. The device has a microphone and a
 * front camera, and its clock follows the real one; the video-call server stand-in runs on
 * localhost, with the run's TLS settings pointing at its certificate. The widgets' MobileFirst
 * resource requests go to the adapter stand-in server, started here where
 * assets/mfpclient.properties points.
 */
package com.galsaro.mbank;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galsaro.mbank.appwidget.WidgetHost;
import com.galsaro.mbank.appwidget.WidgetRemoteViewService;
import com.worklight.server.ResourceAdapterServer;

import com.squareup.picasso.PicassoProvider;
import com.worklight.androidgap.api.WL;

import org.apache.cordova.PageHost;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import standin.MediaServer;

public class StartExample {

    public static void main(String[] args) {
        for (String key : new String[] {"javax.net.ssl.keyStore", "javax.net.ssl.trustStore"}) {
            System.setProperty(key, System.getProperty(key, "stubs/standin/localhost.p12"));
            System.setProperty(key + "Password", System.getProperty(key + "Password", "standin"));
        }
        System.exit(JUnitCore.runClasses(Session.class).wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = WidgetHost.Launcher.class)
    public static class Session {
        private String shown;
        private long ticked = System.currentTimeMillis();
        private View widget;
        private int widgetId;

        @Test
        public void run() throws Exception {
            // the device's Android Keystore (host's part)
            java.security.Security.addProvider(new keystore.AndroidKeyStoreProvider());
            ShadowPackageManager device = Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
            device.setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
            device.setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
            Camera.CameraInfo front = new Camera.CameraInfo();
            front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(0, front);
            // Android creates the app's declared content providers at its start
            Robolectric.setupContentProvider(PicassoProvider.class);
            MediaServer server = new MediaServer(5000);
            System.out.println("video-call server: " + server.begin());
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            ActivityController<MainActivity> controller =
                    Robolectric.buildActivity(MainActivity.class, launch).setup();
            MainActivity activity = controller.get();
            settle(activity, 200);
            phone(activity);
            ResourceAdapterServer.start(activity.getAssets().open("mfpclient.properties"),
                    "USD,US Dollar,31.85,31.95", "JPY,Japanese Yen,0.2105,0.2145", "EUR,Euro,34.10,34.50");
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
            System.out.println("ready: exec <Feature> <action> [args] | intent <action> | native <action> [json]"
                    + " | release <seconds> [cause] | widget <Provider> | tap <view id> | tap row <n>");
            for (String line; (line = in.readLine()) != null; ) {
                String[] part = line.trim().split("\\s+", 3);
                try {
                    if (part[0].equals("exec") && part.length >= 3) {
                        String[] rest = part[2].split("\\s+", 2);
                        JSONArray args = new JSONArray(rest.length > 1 ? rest[1] : "[]");
                        List<PluginResult> results = PageHost.exec(activity, part[1], rest[0], args, 0);
                        results.addAll(PageHost.await(activity, 30000, this::tick));
                        for (PluginResult r : results) {
                            System.out.println("result: " + PluginResult.StatusMessages[r.getStatus()]
                                    + " " + r.getMessage());
                        }
                    } else if (part[0].equals("intent") && part.length >= 2) {
                        controller.newIntent(new Intent(activity, MainActivity.class).setAction(part[1]));
                    } else if (part[0].equals("native") && part.length >= 2) {
                        JSONObject data = part.length > 2 ? new JSONObject(part[2]) : new JSONObject();
                        WL.getInstance().sendActionToNative(part[1], data);
                    } else if (part[0].equals("release") && part.length >= 2) {
                        String cause = part.length > 2 ? part[2] : "";
                        new Timer(true).schedule(new TimerTask() {
                            @Override
                            public void run() {
                                try {
                                    server.release(cause);
                                } catch (Exception e) {
                                    System.out.println("failed: " + e);
                                }
                            }
                        }, Long.parseLong(part[1]) * 1000);
                    } else if (part[0].equals("widget") && part.length >= 2) {
                        String name = part[1].contains("Fastlink") ? "appwidget.fastlink." : "appwidget.";
                        widget = WidgetHost.place(activity, Class.forName("com.galsaro.mbank." + name + part[1]), ++widgetId);
                        widget(activity);
                    } else if (part[0].equals("tap") && part.length >= 2 && widget != null) {
                        if (part[1].equals("row")) {
                            ListView list = widget.findViewById(R.id.id_widget_total_exchange_rate);
                            WidgetHost.tapRow(activity, list, WidgetRemoteViewService.class, widgetId, Integer.parseInt(part[2]));
                        } else {
                            widget.findViewById(activity.getResources().getIdentifier(part[1], "id", activity.getPackageName())).performClick();
                        }
                        Intent started = org.robolectric.Shadows.shadowOf(activity.getApplication()).getNextStartedActivity();
                        if (started != null) { // the running single-task activity gets it as a new intent
                            System.out.println("started: " + started.getComponent().getShortClassName() + " " + started.getAction());
                            controller.newIntent(started);
                        }
                        widget(activity);
                    } else if (!part[0].isEmpty()) {
                        System.out.println("unknown: " + line);
                    }
                } catch (Exception e) {
                    System.out.println("failed: " + e);
                }
                settle(activity, 200);
            }
            server.shutdown();
        }

        /** The device's clock follows the real one. */
        private boolean tick() {
            long now = System.currentTimeMillis();
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - ticked));
            ticked = now;
            return false;
        }

        /**
         * The phone's part for the MID SDK (host's part): a SIM of operator 46692 on mobile data,
         * phone-state permission granted, and that operator's AAA endpoint (a local stand-in). Prints
         * a doAuth line whose profile names it.
         */
        private void phone(MainActivity activity) throws Exception {
            aaa.AaaServer server = new aaa.AaaServer("svc-1");
            System.setProperty("mid.probeSites", "127.0.0.1:" + server.port());
            System.setProperty("mid.ipQueryUrl", server.ipQueryUrl());
            org.robolectric.Shadows.shadowOf(activity.getSystemService(android.telephony.TelephonyManager.class)).setSimOperator("46692");
            org.robolectric.Shadows.shadowOf(activity.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(
                    org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                            android.net.ConnectivityManager.TYPE_MOBILE, 0, true, android.net.NetworkInfo.State.CONNECTED));
            org.robolectric.Shadows.shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
            String profile = "{\"debugMode\":0,\"aaaInfo\":{\"46692\":{\"name\":\"telco\",\"url\":\"" + server.url(1)
                    + "\",\"type\":1,\"param\":{\"sid\":\"svc-1\"}}}}";
            System.out.println("aaa: exec TWIDPlugin doAuth " + new JSONArray().put(new JSONObject().put("reqSeq", "R0001")
                    .put("midProfile", profile).put("sessionKey", "K0001").put("msisdn", "0912345678")));
        }

        /** Lets the widget's request come back, then prints its shown texts and list rows. */
        private void widget(MainActivity activity) throws InterruptedException {
            settle(activity, 1500);
            print(widget, "");
        }

        private void print(View v, String indent) {
            if (v.getVisibility() != View.VISIBLE) {
                return;
            }
            if (v instanceof ListView && ((ListView) v).getAdapter() != null) {
                ListView list = (ListView) v;
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    System.out.println(indent + "row " + i + ":");
                    print(list.getAdapter().getView(i, null, list), indent + "  ");
                }
            } else if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    print(((ViewGroup) v).getChildAt(i), indent);
                }
            } else if (v instanceof TextView && v.getId() != View.NO_ID) {
                System.out.println(indent + v.getResources().getResourceEntryName(v.getId()) + ": " + ((TextView) v).getText());
            }
        }

        private void settle(MainActivity activity, long millis) throws InterruptedException {
            long end = System.currentTimeMillis() + millis;
            do {
                tick();
                String url = PageHost.lastLoaded(activity);
                if (url != null && !url.equals(shown)) {
                    shown = url;
                    System.out.println("loaded: " + url);
                }
                Thread.sleep(10);
            } while (System.currentTimeMillis() < end);
        }
    }
}
