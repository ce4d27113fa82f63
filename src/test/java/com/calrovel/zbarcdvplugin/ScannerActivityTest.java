package com.calrovel.zbarcdvplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.galsaro.mbank.MBankAppVariable;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScannerActivityTest.HostCamera.class)
public class ScannerActivityTest {

    /** The host's camera: Robolectric's, remembering the one the screen opened. */
    @Implements(Camera.class)
    public static class HostCamera extends ShadowCamera {
        static Camera opened;

        @Implementation
        protected static Camera open(int cameraId) {
            return opened = ShadowCamera.open(cameraId);
        }
    }

    @Before
    public void setUp() {
        HostCamera.opened = null;
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** A camera preview frame (NV21) of the opened camera's preview size holding a QR code. */
    static byte[] qrFrame(String text) throws Exception {
        Camera.Size size = HostCamera.opened.getParameters().getPreviewSize();
        int side = Math.min(size.width, size.height) / 2;
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 0xFF);
        java.util.Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
        int left = (size.width - qr.getWidth()) / 2, top = (size.height - qr.getHeight()) / 2;
        for (int y = 0; y < qr.getHeight(); y++) {
            for (int x = 0; x < qr.getWidth(); x++) {
                if (qr.get(x, y)) {
                    frame[(top + y) * size.width + left + x] = 0;
                }
            }
        }
        return frame;
    }

    static TextureView find(View v) {
        if (v instanceof TextureView) return (TextureView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextureView t = find(((ViewGroup) v).getChildAt(i));
                if (t != null) return t;
            }
        }
        return null;
    }

    @Test
    public void decodesAQrFrameAndReturnsItsText() throws Exception {
        MBankAppVariable.ZBAR_SCAN_MODE = MBankAppVariable.QRCODE_MODE;
        ScannerActivity activity = Robolectric.buildActivity(ScannerActivity.class,
                new Intent().putExtra("title", "Pay")).setup().get();
        TextureView tv = find(activity.galsaroScannerQRcodeView);
        System.out.println("tv " + tv + " " + tv.getWidth() + "x" + tv.getHeight());
        tv.setSurfaceTexture(new SurfaceTexture(0));
        tv.getSurfaceTextureListener().onSurfaceTextureAvailable(tv.getSurfaceTexture(), tv.getWidth(), tv.getHeight());
        waitFor(() -> activity.galsaroScannerQRcodeView.getBarcodeView().isPreviewActive());
        byte[] frame = qrFrame("TWQRP://pay?amount=100");
        waitFor(() -> {
            shadowOf(HostCamera.opened).invokePreviewCallback(frame);
            return activity.isFinishing();
        });
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("TWQRP://pay?amount=100", shadowOf(activity).getResultIntent().getStringExtra("code"));
    }
}
