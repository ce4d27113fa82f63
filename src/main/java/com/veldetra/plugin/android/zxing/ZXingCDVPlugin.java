/*
 * Cordova plugin that turns a string from JavaScript into a 300×300 QR code, puts a logo in its
 * center and optionally a text band above it, and returns the result as a Base64 PNG. The work
 * runs on Cordova's thread pool. The flow is: the ZXing bit matrix is copied into an ARGB pixel
 * array, addLogo composes the final image, and bitmapToBase64 encodes it. The plugin keeps no
 * mutable state between calls; only the size constants are shared.
 */
package com.veldetra.plugin.android.zxing;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Base64;

import com.galsaro.mbank.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class ZXingCDVPlugin extends CordovaPlugin {

    /**
     * These sizes serve both as the encode request and as the pixel buffer size, and the copy
     * loops assume the matrix has exactly these dimensions.
     */
    public static final int QRCODE_IMAGE_WIDTH = 300;
    public static final int QRCODE_IMAGE_HEIGHT = 300;

    /**
     * "genQRCode": encodes args[0] as a QR code with the logo and the optional text args[1],
     * and returns the image as a Base64 PNG.
     */
    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        final Activity activity = cordova.getActivity();
        // execute returns true at once for any action, and only "genQRCode" does work; for any
        // other action the runnable sends nothing.
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                if (action.equals("genQRCode")) {
                    try {
                        String url = args.getString(0);
                        Map<EncodeHintType, Object> hints = new HashMap<>(1);
                        // Level H lets the code still scan when the logo covers its center; at one
                        // fifth of the width, a square logo hides about 4% of the area.
                        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
                        hints.put(EncodeHintType.MARGIN, 1);
                        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
                        BitMatrix bitMatrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, QRCODE_IMAGE_WIDTH, QRCODE_IMAGE_HEIGHT, hints);
                        int[] pixels = new int[QRCODE_IMAGE_WIDTH * QRCODE_IMAGE_HEIGHT];
                        for (int y = 0; y < QRCODE_IMAGE_HEIGHT; y++) {
                            for (int x = 0; x < QRCODE_IMAGE_WIDTH; x++) {
                                if (bitMatrix.get(x, y)) {
                                    // The array is row-major, so pixel (x, y) sits at y * 300 + x.
                                    // Set modules become opaque black and all others opaque white.
                                    pixels[y * QRCODE_IMAGE_WIDTH + x] = 0xFF000000;
                                } else {
                                    pixels[y * QRCODE_IMAGE_WIDTH + x] = 0xFFFFFFFF;
                                }
                            }
                        }
                        Bitmap qrBitmap = Bitmap.createBitmap(QRCODE_IMAGE_WIDTH, QRCODE_IMAGE_HEIGHT, Bitmap.Config.ARGB_8888);
                        qrBitmap.setPixels(pixels, 0, QRCODE_IMAGE_WIDTH, 0, 0, QRCODE_IMAGE_WIDTH, QRCODE_IMAGE_HEIGHT);
                        // If this decode returns null, addLogo returns the plain QR bitmap.
                        Bitmap logo = BitmapFactory.decodeResource(activity.getResources(), R.drawable.fb);
                        // The text is optional: a missing one gives "" and no band.
                        String tips = args.optString(1);
                        Bitmap qrImage = addLogo(qrBitmap, logo, tips);
                        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, bitmapToBase64(qrImage));
                        callbackContext.sendPluginResult(pluginResult);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Failures such as a missing first argument or an encoding error reach
                        // JavaScript as the exception message.
                        callbackContext.error(e.getMessage());
                    }
                }
            }
        });
        return true;
    }

    public Bitmap addLogo(Bitmap qrBitmap, Bitmap logoBitmap, String tips) {
        if (qrBitmap == null) {
            return null;
        }
        if (logoBitmap == null) {
            return qrBitmap;
        }
        int qrBitmapWidth = qrBitmap.getWidth();
        int qrBitmapHeight = qrBitmap.getHeight();
        int logoBitmapWidth = logoBitmap.getWidth();
        int logoBitmapHeight = logoBitmap.getHeight();
        // The band appears only for non-empty text and is added above the code; for example,
        // 300×300 becomes 300×340, and everything below is offset by tipsHeight.
        int tipsHeight = TextUtils.isEmpty(tips) ? 0 : 40;
        int qrHeight = qrBitmapHeight + tipsHeight;
        Bitmap bitmap = Bitmap.createBitmap(qrBitmapWidth, qrHeight, Bitmap.Config.ARGB_8888);
        float scaleSize = 1;
        int margin = 0;
        float ratio = 1.0f / 5.0f;
        // These two steps set the scale so that the logo's width becomes one fifth of the QR
        // width; a 150 px wide logo gets 0.2 × 300 / 150 = 0.4, which gives 60 px.
        scaleSize *= (ratio * qrBitmapWidth);
        scaleSize /= logoBitmapWidth;
        try {
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(qrBitmap, margin, tipsHeight, null);
            canvas.save();
            // The scale pivots on the QR center (150, tipsHeight + 150). The logo is drawn
            // centered at its own size, so shrinking it around that point keeps it centered.
            canvas.scale(scaleSize, scaleSize, qrBitmapWidth / 2, tipsHeight + qrBitmapHeight / 2);
            canvas.drawBitmap(logoBitmap, (qrBitmapWidth - logoBitmapWidth) / 2, tipsHeight + (qrBitmapHeight - logoBitmapHeight) / 2, null);
            canvas.restore();

            if (!TextUtils.isEmpty(tips)) {
                canvas.save();
                TextPaint textPaint = new TextPaint();
                Rect textRect = new Rect();
                textPaint.setTextSize(15.0f);
                textPaint.setAntiAlias(true);
                textPaint.getTextBounds(tips, 0, tips.length(), textRect);
                textPaint.setColor(Color.BLACK);
                // The text wraps to the bitmap width minus 15, and translate(20, 10) starts it
                // inside the 40 px band.
                StaticLayout staticLayout = StaticLayout.Builder.obtain(tips, 0, tips.length(), textPaint, qrBitmapWidth - 15).build();
                canvas.translate(20, 10);
                staticLayout.draw(canvas);
                canvas.restore();
            }
        } catch (Exception e) {
            // Any drawing failure yields null, which bitmapToBase64 turns into a null result.
            bitmap = null;
            e.printStackTrace();
        }
        return bitmap;
    }

    public String bitmapToBase64(Bitmap bitmap) {
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                // PNG is lossless, so Android ignores the quality argument of 100.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                baos.flush();
                // NO_WRAP produces one unbroken line, with no newlines inside the returned string.
                result = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
                baos.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing a ByteArrayOutputStream has no effect, so the second flush and close here do
            // not change the result.
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
