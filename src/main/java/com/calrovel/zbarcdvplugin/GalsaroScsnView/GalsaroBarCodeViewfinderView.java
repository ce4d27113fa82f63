/*
 * Draws the scanner overlay above a camera preview. It shades everything outside the framing
 * rectangle, then either shows the captured result bitmap inside that rectangle or outlines the
 * rectangle with four rounded corner brackets. The overlay uses the inherited ViewfinderView state
 * (framingRect, previewSize, resultBitmap, paint, maskColor and resultColor), and the sizes are
 * refreshed at the start of every draw.
 */
package com.calrovel.zbarcdvplugin.GalsaroScsnView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.galsaro.mbank.R;
import com.journeyapps.barcodescanner.ViewfinderView;

public final class GalsaroBarCodeViewfinderView extends ViewfinderView {

    public GalsaroBarCodeViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * Stroke paint for the corner arcs. It is built on the first draw that has a frame and reused
     * afterwards, so a Paint assigned from outside before then is kept.
     */
    public Paint paintArc;


    @Override
    public void onDraw(Canvas canvas) {
        // framingRect and previewSize are both filled by refreshSizes. Until both exist there is
        // no rectangle to draw around.
        refreshSizes();
        if (framingRect == null || previewSize == null) {
            // Called early, before init even finished
            return;
        }

        if (paintArc == null) {
            paintArc = new Paint();
            paintArc.setAlpha(CURRENT_POINT_OPACITY);
            paintArc.setStrokeWidth(10);
            paintArc.setStyle(Paint.Style.STROKE);
            paintArc.setColor(getResources().getColor(R.color.viewfinder_text_color));
        }

        Rect frame = framingRect;

        int width = canvas.getWidth();
        int height = canvas.getHeight();

        // Draw the exterior (i.e. outside the framing rect) darkened
        paint.setColor(resultBitmap != null ? resultColor : maskColor);
        // The side and bottom bands start at right + 1 and bottom + 1, so the frame's right column
        // and bottom row stay unshaded.
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
        canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
        canvas.drawRect(0, frame.bottom + 1, width, height, paint);

        if (resultBitmap != null) {
            // Draw the opaque result bitmap over the scanning rectangle
            paint.setAlpha(CURRENT_POINT_OPACITY);
            canvas.drawBitmap(resultBitmap, null, frame, paint);
        } else {
            paint.setColor(getResources().getColor(R.color.viewfinder_text_color,null));
            paint.setStrokeWidth(10);
            // Each bar is 100 px long and sits 5 px outside the frame, so the 10 px stroke,
            // centred on the line, covers the 10 px just outside the edge. With left 100 and top
            // 200, this bar runs from x 120 to 220 at y 195.
            canvas.drawLine(frame.left + 20, frame.top - 5, frame.left + 120, frame.top - 5, paint);
            canvas.drawLine(frame.left - 5, frame.top + 20, frame.left - 5, frame.top + 120, paint);
            // The 60 px box gives a radius of 30, and sweeping from 180 to 270 degrees draws the
            // top-left quarter. With left 100 and top 200, the arc ends at (125, 195) and (95,
            // 225), overlapping both bars by 5 px.
            canvas.drawArc(new RectF(frame.left - 5, frame.top - 5, frame.left - 5 + 60, frame.top - 5 + 60), 180, 90, false, paintArc);

            canvas.drawLine(frame.right - 20, frame.top - 5, frame.right - 120, frame.top - 5, paint);
            canvas.drawLine(frame.right + 5, frame.top + 20, frame.right + 5, frame.top + 120, paint);
            canvas.drawArc(new RectF(frame.right + 5 - 60, frame.top - 5, frame.right + 5, frame.top - 5 + 60), -90, 90, false, paintArc);

            canvas.drawLine(frame.left + 20, frame.bottom + 5, frame.left + 120, frame.bottom + 5, paint);
            canvas.drawLine(frame.left - 5, frame.bottom - 20, frame.left - 5, frame.bottom - 120, paint);
            canvas.drawArc(new RectF(frame.left - 5, frame.bottom + 5 - 60, frame.left - 5 + 60, frame.bottom + 5), 90, 90, false, paintArc);

            canvas.drawLine(frame.right - 20, frame.bottom + 5, frame.right - 120, frame.bottom + 5, paint);
            canvas.drawLine(frame.right + 5, frame.bottom - 20, frame.right + 5, frame.bottom - 120, paint);
            canvas.drawArc(new RectF(frame.right + 5 - 60, frame.bottom + 5 - 60, frame.right + 5, frame.bottom + 5), 0, 90, false, paintArc);
        }
    }

}
