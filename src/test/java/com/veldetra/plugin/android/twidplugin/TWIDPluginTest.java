/*
 * Runs the TWID plugin inside a Robolectric-hosted activity and checks its actions through
 * PageHost.exec, with some SDK classes also called directly. Before each test a keystore provider
 * is registered and the activity is launched. After each test, three static fields that hold the
 * SDK's state are nulled, so the next init builds it again. Certificate tests call init first,
 * write rows straight into the repository's certs table, and then run TwidCrypto on a separate
 * thread with a handler that keeps the result code.
 */
package com.veldetra.plugin.android.twidplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.KeyguardManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.galsaro.mbank.MainActivity;
import com.welnotix.mid.MidProxy;
import com.welnotix.mid.cert.MidClient;
import com.welnotix.taskqueue.ValueCallback2;
import com.welnotix.twid.TwidWebCrypto;
import com.welnotix.twid.client.TwidCrypto;
import com.welnotix.twid.component.TwidCore;
import com.welnotix.twid.ui.PackageChooserDialog;
import com.welnotix.twid.keys.CertParser;
import com.welnotix.twid.model.cert.AppInfo;
import com.welnotix.twid.model.cert.CertDetails;
import com.welnotix.twid.model.cert.DeviceBoundCert;
import com.welnotix.twid.model.type.CertState;
import com.welnotix.twid.model.type.CertType;
import com.welnotix.twid.store.CertRepository;

import java.io.File;

import java.security.Security;
import java.util.List;
import java.util.Map;

import keystore.AndroidKeyStoreProvider;

