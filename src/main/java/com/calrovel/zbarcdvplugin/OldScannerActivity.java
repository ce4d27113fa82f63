/*
 * A full-screen ZBar camera activity that returns one scanned code to its caller. onCreate builds
 * the scanner view with an optional torch button and asks for the camera permission if it is
 * missing. onResume starts the camera only when the permission is held. A decoded result is put
 * into the result intent under CODE before the activity finishes. A granted permission recreates
 * the activity, so setup runs again with camera access.
 */
package com.calrovel.zbarcdvplugin;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.calrovel.zbarcdvplugin.zbar.Result;
import com.calrovel.zbarcdvplugin.zbar.ZBarScannerView;
import com.galsaro.mbank.MBankAppVariable;
import com.galsaro.mbank.R;

public class OldScannerActivity extends Activity implements ZBarScannerView.ResultHandler {

    public static int REQUEST_CODE = 1;
    public static final int PERMISSION_REQUEST_CODE = 1;

    public ZBarScannerView mScannerView;

    /**
     * Extra key under which handleResult puts the scanned text.
     */
    public static String CODE = "code";

    /**
     * Torch state flipped by the button's listener. It starts false to match the lightflash_off
     * background.
     */
    public boolean flashOn = false;
    public Button flashLight;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        Intent intent = getIntent();
        String title = intent.getStringExtra("title");

        // A missing "title" extra becomes an empty string.
        mScannerView = new ZBarScannerView(this, title == null ? "" : title);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setLayoutParams(
                new ViewGroup.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT
                )
        );
        ll.setGravity(Gravity.CENTER_HORIZONTAL);
        // The top padding is 80 percent of the screen height and pushes the button towards the
        // bottom. With heightPixels 2000 the padding is 1600, and the button below is 200 by 200.
        ll.setPadding(0, 8 * metrics.heightPixels / 10, 0, 0);

        mScannerView.addView(ll);

        // The button is kept in a local; the flashLight field is left unset
        Button flashLight = new Button(this);
        flashLight.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // The MATCH_PARENT values are overwritten right away, which makes the button a square one
        // tenth of the screen height on each side.
        flashLight.getLayoutParams().width = metrics.heightPixels / 10;
        flashLight.getLayoutParams().height = metrics.heightPixels / 10;
        flashLight.setBackgroundResource(R.drawable.lightflash_off);
        flashLight.setContentDescription("手電筒開關");

        // Only mode 1 shows the button. In other modes it is still built and given a listener but
        // never attached.
        if (MBankAppVariable.ZBAR_SCAN_MODE == 1) {
            ll.addView(flashLight);
        }

        setContentView(mScannerView);

        flashLight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag and the background change together, so the icon always shows the state
                // last requested.
                if (!flashOn) {
                    mScannerView.setFlash(true);
                    flashLight.setBackgroundResource(R.drawable.lightflash_on);
                    flashOn = true;
                } else {
                    mScannerView.setFlash(false);
                    flashLight.setBackgroundResource(R.drawable.lightflash_off);
                    flashOn = false;
                }
            }
        });


        // The request is asynchronous. The camera starts only after the grant triggers recreate
        // and onResume then passes its check.
        if (!checkPermission()) {
            requestPermission();// 开始请求权限
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, so without the permission the camera is never started.
        if (checkPermission()) {
            // The handler is set before startCamera so that decoded results reach handleResult.
            mScannerView.setResultHandler(this);
            mScannerView.startCamera();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The camera is stopped whenever the activity leaves the screen.
        mScannerView.stopCamera();
    }

    @Override
    public void handleResult(Result result) {
        Intent intent = new Intent();
        // The caller reads the text under the CODE key with RESULT_OK.
        intent.putExtra(CODE, result.getContents());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private boolean checkPermission() {
        return (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
    }

    private void requestPermission() {
        ActivityCompat.requestPermissions(OldScannerActivity.this, new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Other request codes are ignored. An empty grantResults array means the request was
        // interrupted, and it is ignored too.
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0) {
                    // Only CAMERA was requested, so index 0 is its answer. A denial leaves the
                    // screen open with no camera running.
                    boolean cameraAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    if (cameraAccepted) {
                        this.recreate();
                    }
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The result is set before super so the caller sees RESULT_CANCELED when back is pressed.
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }


}
