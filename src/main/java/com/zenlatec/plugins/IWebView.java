/*
 * A Cordova plugin that lays a second WebView over part of the activity's content area, with two
 * image buttons, and lets page JavaScript open, close and query it. initExternWebview builds the
 * hidden overlay WebView and starts a 250 ms timer that waits until the content frame can be
 * found; it then attaches the container, creates both buttons and sets initFlag. While initFlag is
 * false, "open" answers with an error. Opening loads the URL, sets top and bottom margins, shows
 * the overlay and hides the main web view from accessibility services; closing blanks and hides
 * the overlay. All of these views live in static fields shared with the two button classes.
 */
package com.zenlatec.plugins;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.galsaro.mbank.MainActivity;
import com.ibm.deviceDetection.Root;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class IWebView extends CordovaPlugin {
    @SuppressLint("StaticFieldLeak")
    public static CordovaWebView mainWebView;
    @SuppressLint("StaticFieldLeak")
    public static WebView externWebView;
    /**
     * The container holds externWebView and both button wrappers. It is the view attached to the
     * content frame, and the one whose margins setExternalPosition changes.
     */
    public static RelativeLayout externWebViewSets;

    // polls until the activity layout is ready to host the external web view
    public static final Handler handler = new Handler();
    /**
     * Created by startTimer and cancelled by the task itself once setup succeeds.
     */
    public static Timer timer;
    public static TimerTask timerTask;

    public static CustomButton_R homeButton;
    public static CustomButton_L luckyPayBtn;
    /**
     * Two characters, USB debugging first and root second. For example, USB debugging on and not
     * rooted gives "10". It is built once in initialize and handed to every non-blank page the
     * overlay finishes loading.
     */
    public static String rootDebugFlag;
    /**
     * A boxed flag: initExternWebview sets it false, and the timer task sets it true after
     * attaching the overlay. The "open" and "close" actions unbox it.
     */
    public static Boolean initFlag;

    public final String ACTION_OPEN_URL = "open";
    public final String ACTION_GET_ACC = "getAccActive";
    public final String ACTION_CLOSE = "close";

    public Root rootCheckObj = new Root();

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // Kept static so the buttons and the app-scheme redirect can reset the main view's
        // accessibility importance.
        mainWebView = webView;

        boolean isRooted = rootCheckObj.isDeviceRooted();
        boolean isUSBExist = rootCheckObj.isUSBDebugMode();

        rootDebugFlag = "";
        rootDebugFlag = rootDebugFlag + (isUSBExist ? "1" : "0");
        rootDebugFlag = rootDebugFlag + (isRooted ? "1" : "0");
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals(ACTION_OPEN_URL)) {
            if (initFlag) {
                String url = args.getString(0);
                this.loadURL(url);

                int top = args.getInt(1);
                int bottom = args.getInt(2);
                this.setExternalPosition(top, bottom);

                boolean homeFlag = args.getBoolean(3);
                this.setExternalVisibility(homeFlag);
                callbackContext.success("success");

                // Hides the main web view and its descendants from screen readers so focus stays
                // on the overlay. The two button handlers and the app-scheme redirect set it back
                // to YES.
                mainWebView.getView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            } else {
                callbackContext.error("NonInit");
            }

            return true;
        } else if (action.equals(ACTION_GET_ACC)) {
            // The answer is always sent through success, as the string "true" or "false".
            if (this.getAccActive()) {
                callbackContext.success("true");
            } else {
                callbackContext.success("false");
            }

            return true;
        } else if (action.equals(ACTION_CLOSE)) {
            try {
                // Before initialization there is no overlay or buttons to hide.
                if (initFlag) {
                    setExternalInVisibility();
                }
                callbackContext.success("close success");
            } catch (Exception e) {
                Log.e("IWebViewLog", "ACTION_CLOSE Fail" + e.getMessage());
                callbackContext.error(e.getMessage());
            }

            return true;
        } else return false;
    }

    /**
     * Returns true only when accessibility is on and touch exploration, the mode screen readers
     * use, is active; either one alone gives false.
     */
    public boolean getAccActive() {
        AccessibilityManager am = (AccessibilityManager) MainActivity.thisApp.getSystemService(Context.ACCESSIBILITY_SERVICE);

        boolean accessibilityEnabled = am.isEnabled();
        boolean touchExplorationEnabled = am.isTouchExplorationEnabled();

        return accessibilityEnabled && touchExplorationEnabled;
    }

    /**
     * Posted to the UI thread because it changes layout. FrameLayout params match the container's
     * parent, the content frame. The container fills that frame's width, and its top and bottom
     * are inset by the given pixel margins.
     */
    public void setExternalPosition(int top, int bottom) {
        MainActivity.thisApp.runOnUiThread(new Runnable() {
            public void run() {
                FrameLayout.LayoutParams layParams = new FrameLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                layParams.setMargins(0, top, 0, bottom);
                externWebViewSets.setLayoutParams(layParams);
            }
        });
    }

    /**
     * Must run before "open" can succeed: it resets initFlag to false and starts polling for the
     * content frame. The WebView stays invisible until setExternalVisibility runs.
     */
    public static void initExternWebview() {
        initFlag = false;

        externWebView = new WebView(MainActivity.thisApp);
        externWebView.setVisibility(View.INVISIBLE);

        // for javascript work
        externWebView.getSettings().setJavaScriptEnabled(true);

        //for android and javascript interactive
        IWebView.initJSInterface();

        // for javascript alert & confirm popups work
        IWebView.initJsPopup();

        // for webViewClient work
        externWebView.setWebViewClient(new WebViewClient());
        externWebView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        IWebView.startTimer();
    }

    public static void initJSInterface() {
        // Scripts in the overlay page can reach the JSInterface object as window.mbankAPP.
        externWebView.addJavascriptInterface(new JSInterface(), "mbankAPP");
    }

    /**
     * Replaces the WebView's default alert and confirm handling with native dialogs. Returning
     * true tells the WebView the dialog is handled, and the page script waits until result.confirm
     * or result.cancel runs. Because the dialogs cannot be cancelled, one of their buttons must be
     * pressed.
     */
    public static void initJsPopup() {
        externWebView.setWebChromeClient(new WebChromeClient() {
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                new AlertDialog.Builder(view.getContext())
                    .setTitle("提示")
                    .setMessage(message)
                    .setPositiveButton("確認", new AlertDialog.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    })
                    .setCancelable(false)
                    .create()
                    .show();

                return true;
            }

            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                new AlertDialog.Builder(view.getContext())
                    .setTitle("提示")
                    .setMessage(message)
                    .setPositiveButton("確認", new AlertDialog.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    })
                    .setNegativeButton("取消", new AlertDialog.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.cancel();
                        }
                    })
                    .setCancelable(false)
                    .create()
                    .show();
                return true;
            }
        });
    }

    public static void startTimer() {
        timer = new Timer();
        initializeTimerTask();
        // The first tick comes after 250 ms, then one every 250 ms until the task cancels the
        // timer.
        timer.schedule(timerTask, 250, 250);
    }

    public static void initializeTimerTask() {
        timerTask = new TimerTask() {
            public void run() {
                 // Timer ticks run on a background thread, so view work is posted to the handler.
                 // Ticks already queued when setup succeeds find initFlag true and do nothing.
                 handler.post(new Runnable() {
                     public void run() {
                         if (!initFlag) {
                             try {
                                 if (MainActivity.thisApp.getWindow().getDecorView() instanceof ViewGroup) {
                                     // Assumes the decor view's first child is a LinearLayout
                                     // whose second child is the content FrameLayout. If that
                                     // hierarchy is not ready, the cast or lookup throws, the
                                     // empty catch absorbs it, and the next tick tries again.
                                     FrameLayout contentFrame = (FrameLayout) ((LinearLayout)((ViewGroup) MainActivity.thisApp.getWindow().getDecorView()).getChildAt(0)).getChildAt(1);

                                     // all view group for external web view
                                     externWebViewSets = new RelativeLayout(MainActivity.thisApp);
                                     externWebViewSets.addView(externWebView);

                                     // The buttons are created only after externWebViewSets
                                     // exists, because their constructors add themselves to it.
                                     homeButton = new CustomButton_R();
                                     luckyPayBtn = new CustomButton_L();
                                     contentFrame.addView(externWebViewSets);

                                     initFlag = true;
                                     timer.cancel();
                                 }
                             } catch (Exception e) {

                             }
                         }
                     }
                 });
            }
        };
    }

    public void loadURL(String url)
    {
        MainActivity.thisApp.runOnUiThread(new Runnable() {
            public void run() {
                externWebView.loadUrl(url);

                // A new client is installed on every load, with the same handling each time.
                externWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // Closing loads about:blank, so that page is skipped and the device flag
                        // goes only to real pages. For example, with the flag "01" the page runs
                        // isJBDevice('01').
                        if (!"about:blank".equals(url)) {
                            String pageLoadUrl = "javascript:isJBDevice('" + rootDebugFlag + "')";
                            externWebView.loadUrl(pageLoadUrl);
                        }
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url){
                        // tel: links are handed to whichever app handles ACTION_VIEW for the
                        // number, instead of loading in the WebView.
                        if (url.startsWith("tel:")) {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            MainActivity.thisApp.startActivity(intent);

                            return true;
                        }

                        // URLs with this scheme prefix, in any letter case, are handed to another
                        // activity. The overlay is then hidden and blanked, and the main view
                        // becomes readable to accessibility services again.
                        if (url.toLowerCase().startsWith("fubonmbank")) {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            MainActivity.thisApp.startActivity(intent);

                            IWebView.getExternWebview().setVisibility(View.INVISIBLE);
                            IWebView.getExternWebview().loadUrl("about:blank", null);

                            mainWebView.getView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);

                            return true;
                        }

                        // Other URLs get the default behaviour, so the overlay loads them itself.
                        return super.shouldOverrideUrlLoading(view, url);
                    }
                });
            }
        });
    }

    /**
     * The web view is always made visible; show only decides whether the two buttons appear, and
     * they always change together.
     */
    public void setExternalVisibility(final boolean show) {
        MainActivity.thisApp.runOnUiThread(new Runnable() {
            public void run() {
                externWebView.setVisibility(View.VISIBLE);

                if (show) {
                    homeButton.showBtn();
                    luckyPayBtn.showBtn();
                } else {
                    homeButton.hideBtn();
                    luckyPayBtn.hideBtn();
                }
            }
        });
    }

    /**
     * Static so the button handlers can call it. Loading about:blank drops the current page, and
     * onPageFinished skips that URL, so no flag is sent to it.
     */
    public static void setExternalInVisibility() {
        MainActivity.thisApp.runOnUiThread(new Runnable() {
            public void run() {
                externWebView.setVisibility(View.INVISIBLE);
                externWebView.loadUrl("about:blank", null);

                homeButton.hideBtn();
                luckyPayBtn.hideBtn();
            }
        });
    }

    public static WebView getExternWebview() {
        return externWebView;
    }
}
