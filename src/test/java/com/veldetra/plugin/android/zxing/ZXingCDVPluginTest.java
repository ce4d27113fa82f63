package com.veldetra.plugin.android.zxing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.galsaro.mbank.MainActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.cordova.PageHost;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZXingCDVPluginTest {
    private static final String TEXT = "https://pay.example/qr?to=0123456789&amount=500&note=午餐";
    private static final int LOGO = 0xFF0D47A1; // the colour of res/drawable/fb.png
    private MainActivity activity;

    @Before
    public void start() {
        activity = PageHost.start(Intent.ACTION_MAIN).get();
    }

    private List<PluginResult> exec(Object... args) {
        List<PluginResult> results = PageHost.exec(activity, "ZXingCDVPlugin", "genQRCode", new JSONArray(Arrays.asList(args)), 30000);
        assertEquals(1, results.size());
        return results;
    }

    private Bitmap genQRCode(Object... args) {
        List<PluginResult> results = exec(args);
        assertEquals(PluginResult.Status.OK.ordinal(), results.get(0).getStatus());
        byte[] png = Base64.decode(results.get(0).getStrMessage(), Base64.NO_WRAP);
        assertEquals("\u0089PNG", new String(png, 0, 4, java.nio.charset.StandardCharsets.ISO_8859_1));
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    private static int[] pixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    private static String decode(Bitmap bitmap) throws Exception {
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels(bitmap));
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)),
                Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
    }

    /** The rows and columns that hold logo pixels: {left, top, right, bottom}, inclusive. */
    private static int[] logoBounds(Bitmap bitmap) {
        int[] px = pixels(bitmap);
        int w = bitmap.getWidth();
        int[] box = {w, bitmap.getHeight(), -1, -1};
        for (int i = 0; i < px.length; i++) {
            if (px[i] == LOGO) {
                box[0] = Math.min(box[0], i % w);
                box[1] = Math.min(box[1], i / w);
                box[2] = Math.max(box[2], i % w);
                box[3] = Math.max(box[3], i / w);
            }
        }
        return box;
    }

    @Test
    public void genQRCodeGivesAPngThatDecodesBackWithTheLogoInTheCentre() throws Exception {
        Bitmap qr = genQRCode(TEXT, "");
        assertEquals(300, qr.getWidth());
        assertEquals(300, qr.getHeight());
        assertEquals(TEXT, decode(qr));
        // the 60 px logo (a fifth of the width) in the middle of the code
        int[] box = logoBounds(qr);
        assertEquals(120, box[0], 1);
        assertEquals(120, box[1], 1);
        assertEquals(179, box[2], 1);
        assertEquals(179, box[3], 1);
    }

    @Test
    public void tipsGetA40PxBandAboveTheCodeAndTheLogoStaysInItsCentre() throws Exception {
        Bitmap qr = genQRCode(TEXT, "Scan to pay");
        assertEquals(300, qr.getWidth());
        assertEquals(340, qr.getHeight());
        assertEquals(TEXT, decode(qr));
        int[] box = logoBounds(qr);
        assertEquals(160, box[1], 1);
        assertEquals(219, box[3], 1);
        boolean text = false;
        int[] px = pixels(Bitmap.createBitmap(qr, 0, 0, 300, 40));
        for (int p : px) {
            text |= (p & 0xFF) < 0x80;
        }
        assertTrue("the tips are written in the band", text);
    }

    @Test
    public void withoutTipsTheCodeComesWithNoBand() throws Exception {
        Bitmap qr = genQRCode(TEXT);
        assertEquals(300, qr.getHeight());
        assertEquals(TEXT, decode(qr));
    }

    @Test
    public void textTooLongForACodeAnswersAnError() {
        char[] text = new char[8000];
        Arrays.fill(text, 'A');
        PluginResult result = exec(new String(text), "").get(0);
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertEquals("Data too big", result.getStrMessage());
    }
}
