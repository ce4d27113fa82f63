package com.zenlatec.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.galsaro.mbank.MainActivity;

import java.util.Arrays;
import java.util.List;

import org.apache.cordova.PageHost;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class IWebViewTest {
    private static final String PAGE = "https://pay.example/accessible.html";

    /** Starts MainActivity and waits until the overlay has been laid over the page. */
    private static MainActivity ready() throws InterruptedException {
        MainActivity activity = PageHost.build(Intent.ACTION_MAIN).setup().get();
        long end = System.currentTimeMillis() + 30000;
        while (!Boolean.TRUE.equals(IWebView.initFlag) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            PageHost.idleMain();
        }
        assertTrue(IWebView.initFlag);
        return activity;
    }

    private static PluginResult exec(MainActivity activity, String action, Object... args) {
        List<PluginResult> results = PageHost.exec(activity, "IWebView", action, new JSONArray(Arrays.asList(args)), 30000);
        assertEquals(1, results.size());
        PageHost.idleMain();
        return results.get(0);
    }

    private static String overlayLoaded() {
        return shadowOf(IWebView.externWebView).getLastLoadedUrl();
    }

    @Test
    public void openBeforeTheOverlayIsReadyAnswersNonInit() {
        MainActivity activity = PageHost.build(Intent.ACTION_MAIN).create().get();
        IWebView.timer.cancel(); // the window's poll has not found the page's frame yet
        IWebView.handler.removeCallbacksAndMessages(null); // nor will a poll that came due during a slow create
        PluginResult result = exec(activity, "open", PAGE, 0, 0, true);
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertEquals("NonInit", result.getStrMessage());
    }

    @Test
    public void closeBeforeTheOverlayIsReadyLeavesItAlone() {
        MainActivity activity = PageHost.build(Intent.ACTION_MAIN).create().get();
        IWebView.timer.cancel(); // the window's poll has not found the page's frame yet
        IWebView.handler.removeCallbacksAndMessages(null);
        PluginResult result = exec(activity, "close");
        assertEquals("close success", result.getStrMessage());
        assertEquals(View.INVISIBLE, IWebView.externWebView.getVisibility());
    }

    @Test
    public void openLaysTheOverlayOverThePageWithItsMarginsAndButtons() throws Exception {
        MainActivity activity = ready();
        FrameLayout content = (FrameLayout) ((ViewGroup) activity.getWindow().getDecorView()).findViewById(android.R.id.content);
        assertSame(content, IWebView.externWebViewSets.getParent());

        PluginResult result = exec(activity, "open", PAGE, 120, 80, true);
        assertEquals("success", result.getStrMessage());
        assertEquals(PAGE, overlayLoaded());
        assertEquals(View.VISIBLE, IWebView.externWebView.getVisibility());
        FrameLayout.LayoutParams margins = (FrameLayout.LayoutParams) IWebView.externWebViewSets.getLayoutParams();
        assertEquals(120, margins.topMargin);
        assertEquals(80, margins.bottomMargin);
        assertEquals(View.VISIBLE, IWebView.homeButton.btnLayout.getVisibility());
        assertEquals(View.VISIBLE, IWebView.luckyPayBtn.btnLayout.getVisibility());
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS,
                PageHost.webView(activity).getImportantForAccessibility());

        exec(activity, "open", PAGE, 0, 0, false);
        assertEquals(View.GONE, IWebView.homeButton.btnLayout.getVisibility());
        assertEquals(View.GONE, IWebView.luckyPayBtn.btnLayout.getVisibility());
    }

    @Test
    public void closeHidesAndBlanksTheOverlay() throws Exception {
        MainActivity activity = ready();
        exec(activity, "open", PAGE, 0, 0, true);
        PluginResult result = exec(activity, "close");
        assertEquals("close success", result.getStrMessage());
        assertEquals(View.INVISIBLE, IWebView.externWebView.getVisibility());
        assertEquals("about:blank", overlayLoaded());
        assertEquals(View.GONE, IWebView.homeButton.btnLayout.getVisibility());
    }

    @Test
    public void theLoadedPageLearnsUsbDebuggingThenRoot() throws Exception {
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        MainActivity activity = ready();
        exec(activity, "open", PAGE, 0, 0, true);
        WebView overlay = IWebView.externWebView;
        ShadowWebView shadow = shadowOf(overlay);
        shadow.getWebViewClient().onPageFinished(overlay, PAGE);
        assertEquals("javascript:isJBDevice('10')", overlayLoaded());

        exec(activity, "close");
        shadow.getWebViewClient().onPageFinished(overlay, "about:blank");
        assertEquals("about:blank", overlayLoaded());
    }

    @Test
    public void getAccActiveNeedsTheServiceAndTouchExploration() throws Exception {
        MainActivity activity = ready();
        assertEquals("false", exec(activity, "getAccActive").getStrMessage());
        AccessibilityManager am = (AccessibilityManager) activity.getSystemService(Context.ACCESSIBILITY_SERVICE);
        shadowOf(am).setEnabled(true);
        assertEquals("false", exec(activity, "getAccActive").getStrMessage());
        shadowOf(am).setTouchExplorationEnabled(true);
        assertEquals("true", exec(activity, "getAccActive").getStrMessage());
    }

    @Test
    public void buttonsLeaveTheOverlayAndTheLeftOneOpensAccessiblePayOnThePage() throws Exception {
        MainActivity activity = ready();
        exec(activity, "open", PAGE, 0, 0, true);
        IWebView.homeButton.imageBtn.performClick();
        PageHost.idleMain();
        assertEquals(View.INVISIBLE, IWebView.externWebView.getVisibility());
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_YES, PageHost.webView(activity).getImportantForAccessibility());

        exec(activity, "open", PAGE, 0, 0, true);
        IWebView.luckyPayBtn.imageBtn.performClick();
        PageHost.idleMain();
        assertEquals(View.INVISIBLE, IWebView.externWebView.getVisibility());
        assertEquals("javascript:galsaro.accLuckyPay.openAccLuckyPay();", PageHost.lastLoaded(activity));
    }

    @Test
    public void telLinksGoToTheDialerAndTheOverlayStays() throws Exception {
        MainActivity activity = ready();
        exec(activity, "open", PAGE, 0, 0, true);
        WebView overlay = IWebView.externWebView;
        ShadowWebView shadow = shadowOf(overlay);
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(overlay, "tel:0800123456"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:0800123456", dial.getDataString());
        assertEquals(View.VISIBLE, overlay.getVisibility());
    }
}
