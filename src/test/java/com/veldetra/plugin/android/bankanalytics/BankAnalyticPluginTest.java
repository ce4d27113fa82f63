/*
 * Tests that BankAnalyticPlugin calls, run through PageHost on a started MainActivity, reach the
 * FirebaseAnalytics instance for that context by checking the fields it records. setUserID and
 * setCustomProperty pass their strings through. logEvent turns its JSON text into a Bundle.
 * Scalars and arrays become strings, and nested objects become nested Bundles. Parameters that are
 * not a JSON object log nothing, yet the call still answers OK.
 */
package com.veldetra.plugin.android.bankanalytics;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;

import com.galsaro.mbank.MainActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Arrays;
import java.util.List;

import org.apache.cordova.PageHost;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BankAnalyticPluginTest {
    private MainActivity activity;
    private FirebaseAnalytics analytics;

    @Before
    public void start() {
        // Each test starts a new MainActivity to host the plugin and takes analytics for that same
        // context.
        activity = PageHost.start(Intent.ACTION_MAIN).get();
        analytics = FirebaseAnalytics.getInstance(activity);
    }

    private void execOk(String action, Object... args) {
        // Arguments go into the JSONArray in order; the call must give exactly one result within
        // the 30000 limit, and its int status is compared to the OK ordinal.
        List<PluginResult> results = PageHost.exec(activity, "BankAnalyticPlugin", action, new JSONArray(Arrays.asList(args)), 30000);
        assertEquals(1, results.size());
        assertEquals(PluginResult.Status.OK.ordinal(), results.get(0).getStatus());
    }

    @Test
    public void setUserIdReachesAnalytics() {
        execOk("setUserID", "C120034");
        assertEquals("C120034", analytics.userId);
    }

    @Test
    public void setCustomPropertyReachesAnalytics() {
        execOk("setCustomProperty", "member_level", "gold");
        assertEquals("gold", analytics.userProperties.get("member_level"));
    }

    @Test
    public void logEventTurnsTheJsonIntoStringBundlesNestedAsTheObjects() {
        // The parameters arrive as one JSON string: 500 becomes "500", true becomes "true", [1,2]
        // stays "[1,2]" and the object "to" becomes its own Bundle.
        execOk("logEvent", "transfer_done", "{\"amount\":500,\"to\":{\"bank\":\"012\",\"own\":true},\"tags\":[1,2]}");
        // Takes the most recently logged event.
        Pair<String, Bundle> event = analytics.events.get(analytics.events.size() - 1);
        assertEquals("transfer_done", event.first);
        assertEquals("500", event.second.getString("amount"));
        assertEquals("[1,2]", event.second.getString("tags"));
        Bundle to = event.second.getBundle("to");
        assertEquals("012", to.getString("bank"));
        assertEquals("true", to.getString("own"));
    }

    @Test
    public void logEventWithParamsThatAreNoJsonObjectLogsNothingYetAnswersSuccess() {
        // Counts the events first so the test checks only that none was added.
        int logged = analytics.events.size();
        execOk("logEvent", "broken", "not json");
        assertEquals(logged, analytics.events.size());
    }
}
