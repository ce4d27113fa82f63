/*
 * Tests the two scanner screens under Robolectric with a shadowed camera that keeps the camera a
 * screen opened. setUp registers a back camera and grants camera permission. The scanner and
 * oldScanner helpers set the static scan mode, build the screen and then do the host's part of
 * giving its preview a surface. scan feeds a QR frame to that camera's preview callback until the
 * screen finishes. Both HostCamera.opened and MBankAppVariable.ZBAR_SCAN_MODE are static, so each
 * test resets or sets them before it builds a screen.
 */
package com.calrovel.zbarcdvplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.galsaro.mbank.MBankAppVariable;
import com.calrovel.zbarcdvplugin.GalsaroScsnView.GalsaroViewfinderView;
import com.galsaro.mbank.R;
import com.galsaro.mbank.StartExample;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScannerScreensTest.HostCamera.class)
public class ScannerScreensTest {

    /** The host's camera: Robolectric's, remembering the one a screen opened. */
    @Implements(Camera.class)
    public static class HostCamera extends ShadowCamera {
        /**
         * Static because Camera.open is static and the tests read the camera after the screen
         * opened it. setUp clears it, so a test in which no screen opens the camera sees null.
         */
        static Camera opened;

        @Implementation
        protected static Camera open(int cameraId) {
            // Robolectric's own open builds the camera. Declaring off and torch as supported flash
            // modes gives the torch tests two modes they can wait for.
            opened = ShadowCamera.open(cameraId);
            shadowOf(opened.getParameters()).setSupportedFlashModes(
                    Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
            return opened;
        }
    }

    /**
     * The text the frame carries; scan checks that the result intent returns this same string
     * under ScannerActivity.CODE.
     */
    private static final String CODE = "TWQRP://pay?amount=100";

