/*
 * A camera activity that scans a code with a layout-based GalsaroScannerQRcodeView and returns the
 * text to its caller. MBankAppVariable.ZBAR_SCAN_MODE selects the default title, the scanner's
 * layout weight, single or continuous decoding, and whether the torch button is visible. onResume
 * resumes the scanner only when the camera permission is held, and onPause pauses it. Each decode
 * callback pauses the scanner, stores the text under CODE with RESULT_OK and finishes. When the
 * permission is granted, the activity is recreated.
 */
package com.calrovel.zbarcdvplugin;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.calrovel.zbarcdvplugin.GalsaroScsnView.GalsaroScannerQRcodeView;
import com.calrovel.zbarcdvplugin.zbar.Result;
import com.calrovel.zbarcdvplugin.zbar.ZBarScannerView;
import com.galsaro.mbank.MBankAppVariable;
import com.galsaro.mbank.R;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;

public class ScannerActivity extends Activity implements ZBarScannerView.ResultHandler {

    /**
     * A public mutable static. Nothing in this class reads it.
     */
    public static int REQUEST_CODE = 1;
    public static final int PERMISSION_REQUEST_CODE = 1;

    /**
     * Result extra key used by both decode callbacks and by handleResult.
     */
    public static String CODE = "code";

    /**
     * Torch state toggled by btnLight. It starts false.
     */
    public boolean flashOn = false;

    public GalsaroScannerQRcodeView galsaroScannerQRcodeView;

    public View vClose;
    public TextView tvTitle;
    public Button btnLight;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        Intent intent = getIntent();
        String title = intent.getStringExtra("title");

        // The layout must supply vClose, tvTitle, scanQRCodeView and btnLight, because every one
        // of them is dereferenced below.
        setContentView(R.layout.activity_scanqr);
        vClose = findViewById(R.id.vClose);
        vClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing here without setResult leaves the result at the Activity default,
                // RESULT_CANCELED.
                ScannerActivity.this.finish();
            }
        });
        tvTitle = findViewById(R.id.tvTitle);
        galsaroScannerQRcodeView = findViewById(R.id.scanQRCodeView);
        btnLight = findViewById(R.id.btnLight);

        btnLight.setContentDescription("手電筒開關");
        // A mode other than 0, 1 or 2 starts no decoding and keeps the layout's own title text and
        // button visibility.
        if (MBankAppVariable.ZBAR_SCAN_MODE == 0) {
            tvTitle.setText(title == null ? "請掃描Bar Code" : title);
            // The cast requires the scanner's parent to be a LinearLayout, or it throws
            // ClassCastException.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) galsaroScannerQRcodeView.getLayoutParams();
            params.weight = 1.0f;
            galsaroScannerQRcodeView.setLayoutParams(params);
            // decodeSingle delivers one result to barcodeCallbackSingle.
            galsaroScannerQRcodeView.decodeSingle(barcodeCallbackSingle);
            btnLight.setVisibility(View.GONE);
        } else if (MBankAppVariable.ZBAR_SCAN_MODE == 1) {
            tvTitle.setText(title == null ? "請掃描QR Code" : title);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) galsaroScannerQRcodeView.getLayoutParams();
            // Mode 1 gives the scanner weight 3 instead of 1, a larger share of the free space for
            // QR codes.
            params.weight = 3.0f;
            galsaroScannerQRcodeView.setLayoutParams(params);
            galsaroScannerQRcodeView.decodeSingle(barcodeCallbackSingle);
            btnLight.setVisibility(View.VISIBLE);
        } else if (MBankAppVariable.ZBAR_SCAN_MODE == 2) {
            tvTitle.setText(title == null ? "請掃描Bar Code" : title);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) galsaroScannerQRcodeView.getLayoutParams();
            params.weight = 1.0f;
            galsaroScannerQRcodeView.setLayoutParams(params);
            // Continuous decoding would report every code found. The callback, however, pauses and
            // finishes on the first one.
            galsaroScannerQRcodeView.decodeContinuous(barcodeCallbackContinuous);
            btnLight.setVisibility(View.GONE);
        }


        // Attached in every mode, but the button is only visible in mode 1.
        btnLight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!flashOn) {
                    // The torch and the button icon are switched together, and flashOn records the
                    // new state.
                    galsaroScannerQRcodeView.setTorchOn();
                    btnLight.setBackgroundResource(R.drawable.lightflash_on);
                    flashOn = true;
                } else {
                    galsaroScannerQRcodeView.setTorchOff();
                    btnLight.setBackgroundResource(R.drawable.lightflash_off);
                    flashOn = false;
                }
            }
        });


        // Permission is requested asynchronously. A grant triggers recreate in
        // onRequestPermissionsResult.
        if (!checkPermission()) {
            requestPermission();// 开始请求权限
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (checkPermission()) {
            // Without the permission, the scanner stays paused.
            galsaroScannerQRcodeView.resume();
        }
    }

    @Override
    public void onPause() {
        // The camera is released before the activity pauses, and onResume reopens it.
        galsaroScannerQRcodeView.pause();
        super.onPause();
    }

    @Override
    public void handleResult(Result result) {
        Intent intent = new Intent();
        intent.putExtra(CODE, result.getContents());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private boolean checkPermission() {
        return (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
    }

    private void requestPermission() {
        ActivityCompat.requestPermissions(ScannerActivity.this, new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Empty grantResults, from an interrupted request, and other request codes change
            // nothing.
            case PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0) {
                    boolean cameraAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    if (cameraAccepted) {
                        // Recreating reruns onCreate and onResume, which now pass the permission
                        // check and resume the scanner.
                        this.recreate();
                    }
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Set before super so the caller gets RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }

    // the action of this will execute when the single decode
    public BarcodeCallback barcodeCallbackSingle = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            // Pausing first stops the camera so that no more decodes arrive while the activity
            // finishes.
            galsaroScannerQRcodeView.pause();
            Intent intent = new Intent();
            intent.putExtra(CODE, result.getText());
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };

    // the action of this will execute when the continuous decode
    public BarcodeCallback barcodeCallbackContinuous = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            // In continuous mode this pause is what stops further callbacks after the first code.
            // Only the first scanned text is returned.
            galsaroScannerQRcodeView.pause();
            Intent intent = new Intent();
            intent.putExtra(CODE, result.getText());
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };


}
