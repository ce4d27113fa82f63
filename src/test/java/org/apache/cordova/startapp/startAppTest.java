package org.apache.cordova.startapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.galsaro.mbank.MainActivity;

import java.util.Arrays;
import java.util.List;

import org.apache.cordova.PageHost;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class startAppTest {
    private static final String WALLET = "com.example.wallet";
    private MainActivity activity;

    @Before
    public void start() {
        activity = PageHost.start(Intent.ACTION_MAIN).get();
        // another app on the phone, with a launcher screen and a second screen
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        ComponentName launcher = new ComponentName(WALLET, WALLET + ".Home");
        pm.addActivityIfNotPresent(launcher);
        pm.addActivityIfNotPresent(new ComponentName(WALLET, WALLET + ".Pay"));
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(launcher, filter);
    }

    private PluginResult exec(String action, Object... args) {
        List<PluginResult> results = PageHost.exec(activity, "startApp", action, new JSONArray(Arrays.asList(args)), 30000);
        assertEquals(1, results.size());
        return results.get(0);
    }

    @Test
    public void checkAnswersWhetherTheAppIsInstalled() {
        assertEquals(PluginResult.Status.OK.ordinal(), exec("check", WALLET).getStatus());
        PluginResult absent = exec("check", "com.example.absent");
        assertEquals(PluginResult.Status.ERROR.ordinal(), absent.getStatus());
        assertTrue(absent.getStrMessage().contains("NameNotFoundException"));
    }

    @Test
    public void startLaunchesTheAppsLauncherScreen() {
        assertEquals(PluginResult.Status.OK.ordinal(), exec("start", WALLET).getStatus());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName(WALLET, WALLET + ".Home"), started.getComponent());
        assertNull(started.getExtras());
    }

    @Test
    public void startWithAnActivityOpensThatScreenWithTheExtra() {
        assertEquals(PluginResult.Status.OK.ordinal(), exec("start", WALLET, WALLET + ".Pay", "order", "A-17").getStatus());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName(WALLET, WALLET + ".Pay"), started.getComponent());
        assertEquals("A-17", started.getStringExtra("order"));
    }

    @Test
    public void startOfAnAbsentAppAnswersTheError() {
        PluginResult result = exec("start", "com.example.absent");
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertTrue(result.getStrMessage().startsWith("java.lang.NullPointerException"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