    @Before
    public void setUp() {
        HostCamera.opened = null;
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        // Granted by default; the permission test denies it again before it builds its screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls for at most 30 seconds, idling the main looper and sleeping 20 ms between checks.
        // The final assert checks once more, so the test fails only if the condition still does
        // not hold after the wait.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Feeds the QR frame to the opened camera until the screen finishes with it. */
    private static void scan(Activity activity) throws Exception {
        // The frame is built once for the opened camera and fed again on every poll, so the screen
        // keeps getting frames until it finishes; the asserts then check a RESULT_OK result
        // carrying CODE.
        byte[] frame = StartExample.Session.frame(HostCamera.opened, CODE);
        waitFor(() -> {
            shadowOf(HostCamera.opened).invokePreviewCallback(frame);
            return activity.isFinishing();
        });
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(CODE, shadowOf(activity).getResultIntent().getStringExtra(ScannerActivity.CODE));
    }

    /**
     * Depth-first, in pre-order with the view itself first, so it returns the first match found
     * that way, or null. The instanceof check in the loop condition makes a leaf view end the loop
     * at once.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Starts ScannerActivity in the given mode and has the host give its preview a surface. */
    private ScannerActivity scanner(int mode, Intent intent) throws Exception {
        // Set before the activity is built, since the tests choose the mode through this static
        // field and not through the intent.
        MBankAppVariable.ZBAR_SCAN_MODE = mode;
        ScannerActivity activity = Robolectric.buildActivity(ScannerActivity.class, intent).setup().get();
        TextureView preview = find(activity.galsaroScannerQRcodeView, TextureView.class);
        // The test gives the preview a SurfaceTexture and calls its listener itself, as the system
        // would once the surface exists.
        preview.setSurfaceTexture(new SurfaceTexture(0));
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(preview.getSurfaceTexture(),
                preview.getWidth(), preview.getHeight());
        // Returns only after the preview runs, so a test can feed frames or switch the torch at
        // once.
        waitFor(() -> activity.galsaroScannerQRcodeView.getBarcodeView().isPreviewActive());
        return activity;
    }

    private static void assertTorch(Button button, String flashMode, int drawable) throws Exception {
        // The flash mode may change some time after the click, so the camera's parameters are
        // polled first. The button's drawable is checked only after that.
        waitFor(() -> flashMode.equals(HostCamera.opened.getParameters().getFlashMode()));
        assertEquals(drawable, shadowOf(button.getBackground()).getCreatedFromResId());
    }

    @Test
    public void qrModeDecodesAFrameAndReturnsItsText() throws Exception {
        ScannerActivity activity = scanner(MBankAppVariable.QRCODE_MODE, new Intent().putExtra("title", "Pay"));
        assertTrue(activity.galsaroScannerQRcodeView.getViewFinder() instanceof GalsaroViewfinderView);
        assertEquals("Pay", activity.tvTitle.getText().toString());
        assertEquals(View.VISIBLE, activity.btnLight.getVisibility());
        // QR mode gives the scanner view a layout weight of 3; bar code mode gives it 1.
        assertEquals(3f, ((LinearLayout.LayoutParams) activity.galsaroScannerQRcodeView.getLayoutParams()).weight, 0);
        scan(activity);
    }

    @Test
    public void continuousModeReturnsTheFirstDecodedText() throws Exception {
        ScannerActivity activity = scanner(2, new Intent());
        // Uses the same title and hidden torch as bar code mode; unlike that test, it goes on to
        // decode a frame.
        assertEquals("請掃描Bar Code", activity.tvTitle.getText().toString());
        assertEquals(View.GONE, activity.btnLight.getVisibility());
        scan(activity);
    }

    @Test
    public void barCodeModeHidesTheTorch() throws Exception {
        ScannerActivity activity = scanner(MBankAppVariable.BARCODE_MODE, new Intent());
        assertEquals("請掃描Bar Code", activity.tvTitle.getText().toString());
        assertEquals(View.GONE, activity.btnLight.getVisibility());
        assertEquals(1f, ((LinearLayout.LayoutParams) activity.galsaroScannerQRcodeView.getLayoutParams()).weight, 0);
    }

    @Test
    public void torchButtonSwitchesTheTorchAndItsDrawable() throws Exception {
        ScannerActivity activity = scanner(MBankAppVariable.QRCODE_MODE, new Intent());
        activity.btnLight.performClick();
        assertTorch(activity.btnLight, Camera.Parameters.FLASH_MODE_TORCH, R.drawable.lightflash_on);
        activity.btnLight.performClick();
        assertTorch(activity.btnLight, Camera.Parameters.FLASH_MODE_OFF, R.drawable.lightflash_off);
    }

    @Test
    public void closeAndBackReturnCancelled() throws Exception {
        ScannerActivity closed = scanner(MBankAppVariable.QRCODE_MODE, new Intent());
        closed.vClose.performClick();
        assertTrue(closed.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(closed).getResultCode());
        ScannerActivity backed = scanner(MBankAppVariable.QRCODE_MODE, new Intent());
        backed.onBackPressed();
        assertTrue(backed.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(backed).getResultCode());
    }

    @Test
    public void withoutCameraPermissionItAsksAndOpensTheCameraOnlyOnceGranted() throws Exception {
        // Denied before the build, so the screen must ask for the permission during setup.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        MBankAppVariable.ZBAR_SCAN_MODE = MBankAppVariable.QRCODE_MODE;
        ScannerActivity activity = Robolectric.buildActivity(ScannerActivity.class, new Intent()).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(HostCamera.opened);
        // A denied answer leaves the camera unopened.
        activity.onRequestPermissionsResult(ScannerActivity.PERMISSION_REQUEST_CODE,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(HostCamera.opened);
        // The app's permission state is granted before the granted result is delivered, which
        // matches what the system holds by the time it reports a grant.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(ScannerActivity.PERMISSION_REQUEST_CODE,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> HostCamera.opened != null);
    }

    /** Starts OldScannerActivity in the given mode; the host creates its preview surface. */
    private ActivityController<OldScannerActivity> oldScanner(int mode) {
        MBankAppVariable.ZBAR_SCAN_MODE = mode;
        ActivityController<OldScannerActivity> controller =
                Robolectric.buildActivity(OldScannerActivity.class, new Intent()).setup();
        OldScannerActivity activity = controller.get();
        // Under Robolectric a SurfaceView has a fake holder, so the test calls surfaceCreated on
        // every callback the screen registered, in place of the system.
        ShadowSurfaceView.FakeSurfaceHolder holder =
                shadowOf(find(activity.mScannerView, SurfaceView.class)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return controller;
    }

    @Test
    public void oldScannerSkipsFramesWithoutACodeAndReturnsTheFirstCode() throws Exception {
        OldScannerActivity activity = oldScanner(MBankAppVariable.BARCODE_MODE).get();
        // In bar code mode the old screen has no button at all, so there is no torch.
        assertNull(find(activity.mScannerView, Button.class));
        // A frame with no code must leave the screen open; scan then checks that the next frame,
        // which has the code, finishes it.
        shadowOf(HostCamera.opened).invokePreviewCallback(StartExample.Session.frame(HostCamera.opened, null));
        assertFalse(activity.isFinishing());
        scan(activity);
    }

    @Test
    public void oldScannerTorchButtonInQrModeSwitchesTheTorchAndItsDrawable() throws Exception {
        OldScannerActivity activity = oldScanner(MBankAppVariable.QRCODE_MODE).get();
        Button light = find(activity.mScannerView, Button.class);
        light.performClick();
        assertTorch(light, Camera.Parameters.FLASH_MODE_TORCH, R.drawable.lightflash_on);
        light.performClick();
        assertTorch(light, Camera.Parameters.FLASH_MODE_OFF, R.drawable.lightflash_off);
    }

    @Test
    public void oldScannerBackReturnsCancelledAndReleasesTheCamera() {
        ActivityController<OldScannerActivity> controller = oldScanner(MBankAppVariable.BARCODE_MODE);
        OldScannerActivity activity = controller.get();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // Only pause and stop run here, so the assert checks that the camera is released by then,
        // without a destroy.
        controller.pause().stop();
        assertTrue(shadowOf(HostCamera.opened).isReleased());
    }
}
