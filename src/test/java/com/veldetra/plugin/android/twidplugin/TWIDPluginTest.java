package com.veldetra.plugin.android.twidplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.galsaro.mbank.MainActivity;
import com.welnotix.mid.MidProxy;
import com.welnotix.mid.cert.MidClient;
import com.welnotix.twid.TwidWebCrypto;
import com.welnotix.twid.component.TwidCore;

import java.io.File;

import java.security.Security;
import java.util.List;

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

@RunWith(RobolectricTestRunner.class)
public class TWIDPluginTest {
    private MainActivity activity;

    @Before
    public void start() {
        Security.addProvider(new AndroidKeyStoreProvider());
        launch();
    }

    private void launch() {
        activity = PageHost.start(Intent.ACTION_MAIN).get();
    }

    @After
    public void reset() {
        restart();
    }

    private void restart() {
        // the SDK keeps its state in statics, as one process would
        MidProxy.core = null;
        MidClient.twidCrypto = null;
        TwidCore.component = null;
    }

    private PluginResult exec(String action, JSONArray args) {
        List<PluginResult> results = PageHost.exec(activity, "TWIDPlugin", action, args, 20000);
        assertEquals(1, results.size());
        return results.get(0);
    }

    private static void assertResult(PluginResult.Status status, String message, PluginResult result) {
        assertEquals(status.ordinal(), result.getStatus());
        assertEquals(message, result.getStrMessage());
    }

    @Test
    public void initStartsTheSdkOnceAndGetVersionNeedsIt() {
        assertResult(PluginResult.Status.ERROR, "MIDPROXY_NOT_INIT", exec("getVersion", new JSONArray()));
        assertResult(PluginResult.Status.OK, "INIT_SUCCESS", exec("init", new JSONArray()));
        assertResult(PluginResult.Status.OK, "ALREADY_INIT", exec("init", new JSONArray()));
        assertResult(PluginResult.Status.OK, "S1.24", exec("getVersion", new JSONArray()));
        assertEquals(1, MidClient.errCodeType);
    }

    @Test
    public void initKeepsTheDatabaseAndDeviceKeyAcrossARestart() {
        assertResult(PluginResult.Status.OK, "INIT_SUCCESS", exec("init", new JSONArray()));
        String feature = TwidCore.getComponent().getService().settings.getDeviceFeatureString(2);
        assertTrue(activity.getSharedPreferences("com.welnotix.twid.crypto.TwidKeyProviderImpl", 0).contains("deviceFeatureV2"));
        restart();
        launch();
        assertResult(PluginResult.Status.OK, "INIT_SUCCESS", exec("init", new JSONArray()));
        assertEquals(feature, TwidCore.getComponent().getService().settings.getDeviceFeatureString(2));
        assertEquals("YOUR_SERVICE_ID", TwidWebCrypto.webInfo.comNo);
        android.database.Cursor webs = TwidCore.getComponent().getService().db.query("webs", null, null, null, null, null, null);
        assertEquals(1, webs.getCount());
        webs.close();
    }

    @Test
    public void initFailureAnswersItsMessageAndLeavesTheSdkUninitialized() {
        File db = activity.getDatabasePath("twidcert2.db");
        assertTrue(new File(db, "blocked").mkdirs());
        PluginResult result = exec("init", new JSONArray());
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertNotNull(result.getStrMessage());
        assertResult(PluginResult.Status.ERROR, "MIDPROXY_NOT_INIT", exec("getVersion", new JSONArray()));
    }

    @Test
    public void setReqParamStoresAllFourOrNothing() throws Exception {
        assertResult(PluginResult.Status.ERROR, "MIDPROXY_NOT_INIT", exec("setReqParam", new JSONArray("[{}]")));
        exec("init", new JSONArray());
        JSONObject param = new JSONObject("{\"birthday\":\"0800101\",\"clauserVer\":\"2\",\"msisdn\":\"0912345678\",\"rocId\":\"A123456789\"}");
        assertResult(PluginResult.Status.OK, "SET_SUCCESS", exec("setReqParam", new JSONArray().put(param)));
        TWIDPlugin plugin = (TWIDPlugin) PageHost.plugins(activity).getPlugin("TWIDPlugin");
        assertEquals("0912345678", plugin.midReqParam.getMsisdn());

        param.put("msisdn", "0987654321").remove("rocId");
        PluginResult missing = exec("setReqParam", new JSONArray().put(param));
        assertEquals(PluginResult.Status.ERROR.ordinal(), missing.getStatus());
        assertTrue(missing.getStrMessage().contains("rocId"));
        assertEquals("0912345678", plugin.midReqParam.getMsisdn());
        assertEquals("A123456789", plugin.midReqParam.getRocid());
    }
}
