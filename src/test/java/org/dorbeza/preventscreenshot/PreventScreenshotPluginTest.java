package org.dorbeza.preventscreenshot;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.WindowManager;

import com.galsaro.mbank.MainActivity;

import java.util.List;

import org.apache.cordova.PageHost;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The plugin's action names are hidden and their encoded literals are empty, so as the code is
 * written the empty action is the one that reaches the first branch: it sets the secure flag.
 */
@RunWith(RobolectricTestRunner.class)
public class PreventScreenshotPluginTest {

    private static int secure(MainActivity activity) {
        return activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE;
    }

    @Test
    public void emptyActionSetsTheSecureFlagAndOtherActionsAnswerAnError() {
        MainActivity activity = PageHost.start(Intent.ACTION_MAIN).get();
        List<PluginResult> results = PageHost.exec(activity, "PreventScreenshotPlugin", "other", new JSONArray(), 30000);
        assertEquals(PluginResult.Status.ERROR.ordinal(), results.get(0).getStatus());
        assertEquals(0, secure(activity));

        results = PageHost.exec(activity, "PreventScreenshotPlugin", "", new JSONArray(), 30000);
        assertEquals(1, results.size());
        assertEquals(PluginResult.Status.OK.ordinal(), results.get(0).getStatus());
        assertEquals(WindowManager.LayoutParams.FLAG_SECURE, secure(activity));
    }
}
