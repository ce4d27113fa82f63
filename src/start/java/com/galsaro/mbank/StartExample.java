/*
 * The start example: launches MainActivity under Robolectric as Android would, then does the
 * host's part for each line read from standard input and prints what comes back:
 *   exec <FeatureName> <action> [json array of args]   what the page's cordova.exec does
 *   intent <action>                                    a new intent delivered to the activity
 *   native <action> [json]                             an action sent from the page to native
 *   widget <Provider>                                  places that home-screen widget
 *   tap <view id> | tap row <n>                        taps a view or list row of the last widget
 * and prints each URL the activity loads into its web view. The widgets' MobileFirst resource
 * requests go to the adapter stand-in server, started here where assets/mfpclient.properties
 * points.
 */
package com.galsaro.mbank;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galsaro.mbank.appwidget.WidgetHost;
import com.galsaro.mbank.appwidget.WidgetRemoteViewService;
import com.worklight.server.ResourceAdapterServer;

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
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class StartExample {

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Session.class).wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = WidgetHost.Launcher.class)
    public static class Session {
        private String shown;
        private View widget;
        private int widgetId;

        @Test
        public void run() throws Exception {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            ActivityController<MainActivity> controller =
                    Robolectric.buildActivity(MainActivity.class, launch).setup();
            MainActivity activity = controller.get();
            settle(activity, 200);
            ResourceAdapterServer.start(activity.getAssets().open("mfpclient.properties"),
                    "USD,US Dollar,31.85,31.95", "JPY,Japanese Yen,0.2105,0.2145", "EUR,Euro,34.10,34.50");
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
