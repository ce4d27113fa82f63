/*
 * Robolectric tests that start MainActivity through PageHost with a chosen intent action and read
 * back the last URL its web view loaded. The action is kept as a fast-link code. It runs only
 * after the page sends "MFReady", as a GalsaroFastLink.exec call. A "clearWebCache" action clears
 * the cache and drops that pending code. Intent.ACTION_MAIN carries no code. A failed framework
 * start shows a non-cancelable error dialog whose close button finishes the activity.
 */
package com.galsaro.mbank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import com.worklight.androidgap.api.WL;
import com.worklight.androidgap.api.WLInitWebFrameworkResult;

import org.apache.cordova.PageHost;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Idles the main thread before reading, so loads queued by the activity have happened; each
     * assertion on a URL goes through here for that reason.
     */
    private String loaded(MainActivity activity) {
        PageHost.idleMain();
        return PageHost.lastLoaded(activity);
    }

    @Test
    public void startLoadsTheMainPageWithFixedTextZoom() {
        MainActivity activity = PageHost.start(Intent.ACTION_MAIN).get();
        // The static thisApp field points at the instance that was just started.
        assertEquals(activity, MainActivity.thisApp);
        assertEquals("file:///android_asset/www/index.html", loaded(activity));
        WebView view = PageHost.webView(activity);
        // A text zoom of 100 percent keeps the page at its own font size.
        assertEquals(100, view.getSettings().getTextZoom());
    }

    @Test
    public void frameworkFailureShowsAFixedDialogWhoseCloseFinishes() {
        MainActivity activity = PageHost.start(Intent.ACTION_MAIN).get();
        // The result's message, "no server", becomes the dialog body while the title comes from
        // R.string.error.
        activity.onInitWebFrameworkComplete(
                new WLInitWebFrameworkResult(WLInitWebFrameworkResult.FAILURE_INTERNAL, "no server"));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ShadowAlertDialog shown = shadowOf(dialog);
        assertEquals(activity.getString(R.string.error), shown.getTitle());
        assertEquals("no server", shown.getMessage());
        // Because the dialog is not cancelable, its negative button is the only way out, and that
        // button finishes the activity.
        assertFalse(shown.isCancelable());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        PageHost.idleMain();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fastLinkRunsOnceThePageIsReady() {
        // Any action other than ACTION_MAIN is taken as the fast-link code and waits for the page.
        MainActivity activity = PageHost.start("com.galsaro.mbank.MDSTX021").get();
        // Reads the first load, the page itself, so the next read shows only what MFReady caused.
        loaded(activity);
        WL.getInstance().sendActionToNative("MFReady", new JSONObject());
        assertEquals("javascript:GalsaroFastLink.exec(\"com.galsaro.mbank.MDSTX021\")", loaded(activity));
    }

    @Test
    public void clearWebCacheClearsAndDropsThePendingFastLink() {
        MainActivity activity = PageHost.start("MFHQU009").get();
        String page = loaded(activity);
        WL.getInstance().sendActionToNative("clearWebCache", new JSONObject());
        PageHost.idleMain();
        assertTrue(shadowOf(PageHost.webView(activity)).wasClearCacheCalled());
        WL.getInstance().sendActionToNative("MFReady", new JSONObject());
        // After the cache clear, MFReady loads nothing new, so the last URL is still the page.
        assertEquals(page, loaded(activity));
    }

    @Test
    public void actionWithoutACodeGetsNothingAndANewIntentRunsAtOnce() {
        ActivityController<MainActivity> controller = PageHost.start(Intent.ACTION_MAIN);
        MainActivity activity = controller.get();
        String page = loaded(activity);
        WL.getInstance().sendActionToNative("MFReady", new JSONObject());
        // ACTION_MAIN leaves no code, so MFReady adds no javascript load.
        assertEquals(page, loaded(activity));

        // The page has already reported ready, so the new intent's action runs at once without a
        // second MFReady.
        controller.newIntent(new Intent(activity, MainActivity.class).setAction("WEBCHAT"));
        assertEquals("javascript:GalsaroFastLink.exec(\"WEBCHAT\")", loaded(activity));
    }
}