import org.apache.cordova.PageHost;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class TWIDPluginTest {
    /**
     * The host activity, replaced on every launch; plugin calls, preferences, database paths and
     * system services in the tests all go through it.
     */
    private MainActivity activity;

    @Before
    public void start() {
        // Added before the activity starts, so the provider is registered before any plugin code
        // runs.
        Security.addProvider(new AndroidKeyStoreProvider());
        launch();
    }

    private void launch() {
        // Called again after restart to act as a fresh launch over the same app data on disk.
        activity = PageHost.start(Intent.ACTION_MAIN).get();
    }

    @After
    public void reset() {
        restart();
    }

    /**
     * Only the statics are cleared; the database and shared preferences stay on disk, which the
     * restart test relies on.
     */
    private void restart() {
        // the SDK keeps its state in statics, as one process would
        MidProxy.core = null;
        MidClient.twidCrypto = null;
        TwidCore.component = null;
    }

    private PluginResult exec(String action, JSONArray args) {
        // Waits up to 20000 ms and requires exactly one result, so an action that answers twice,
        // or not at all, fails here.
        List<PluginResult> results = PageHost.exec(activity, "TWIDPlugin", action, args, 20000);
        assertEquals(1, results.size());
        return results.get(0);
    }

    private static void assertResult(PluginResult.Status status, String message, PluginResult result) {
        // The status is compared by ordinal because the result reports it as an int.
        assertEquals(status.ordinal(), result.getStatus());
        assertEquals(message, result.getStrMessage());
    }

    @Test
    public void initStartsTheSdkOnceAndGetVersionNeedsIt() {
        // Before init, getVersion is refused; a second init answers ALREADY_INIT instead of
        // starting the SDK again.
        assertResult(PluginResult.Status.ERROR, "MIDPROXY_NOT_INIT", exec("getVersion", new JSONArray()));
        assertResult(PluginResult.Status.OK, "INIT_SUCCESS", exec("init", new JSONArray()));
        assertResult(PluginResult.Status.OK, "ALREADY_INIT", exec("init", new JSONArray()));
        assertResult(PluginResult.Status.OK, "S1.24", exec("getVersion", new JSONArray()));
        assertEquals(1, MidClient.errCodeType);
    }

    @Test
    public void initKeepsTheDatabaseAndDeviceKeyAcrossARestart() {
        assertResult(PluginResult.Status.OK, "INIT_SUCCESS", exec("init", new JSONArray()));
        // Read before the restart so it can be compared with what the rebuilt SDK returns for the
        // same argument 2.
        String feature = TwidCore.getComponent().getRepository().keyProvider.getDeviceFeatureString(2);
        // The provider's preferences file now holds a deviceFeatureV2 entry, which restart does
        // not clear.
        assertTrue(activity.getSharedPreferences("com.welnotix.twid.crypto.TwidKeyProviderImpl", 0).contains("deviceFeatureV2"));
        restart();
        launch();
        assertResult(PluginResult.Status.OK, "INIT_SUCCESS", exec("init", new JSONArray()));
        // An equal string after the restart shows the value was read back, not made anew.
        assertEquals(feature, TwidCore.getComponent().getRepository().keyProvider.getDeviceFeatureString(2));
        assertEquals("YOUR_SERVICE_ID", TwidWebCrypto.webInfo.comNo);
        android.database.Cursor webs = TwidCore.getComponent().getRepository().db.query("webs", null, null, null, null, null, null);
        // Two inits over one database still leave a single webs row.
        assertEquals(1, webs.getCount());
        webs.close();
    }

    @Test
    public void initFailureAnswersItsMessageAndLeavesTheSdkUninitialized() {
        File db = activity.getDatabasePath("twidcert2.db");
        // A non-empty directory where the database file should be makes opening it fail, so init
        // takes its error path.
        assertTrue(new File(db, "blocked").mkdirs());
        PluginResult result = exec("init", new JSONArray());
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        // Only checks that a message exists, because its text comes from the underlying failure.
        assertNotNull(result.getStrMessage());
        assertResult(PluginResult.Status.ERROR, "MIDPROXY_NOT_INIT", exec("getVersion", new JSONArray()));
    }

    @Test
    public void setReqParamStoresAllFourOrNothing() throws Exception {
        // The not-initialized check applies to setReqParam too, even for an empty object.
        assertResult(PluginResult.Status.ERROR, "MIDPROXY_NOT_INIT", exec("setReqParam", new JSONArray("[{}]")));
        exec("init", new JSONArray());
        JSONObject param = new JSONObject("{\"birthday\":\"0800101\",\"clauserVer\":\"2\",\"msisdn\":\"0912345678\",\"rocId\":\"A123456789\"}");
        assertResult(PluginResult.Status.OK, "SET_SUCCESS", exec("setReqParam", new JSONArray().put(param)));
        TWIDPlugin plugin = (TWIDPlugin) PageHost.plugins(activity).getPlugin("TWIDPlugin");
        assertEquals("0912345678", plugin.midReqParam.getMsisdn());

        // Changing msisdn and dropping rocId makes the call fail; the asserts after it show the
        // earlier msisdn and rocId are both still stored.
        param.put("msisdn", "0987654321").remove("rocId");
        PluginResult missing = exec("setReqParam", new JSONArray().put(param));
        assertEquals(PluginResult.Status.ERROR.ordinal(), missing.getStatus());
        assertTrue(missing.getStrMessage().contains("rocId"));
        assertEquals("0912345678", plugin.midReqParam.getMsisdn());
        assertEquals("A123456789", plugin.midReqParam.getRocid());
    }

    /** Stores a certificate with the given key; its id. */
    private long storeCert(CertType type, String comNo, String key, boolean pwdSet, int deviceBinding) {
        ContentValues values = new ContentValues();
        values.put("state", CertState.ACTIVE.code);
        values.put("cn", "A123456789");
        // The serial ends with the type code, so certs of different types get different serials.
        values.put("sn", "0A1B" + type.code);
        values.put("issdn", "CN=Test CA,O=Test,C=TW");
        values.put("subdn", "CN=A123456789,C=TW");
        values.put("type", type.code);
        values.put("registered", 0);
        values.put("comno", comNo);
        // Valid from one day back to 365 days ahead (86400000 ms a day), so the cert is current
        // when the test runs.
        values.put("ntb", System.currentTimeMillis() - 86400000L);
        values.put("nta", System.currentTimeMillis() + 86400000L * 365);
        values.put("pwdcached", 0);
        values.put("pwdset", pwdSet ? 1 : 0);
        values.put("key", key);
        values.put("cert", new byte[]{0x30, 0x03, 0x02, 0x01, 0x01});
        values.put("errtry", 0);
        values.put("iserasekey", 0);
        values.put("isdevicebinding", deviceBinding);
        values.put("certkeyusage", 0);
        // Returns the new row id, which the tests pass back to the SDK as the cert id.
        return TwidCore.getComponent().getRepository().db.insert("certs", null, values);
    }

    /** Keeps the result code of a TwidCrypto call. */
    private static class Answer implements TwidCrypto.ResultHandler {
        /**
         * Stays null if the handler is never called.
         */
        String code;

        @Override
        public void onResult(String code, String msg, Map<String, String> data) {
            this.code = code;
        }
    }

    /** selectSignerEx with no password as the app "YOUR_SERVICE_ID"; the result code. */
    private String selectSigner(Answer handler) throws Exception {
        AppInfo app = new AppInfo();
        app.id = 1;
        app.comNo = "YOUR_SERVICE_ID";
        // Set on the shared client so the call runs as app id 1 with this comNo.
        MidClient.twidCrypto.appInfo = app;
        // The call runs on a separate thread, and join waits at most 20000 ms; if no answer has
        // come by then, the code read afterwards is null.
        Thread caller = new Thread(() -> MidClient.twidCrypto.selectSignerEx(activity, "", "", "", 0, 0, handler));
        caller.start();
        caller.join(20000);
        return handler.code;
    }

    @Test
    public void selectSignerExWithAHandlerThatCannotPromptGoesOnWithTheGivenPassword() throws Exception {
        exec("init", new JSONArray());
        // The cert belongs to another comNo and has no key and no password; Answer has none of the
        // confirm or password callbacks, and the call still answers 0.
        storeCert(CertType.OTHER, "ANOTHER_COM", "", false, 0);
        assertEquals("0", selectSigner(new Answer()));
    }

    /** Confirms the cert, sets a device lock when asked and then unlocks it. */
    private class ConfirmingHandler extends Answer implements TwidCrypto.CertConfirmListener {
        @Override
        public void onVerifyDeviceLock(ValueCallback2<Boolean> callback) {
            callback.onValue(true);
        }

        @Override
        public void onSetDeviceLock(ValueCallback2<Boolean> callback) {
            // Marks the shadowed keyguard as secure before reporting success, so a later
            // isDeviceSecure check can see that this callback ran.
            Shadows.shadowOf(activity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
            callback.onValue(true);
        }

        @Override
        public void onRequestPassword(CertDetails certInfo, ValueCallback2<String> callback) {
            // Declines to give a password by answering null.
            callback.onValue(null);
        }

        @Override
        public void onConfirmCert(CertDetails certInfo, ValueCallback2<Boolean> callback) {
            callback.onValue(true);
        }
    }

    @Test
    public void selectSignerExOfAnExternalCertWithoutPasswordAsksForTheDeviceLock() throws Exception {
        exec("init", new JSONArray());
        // A TWID-type cert with a null comNo, an empty key and no password set.
        storeCert(CertType.TWID, null, "", false, 0);
        assertEquals("0", selectSigner(new ConfirmingHandler()));
        // Nothing else in the test makes the keyguard secure, so this shows onSetDeviceLock was
        // called.
        assertTrue(activity.getSystemService(KeyguardManager.class).isDeviceSecure());
    }

    @Test
    public void removingThePasswordOfAKeyBoundToTheFirstDeviceKeyLeavesItOpenable() throws Exception {
        exec("init", new JSONArray());
        CertRepository repository = TwidCore.getComponent().getRepository();
        // Builds a 2048-bit key set from the provider's getDeviceFeature(1, "1234") and stores it
        // with a password set, bound to device key 1.
        String keySet = CertParser.createCsr(2048, "A123456789", repository.keyProvider.getDeviceFeature(1, "1234")).keySet;
        long certId = storeCert(CertType.OTHER, "YOUR_SERVICE_ID", keySet, true, 1);
        // Changing the password from 1234 to null removes it; the checks below show the stored key
        // still opens without one.
        assertTrue(MidClient.twidCrypto.certManager.changeKeyPwd(certId, "1234", null));
        DeviceBoundCert cert = repository.findDeviceBoundCert(certId, true);
        assertTrue(MidClient.twidCrypto.certManager.checkKeyPwd(cert, null));
        assertTrue(CertParser.checkPin(cert.keySet, cert.keyPwd));
    }

    @Test
    public void packageIconFallsBackToTheDefaultWhenThePackageDeclaresNone() throws Exception {
        PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        // An icon id of 0 means the package declares no icon, and loadAppIcon must still return a
        // drawable.
        info.applicationInfo.icon = 0;
        assertNotNull(PackageChooserDialog.loadAppIcon(activity, info));
    }
}
