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

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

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
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.GeneralNames;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * A local HTTPS server on 127.0.0.1 with a certificate made here; the app's assets get it as
 * www/certificates/mfp.cer beside another certificate, other.cer, and the host trusts it.
 */
@RunWith(RobolectricTestRunner.class)
public class SSLCertificateTest {
    private ActivityController<MainActivity> controller;
    private HttpsServer server;
    private SSLSocketFactory hostFactory;

    private static KeyPair keyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        return generator.generateKeyPair();
    }

    private static X509Certificate certificate(KeyPair keys) throws Exception {
        X500Name name = new X500Name("CN=127.0.0.1");
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 3600000), name, keys.getPublic());
        builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate())));
    }

    @Before
    public void start() throws Exception {
        controller = PageHost.start(Intent.ACTION_MAIN);
        KeyPair keys = keyPair();
        X509Certificate cert = certificate(keys);
        File assets = File.createTempFile("certificates", ".zip");
        assets.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(assets))) {
            zip.putNextEntry(new ZipEntry("assets/www/certificates/mfp.cer"));
            zip.write(cert.getEncoded());
            zip.putNextEntry(new ZipEntry("assets/www/certificates/other.cer"));
            zip.write(certificate(keyPair()).getEncoded());
        }
        controller.get().getAssets().addAssetPath(assets.getPath());

        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("server", keys.getPrivate(), new char[0], new X509Certificate[] {cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, new char[0]);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        hostFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    @After
    public void stop() {
        HttpsURLConnection.setDefaultSSLSocketFactory(hostFactory);
        server.stop(0);
        SSLCertificate.updateAlert = null;
    }

    private String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private PluginResult check(String action, String url, String... names) {
        List<PluginResult> results = PageHost.exec(controller.get(), "SSLCertificate", action,
                new JSONArray(Arrays.asList(url, new JSONArray(Arrays.asList(names)), "Update", "Please update")), 30000);
        assertEquals(1, results.size());
        return results.get(0);
    }

    @Test
    public void serverCertificateAmongTheAssetsAnswersTrue() {
        PluginResult result = check("checkMFPCert", url(), "other", "mfp");
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        assertEquals("TRUE", result.getStrMessage());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void noMatchingCertificateShowsTheUpdateDialogAndAnswersFalse() {
        PluginResult result = check("checkMFPCert", url(), "other");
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
        PluginResult result = check("checkMFPCert", "https://127.0.0.1:" + closed + "/", "mfp");
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertEquals("ERROR", result.getStrMessage());
        // A listed name with no asset ends the check before a later name could match.
        result = check("checkMFPCert", url(), "missing", "mfp");
        assertEquals("ERROR", result.getStrMessage());
        result = check("checkCert", url(), "mfp");
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertEquals("Null action", result.getStrMessage());
    }
}
