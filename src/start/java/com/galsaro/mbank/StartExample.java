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
 *   scan <ScannerActivity|OldScannerActivity> <mode> [text]
 *                                                      what the page's scanner plugin does: starts
 *                                                      that screen for a result; the back camera
 *                                                      shows a QR code of the text
 * and prints each URL the activity loads into its web view. The device has a microphone, a
 * front and a back camera, and its clock follows the real one; the video-call server stand-in runs on
 * localhost, with the run's TLS settings pointing at its certificate. The widgets' MobileFirst
 * resource requests go to the adapter stand-in server, started here where
 * assets/mfpclient.properties points; it quotes the rates given as arguments (CODE,Name,buy,sell
 * each), or USD, JPY and EUR.
 */
package com.galsaro.mbank;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calrovel.zbarcdvplugin.ScannerActivity;
import com.galsaro.mbank.appwidget.WidgetHost;
import com.galsaro.mbank.appwidget.WidgetRemoteViewService;
import com.worklight.server.ResourceAdapterServer;

import com.squareup.picasso.PicassoProvider;
import com.worklight.androidgap.api.WL;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.Arrays;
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
        // the quotes reach the Robolectric sandbox, which loads its own copy of this class, as a setting
        System.setProperty("start.quotes", String.join("\n", args.length > 0 ? args
                : new String[] {"USD,US Dollar,31.85,31.95", "JPY,Japanese Yen,0.2105,0.2145", "EUR,Euro,34.10,34.50"}));
        System.exit(JUnitCore.runClasses(Session.class).wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = {WidgetHost.Launcher.class, Session.DeviceCamera.class})
    public static class Session {
        /** The device's cameras: Robolectric's, remembering the one last opened. */
        @Implements(Camera.class)
        public static class DeviceCamera extends ShadowCamera {
            static Camera opened;

            @Implementation
            protected static Camera open(int cameraId) {
                opened = ShadowCamera.open(cameraId);
                return opened;
            }
        }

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
            Camera.CameraInfo back = new Camera.CameraInfo();
            back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
            back.orientation = 90;
            ShadowCamera.addCameraInfo(1, back);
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
                    System.getProperty("start.quotes").split("\n"));
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
            System.out.println("ready: exec <Feature> <action> [args] | intent <action> | native <action> [json]"
                    + " | release <seconds> [cause] | widget <Provider> | tap <view id> | tap row <n>"
                    + " | scan <ScannerActivity|OldScannerActivity> <mode> [text]");
            for (String line; (line = in.readLine()) != null; ) {
                String[] part = line.trim().split("\\s+", 3);
                try {
                    if (part[0].equals("exec") && part.length >= 3) {
                        String[] rest = part[2].split("\\s+", 2);
                        JSONArray args = new JSONArray(rest.length > 1 ? rest[1] : "[]");
                        String action = rest[0].equals("\"\"") ? "" : rest[0]; // "" types the empty action name
                        List<PluginResult> results = PageHost.exec(activity, part[1], action, args, 0);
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
                        // each start is listed as started and as started for a result: both are taken here,
                        // so that the page host does not start it again
                        ShadowActivity.IntentForResult started = Shadows.shadowOf(activity).getNextStartedActivityForResult();
                        Shadows.shadowOf(activity.getApplication()).clearNextStartedActivities();
                        if (started != null) { // the running single-task activity gets it as a new intent
                            System.out.println("started: " + started.intent.getComponent().getShortClassName() + " " + started.intent.getAction());
                            controller.newIntent(started.intent);
                        }
                        widget(activity);
                    } else if (part[0].equals("scan") && part.length >= 3) {
                        scan(activity, part[1], part[2].split("\\s+", 2));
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
         * The phone's part for the MID SDK (host's part): a SIM of operator 46692 on mobile data with data roaming off,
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
            Settings.Secure.putInt(activity.getContentResolver(), Settings.Secure.DATA_ROAMING, 0);
            String profile = "{\"debugMode\":0,\"aaaInfo\":{\"46692\":{\"name\":\"telco\",\"url\":\"" + server.url(1)
                    + "\",\"type\":1,\"param\":{\"sid\":\"svc-1\"}}}}";
            System.out.println("aaa: exec TWIDPlugin doAuth " + new JSONArray().put(new JSONObject().put("reqSeq", "R0001")
                    .put("midProfile", profile).put("sessionKey", "K0001").put("msisdn", "0912345678")));
        }

        /**
         * What the page's scanner plugin does (its class is not in the tree): sets the scan mode and
         * starts the screen for a result. The user has allowed the camera; its preview frames show a
         * QR code of the text, or none, and then the user closes the screen after 3 seconds. Prints
         * the result that comes back to MainActivity.
         */
        private void scan(MainActivity activity, String screen, String[] modeAndText) throws Exception {
            MBankAppVariable.ZBAR_SCAN_MODE = Integer.parseInt(modeAndText[0]);
            String text = modeAndText.length > 1 ? modeAndText[1] : null;
            Shadows.shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
            DeviceCamera.opened = null;
            activity.startActivityForResult(new Intent(activity, Class.forName("com.calrovel.zbarcdvplugin." + screen)),
                    ScannerActivity.REQUEST_CODE);
            PageHost.host(activity); // shows the screen
            Activity shown = PageHost.shown();
            View preview = find(shown.getWindow().getDecorView());
            if (preview instanceof TextureView) { // the system gives the preview its surface
                TextureView texture = (TextureView) preview;
                texture.setSurfaceTexture(new SurfaceTexture(0));
                texture.getSurfaceTextureListener().onSurfaceTextureAvailable(texture.getSurfaceTexture(),
                        texture.getWidth(), texture.getHeight());
            } else {
                ShadowSurfaceView.FakeSurfaceHolder holder = Shadows.shadowOf((SurfaceView) preview).getFakeSurfaceHolder();
                for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                    callback.surfaceCreated(holder);
                }
            }
            byte[] frame = null;
            long close = System.currentTimeMillis() + (text == null ? 3000 : 30000);
            while (!shown.isFinishing()) {
                tick();
                Camera camera = DeviceCamera.opened;
                if (camera != null && Shadows.shadowOf(camera).isPreviewing()) { // frames of the size the preview was set to
                    frame = frame == null ? frame(camera, text) : frame;
                    Shadows.shadowOf(camera).invokePreviewCallback(frame);
                }
                if (System.currentTimeMillis() > close) {
                    if (shown instanceof ScannerActivity) {
                        ((ScannerActivity) shown).vClose.performClick();
                    } else {
                        shown.onBackPressed();
                    }
                }
                Thread.sleep(20);
            }
            int code = Shadows.shadowOf(shown).getResultCode();
            Intent data = Shadows.shadowOf(shown).getResultIntent();
            PageHost.host(activity); // hands the result back to MainActivity
            System.out.println("scanned: " + code + " " + (data == null ? null : data.getStringExtra(ScannerActivity.CODE)));
        }

        /** The scanner's preview view in the screen. */
        private static View find(View view) {
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
            return view instanceof TextureView || view instanceof SurfaceView ? view : null;
        }

        /** A preview frame (NV21) of the camera's preview size: white, with a QR code of the text in its middle (or none); the scanner tests show it too. */
        public static byte[] frame(Camera camera, String text) throws Exception {
            Camera.Size size = camera.getParameters().getPreviewSize();
            byte[] frame = new byte[size.width * size.height * 3 / 2];
            Arrays.fill(frame, (byte) 0xFF);
            Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
            if (text != null) {
                int side = Math.min(size.width, size.height) / 2;
                BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
                int left = (size.width - side) / 2, top = (size.height - side) / 2;
                for (int y = 0; y < side; y++) {
                    for (int x = 0; x < side; x++) {
                        if (qr.get(x, y)) {
                            frame[(top + y) * size.width + left + x] = 0;
                        }
                    }
                }
            }
            return frame;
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
