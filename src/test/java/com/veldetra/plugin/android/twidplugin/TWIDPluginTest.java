package com.veldetra.plugin.android.twidplugin;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.galsaro.mbank.MainActivity;
import com.welnotix.mid.MidProxy;
import com.welnotix.mid.cert.MidClient;
import com.welnotix.twid.component.TwidCore;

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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TWIDPluginTest {
    private MainActivity activity;

    @Before
    public void start() {
        Security.addProvider(new AndroidKeyStoreProvider());
        activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).setClassName("com.galsaro.mbank", MainActivity.class.getName())).setup().get();
        PageHost.idleMain();
    }

    @After
    public void reset() {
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
}
