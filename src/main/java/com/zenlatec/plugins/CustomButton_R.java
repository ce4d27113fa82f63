/*
 * Builds a bottom-right image button for the overlay that IWebView manages: tapping it hides the
 * overlay and returns screen-reader access to the main web view, without running any page script.
 * The constructor takes the activity from MainActivity.thisApp, builds the button and its
 * RelativeLayout wrapper, attaches the click handler and appends the wrapper to
 * IWebView.externWebViewSets. That container must therefore already exist when an instance is
 * created. IWebView then toggles the button through showBtn and hideBtn, together with the
 * left-hand one.
 */
package com.zenlatec.plugins;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.galsaro.mbank.MainActivity;
import com.galsaro.mbank.R;

public class CustomButton_R {

    public MainActivity myApp;
    public ImageButton imageBtn;
    /**
     * IWebView's container holds this wrapper, and showBtn and hideBtn change only its visibility,
     * never imageBtn's.
     */
    public RelativeLayout btnLayout;

    public CustomButton_R() {
        init();
    }

    private void init() {
        this.myApp = MainActivity.thisApp;
        imageBtn = new ImageButton(myApp);

        setLayout();
        // This must follow setLayout: setOnClickListener makes the view clickable again after the
        // setClickable(false) there, so taps reach the handler.
        setBtnEvent();
        btnLayout.setVisibility(View.INVISIBLE);
        IWebView.externWebViewSets.addView(btnLayout);
    }

    private void setLayout() {
        //imageButton style
        RelativeLayout.LayoutParams imageBtnLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        imageBtnLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        imageBtnLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        // Margins are in pixels: 5 px from the right edge and 5 px from the bottom edge.
        imageBtnLayout.setMargins(0, 0, 5, 5);
        imageBtn.setLayoutParams(imageBtnLayout);
        imageBtn.setClickable(false);
        imageBtn.setImageBitmap(rescaleImage(R.mipmap.backhome));
        imageBtn.setBackgroundColor(Color.TRANSPARENT);
        imageBtn.setContentDescription("離開無障礙行動銀行返回標準行動銀行");

        btnLayout = new RelativeLayout(myApp);
        btnLayout.addView(imageBtn);
        btnLayout.setVisibility(View.GONE);
    }

    private void setBtnEvent() {
        imageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setExternalInVisibility blanks the overlay page and hides both buttons.
                // Restoring IMPORTANT_FOR_ACCESSIBILITY_YES lets screen readers reach the main web
                // view again after "open" hid it.
                myApp.runOnUiThread(new Runnable() {
                    public void run() {
                        IWebView.setExternalInVisibility();
                        IWebView.mainWebView.getView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                    }
                });
            }
        });
    }

    /**
     * Decodes the resource and copies it through a scale of 1 on both axes, so the result has the
     * source's size. It is returned as a mutable ARGB_8888 copy.
     */
    private Bitmap rescaleImage(int drawable) {
        Bitmap srcBitmap = BitmapFactory.decodeResource(myApp.getResources(), drawable);
        int width = srcBitmap.getWidth();
        int height = srcBitmap.getHeight();
        Matrix matrix = new Matrix();
        Paint paint = new Paint();

        paint.setAntiAlias(true);

        matrix.postScale(1f, 1f);
        Bitmap newBM = Bitmap.createBitmap(srcBitmap, 0, 0, width, height, matrix, true);

        return newBM.copy(Bitmap.Config.ARGB_8888, true);
    }

    public void showBtn() {
        btnLayout.setVisibility(View.VISIBLE);
    }

    public void hideBtn() {
        btnLayout.setVisibility(View.GONE);
    }
}
