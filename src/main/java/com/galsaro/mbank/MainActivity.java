package com.galsaro.mbank;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import com.ibm.MFPApplication;
import com.worklight.androidgap.api.WL;
import com.worklight.androidgap.api.WLActionReceiver;
import com.worklight.androidgap.api.WLInitWebFrameworkListener;
import com.worklight.androidgap.api.WLInitWebFrameworkResult;
import com.zenlatec.plugins.IWebView;

import java.math.BigDecimal;

import org.apache.cordova.CordovaActivity;
import org.json.JSONObject;

/**
 * Cordova host activity that starts the WL web framework and passes fast-link intent actions to
 * the page's JavaScript.
 */
public class MainActivity extends CordovaActivity implements WLInitWebFrameworkListener, WLActionReceiver
{
    /** The running activity, read by the plugins. */
    public static MainActivity thisApp;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        thisApp = this;

        /*
        * Check if the Cordova plugin is being used.
        * If so, there is no need to show the splash screen.
        * Cordova will show the splash screen when the activity loads.
        */
        if (!((MFPApplication) getApplication()).hasCordovaSplashscreen()) {
			/*
			* Show the application's splash screen.
			* This method should ideally be called at the earliest moment during the
			* startup process so that the screen appears as soon as possible.
			*/
            WL.getInstance().showSplashScreen(this);
        }

        init();

        //initialize the Mobile Cloud web framework
        WL.getInstance().initializeWebFramework(getApplicationContext(), this);

        // register action receiver
        WL.getInstance().addActionReceiver(this);

        this.adjustDisplay();

        // the IWebView plugin's overlay web view, laid over the page once the window is ready
        IWebView.initExternWebview();
    }

    /**
     * Called by the core framework when adaptor or JavaScript send data to java
     */
    @Override
    public void onActionReceived(String action, JSONObject options) {
        if (action.equals("MFReady")) {
            // The fast link from the launch intent is replayed only once the web side reports it
            // is ready.
            this.runFastLink(getIntent());
        } else if(action.equals("clearWebCache")){ //如果action=="clearWebCache"的話，就會清掉webview的快取
            runOnUiThread(new Runnable() {
                public void run() {
                    appView.clearCache();
                    // Blanking the action makes getFastLinkAction return null, so a later MFReady
                    // does not run the same fast link again.
                    getIntent().setAction("");
                }
            });
        }
    }

    /** Called by the video-call screen every 4 minutes: the page keeps its session alive. */
    public void keepSession() {
        WL.getInstance().sendActionToJS("keepSession", new JSONObject());
    }

    /** A call-stage log entry from the video-call screen, handed to the page. */
    public void videoApplyLog(JSONObject data) {
        WL.getInstance().sendActionToJS("videoApplyLog", data);
    }

    /**
     * @return intent action if it is a fast link action, otherwise null
     */
    private String getFastLinkAction(Intent intent) {
        String run = null;
        String action = intent.getAction();

        if (!TextUtils.isEmpty(action)) {
            // Matching uses contains, not equals, so any action holding one of these codes counts,
            // and the whole action string is returned.
            if (action.contains("MFHQU009") ||
                    action.contains("MDSTX021") ||
                    action.contains("MUGQU033") ||
                    action.contains("MDSTX001") ||
                    action.contains("MDSQU001") ||
                    action.contains("MCCQU002") ||
                    action.contains("MCCQU004") ||
                    action.contains("MBOQU003") ||
                    action.contains("MBOQU004") ||
                    action.contains("WEBCHAT")
                    ) {
                run = action;
            }
        }
        return run;
    }

    @Override
    public void onResume() {
        super.onResume();
        this.adjustDisplay();
    }

    private void adjustDisplay() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // This overrides the density on the shared DisplayMetrics that the rest of the app
            // reads.
            getResources().getDisplayMetrics().density = getAdjustDisplay();
        }
    }

    private float getAdjustDisplay() {

        Configuration configuration = getResources().getConfiguration();
        configuration.fontScale = 1; //0.85 小, 1 正常 1.15 大 1.3 超大

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float shortSide = metrics.widthPixels;
        float height = metrics.heightPixels;
        // shortSide ends up as the shorter one, so rotating the device gives the same density.
        if (shortSide < height) {
            shortSide = metrics.widthPixels;
        } else {
            shortSide = metrics.heightPixels;
        }

        //360 基準
        BigDecimal temp = new BigDecimal(shortSide / 360);
        // Density is the short side over 360 px, floored to two decimals: 1080 gives 3.0, 1000
        // gives 2.77.
        float fixDensity = temp.setScale(2,BigDecimal.ROUND_FLOOR).floatValue();

        // A four-character string means two decimals below 10. 2.77 is floored to 2.7 and becomes
        // 2.75, so such values snap to x.x5.
        if((String.valueOf(fixDensity)).length() == 4){
            temp = new BigDecimal(fixDensity).setScale(1, BigDecimal.ROUND_FLOOR);
            BigDecimal adjData = new BigDecimal(0.05f);
            fixDensity = temp.add(adjData).floatValue();
        }

        return fixDensity;
    }

    @Override
    public void onInitWebFrameworkComplete(WLInitWebFrameworkResult result)
    {
        if (result.getStatusCode()==WLInitWebFrameworkResult.SUCCESS) {
			/*
			 * The web framework has been initialized successfully.
			 * Load the main page.
			 */
            super.loadUrl(WL.getInstance().getMainHtmlFilePath());

            // Sony fix
            String deviceModel = android.os.Build.MODEL;
            String deviceManufacturer = android.os.Build.MANUFACTURER;

            if ("Sony".equals(deviceManufacturer) && ("C6802".equals(deviceModel) || "C6806".equals(deviceModel) || "C6833".equals(deviceModel))) {
                ((WebView) appView.getView()).setInitialScale(320);
            }

            // 低於 Android 5.0 才設定
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

                // HTC_D610x 除外
                if (!("HTC_D610x".equals(deviceModel) && "HTC".equals(deviceManufacturer))) {
                    ((WebView) appView.getView()).setInitialScale((int) (this.getAdjustDisplay() * 100));
                }
            }

            // 固定網頁字型大小，不受手機字型大小影響
            ((WebView) appView.getView()).getSettings().setTextZoom(100);

        } else {
			/*
			 * Something went wrong with Mobile Cloud connectivity.
			 * Handle this here...
			 */
            handleWebFrameworkInitFailure(result);
        }
    }

    private void handleWebFrameworkInitFailure(WLInitWebFrameworkResult result)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        alertDialogBuilder.setTitle(R.string.error);
        alertDialogBuilder.setMessage(result.getMessage());

        // The dialog cannot be dismissed, so its only exit is Close, which finishes the activity.
        alertDialogBuilder.setCancelable(false).create().show();
    }

    void runFastLink(final Intent intent) {

        // appView is a WebView, which must be used on the UI thread. Actions may arrive on another
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String action = getFastLinkAction(intent);
                if (!TextUtils.isEmpty(action)) {
                    // JavaScript, action quoted as a string literal
                    String url = "javascript:GalsaroFastLink.exec(" + JSONObject.quote(action) + ")";

                    // Java
                    appView.loadUrl(url);
                }
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent is passed directly. setIntent is not called, so getIntent() still returns
        // the earlier intent.
        this.runFastLink(intent);
    }
}
