/*
 * Compares the certificate an HTTPS server presents with certificate files bundled under
 * www/certificates, for calls from the Cordova bridge. execute reads the arguments, checkMFPCert
 * fetches the server certificate via getCertByUrl and tests it against each file loaded by
 * getLocalCert, and callback turns the result string into a success or error reply. When nothing
 * matches, a non-cancellable dialog whose button opens playstoreUrl is shown; it lives in the
 * static updateAlert and is reused across calls.
 */
package com.veldetra.plugin.android.sslcertificate;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.galsaro.mbank.MainActivity;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

import app.util.NativeLoader;

public class SSLCertificate extends CordovaPlugin {

    public static final String LOG_TAG = "SSLCertificate";
    public static final String playstoreUrl = "http://play.google.com/store/apps/details?id=com.galsaro.mbank";
    public static AlertDialog updateAlert;

    public enum ACTION {
        checkMFPCert;
        /**
         * valueOf throws for an unknown name and for null; both are caught, so execute sees null
         * instead.
         */
        public static ACTION fromString(String action) {
            try {
                return valueOf(action);
            } catch (Exception e) {
                return null;
            }
        }
    }

    @Override
    public boolean execute(String action, JSONArray args,
            CallbackContext callbackContext) throws JSONException {
        boolean ret = false;
        ACTION act = ACTION.fromString(action);

        if (act == null) {
            callbackContext.error("Null action");
            // Returning true after sending the error tells Cordova the call was handled, so it
            // does not report its own invalid-action error.
            return true;
        }
        switch (act) {

            case checkMFPCert:
                // Arguments by position: 0 the server URL, 1 an array of certificate file names
                // without extension, 2 and 3 the dialog title and message; a missing entry throws
                // JSONException out of execute.
                ret = callback(
                        checkMFPCert(args.getString(0),
                                args.getJSONArray(1),
                                args.getString(2),
                                args.getString(3)),
                        callbackContext);
                break;
            default:
                callbackContext.error("Invalid action: " + action);
                ret = true;
        }

        return ret;
    }

    private boolean callback(String result, CallbackContext callbackContext) {
        // result:error is the only failure sentinel; TRUE and FALSE both go back as success, so JS
        // must read the string.
        if ("result:error".equals(result)) {
            callbackContext.error(PluginResult.Status.ERROR.name());
        } else {
            callbackContext.success(result);
        }

        return true;
    }

    private String checkMFPCert(String url, JSONArray certNames, String title, String message) {
        try {
            Certificate serverCert = getCertByUrl(url);

            // An empty name list skips the loop and falls through to the update dialog and FALSE.
            for (int i = 0; i < certNames.length(); ++i) {
                String certFileName = certNames.getString(i);

                // A file that cannot be opened or parsed ends the whole check with result:error,
                // even if a later name would match.
                Certificate localCert = getLocalCert(certFileName);
                if (localCert.equals(serverCert)) {
                    return "TRUE";
                }
            }
            // No local certificate matches the server: ask the user to update the app
            // Built and shown on the UI thread: Cordova runs execute on its bridge thread.
            MainActivity.thisApp.runOnUiThread(new Runnable() {
                public void run() {
                    AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.thisApp);
                    alert.setTitle(title);
                    alert.setMessage(message);
                    alert.setCancelable(false);
                    alert.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(playstoreUrl));
                            MainActivity.thisApp.startActivity(intent);
                            dialog.cancel();
                        }
                    });
                    // Built only once per process: later calls reuse the first dialog, so their
                    // title and message are not applied.
                    if(updateAlert == null) {
                        updateAlert = alert.create();
                        updateAlert.show();
                        DisplayMetrics dm = new DisplayMetrics();

                        MainActivity.thisApp.getWindowManager().getDefaultDisplay().getMetrics(dm);
                        int width = dm.widthPixels;
                        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                        lp.copyFrom(updateAlert.getWindow().getAttributes());
                        // Widens the dialog to 95% of the screen width, e.g. a 1080 px screen
                        // gives (int)(1080 * 0.95f) = 1026 px.
                        lp.width = (int)(width * 0.95f);
                        updateAlert.getWindow().setAttributes(lp);
                    }
                    // The OK handler cancels the dialog, so a later failed check shows the same
                    // instance again.
                    if(!updateAlert.isShowing()) {
                        updateAlert.show();
                    }
                }
            });
            return "FALSE";
        } catch (Exception e) {
            e.printStackTrace();
            return "result:error";
        } catch (Throwable e) {
            e.printStackTrace();
            return "result:error";
        }
    }
    private Certificate getLocalCert(String fileName) throws Throwable {
        InputStream caInput = NativeLoader.openAsset(MainActivity.thisApp.getAssets(), "www/certificates/" + fileName + ".cer");
        BufferedInputStream bis = new BufferedInputStream(caInput);
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        return cf.generateCertificate(bis);
    }

    private Certificate getCertByUrl(String urlPath) throws Throwable {
        URL url = new URL(urlPath);
        // A URL whose connection is not HTTPS fails this cast; the ClassCastException reaches
        // checkMFPCert's catch.
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        // connect performs the TLS handshake; if it fails, the exception ends the check with
        // result:error.
        conn.connect();
        Certificate[] certs = conn.getServerCertificates();
        // The first entry of the peer chain is the server's own certificate.
        return certs[0];
    }

}
