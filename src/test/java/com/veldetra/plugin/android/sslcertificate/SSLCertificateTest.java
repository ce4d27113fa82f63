package com.veldetra.plugin.android.sslcertificate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.galsaro.mbank.MainActivity;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.apache.cordova.PageHost;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A local HTTPS server on localhost with the run's certificate (stubs/standin/localhost.p12, which
 * the pom sets as the key and trust store), the one the app ships as www/certificates/localhost.cer.
 */
@RunWith(RobolectricTestRunner.class)
public class SSLCertificateTest {
    private ActivityController<MainActivity> controller;
    private HttpsServer server;

    @Before
    public void start() throws Exception {
        controller = PageHost.start(Intent.ACTION_MAIN);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
        SSLCertificate.updateAlert = null;
    }

    private String url() {
        return "https://localhost:" + server.getAddress().getPort() + "/";
    }

    private PluginResult check(String action, String url, String... names) {
        List<PluginResult> results = PageHost.exec(controller.get(), "SSLCertificate", action,
                new JSONArray(Arrays.asList(url, new JSONArray(Arrays.asList(names)), "Update", "Please update")), 30000);
        assertEquals(1, results.size());
        return results.get(0);
    }

    @Test
    public void serverCertificateAmongTheAssetsAnswersTrue() {
        PluginResult result = check("checkMFPCert", url(), "localhost");
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        assertEquals("TRUE", result.getStrMessage());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void noCertificateNamedShowsTheUpdateDialogAndAnswersFalse() {
        PluginResult result = check("checkMFPCert", url());
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        assertEquals("FALSE", result.getStrMessage());
        PageHost.idleMain();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("Update", shadowOf(dialog).getTitle().toString());
        assertEquals("Please update", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        PageHost.idleMain();
        Intent store = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(SSLCertificate.playstoreUrl, store.getDataString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void unreachableServerMissingAssetAndUnknownActionAnswerErrors() throws Exception {
        int closed;
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closed = socket.getLocalPort();
        }
        PluginResult result = check("checkMFPCert", "https://localhost:" + closed + "/", "localhost");
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertEquals("ERROR", result.getStrMessage());
        // A listed name with no asset ends the check before a later name could match.
        result = check("checkMFPCert", url(), "missing", "localhost");
        assertEquals("ERROR", result.getStrMessage());
        result = check("checkCert", url(), "localhost");
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertEquals("Null action", result.getStrMessage());
    }
}
