package com.calrovel.zbarcdvplugin.GalsaroScsnView;

import android.content.Context;
import android.util.AttributeSet;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/**
 * The scanner view of activity_scanqr: the library's decorated barcode view, whose scanner layout
 * (attribute zxing_scanner_layout) puts a Galsaro viewfinder over the camera preview.
 */
public class GalsaroScannerQRcodeView extends DecoratedBarcodeView {

    public GalsaroScannerQRcodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
