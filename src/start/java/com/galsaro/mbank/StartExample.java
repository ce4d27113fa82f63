/*
 * The start example: launches MainActivity under Robolectric as Android would, then does the
 * host's part for each line read from standard input and prints what comes back:
 *   exec <FeatureName> <action> [json array of args]   what the page's cordova.exec does
 *   intent <action>                                    a new intent delivered to the activity
 *   native <action> [json]                             an action sent from the page to native
 * and prints each URL the activity loads into its web view.
 */
package com.galsaro.mbank;

import android.content.Intent;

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
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class StartExample {

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Session.class).wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        private String shown;

        @Test
        public void run() throws Exception {
            // the device's Android Keystore (host's part)
            java.security.Security.addProvider(new keystore.AndroidKeyStoreProvider());
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            ActivityController<MainActivity> controller =
                    Robolectric.buildActivity(MainActivity.class, launch).setup();
            MainActivity activity = controller.get();
            settle(activity, 200);
            phone(activity);
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
            System.out.println("ready: exec <Feature> <action> [args] | intent <action> | native <action> [json]");
            for (String line; (line = in.readLine()) != null; ) {
                String[] part = line.trim().split("\\s+", 3);
                try {
                    if (part[0].equals("exec") && part.length >= 3) {
                        String[] rest = part[2].split("\\s+", 2);
                        JSONArray args = new JSONArray(rest.length > 1 ? rest[1] : "[]");
                        for (PluginResult r : PageHost.exec(activity, part[1], rest[0], args, 30000)) {
                            System.out.println("result: " + PluginResult.StatusMessages[r.getStatus()]
                                    + " " + r.getMessage());
                        }
                    } else if (part[0].equals("intent") && part.length >= 2) {
                        controller.newIntent(new Intent(activity, MainActivity.class).setAction(part[1]));
                    } else if (part[0].equals("native") && part.length >= 2) {
                        JSONObject data = part.length > 2 ? new JSONObject(part[2]) : new JSONObject();
                        WL.getInstance().sendActionToNative(part[1], data);
                    } else if (!part[0].isEmpty()) {
                        System.out.println("unknown: " + line);
                    }
                } catch (Exception e) {
                    System.out.println("failed: " + e);
                }
                settle(activity, 200);
            }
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

        private void settle(MainActivity activity, long millis) throws InterruptedException {
            long end = System.currentTimeMillis() + millis;
            do {
                PageHost.idleMain();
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
