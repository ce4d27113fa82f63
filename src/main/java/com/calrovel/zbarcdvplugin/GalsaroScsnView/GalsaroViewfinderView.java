/*
 * Paints the camera overlay for a scanner. It darkens the area around the framing rectangle and
 * then either stretches the captured result bitmap into that rectangle or frames it with four
 * rounded corner brackets. The drawing reads the inherited ViewfinderView state (framingRect,
 * previewSize, resultBitmap, paint and the two shade colours) and refreshes the sizes on every
 * call.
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

public final class GalsaroViewfinderView extends ViewfinderView {

    public GalsaroViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * Paint for the corner arcs. It stays null until the first draw that has a frame, and it is
     * only created when still null.
     */
    public Paint paintArc;


    @Override
    public void onDraw(Canvas canvas) {
        refreshSizes();
        if (framingRect == null || previewSize == null) {
            // Called early, before init even finished
            return;
        }

        // Built once and reused on later draws. The stroke is 10 px wide, which matches the width
        // set on the inherited paint for the straight bars.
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
        // Top band across the full width, then left and right bands beside the frame, then the
        // bottom band. Each range ends at right + 1 or bottom + 1, which keeps the frame's own
        // edge pixels clear.
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
        canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
        canvas.drawRect(0, frame.bottom + 1, width, height, paint);

        if (resultBitmap != null) {
            // Draw the opaque result bitmap over the scanning rectangle
            paint.setAlpha(CURRENT_POINT_OPACITY);
            // A null source rectangle scales the whole bitmap into the frame.
            canvas.drawBitmap(resultBitmap, null, frame, paint);
        } else {
            // The inherited paint was just used for the mask. Its colour is replaced here, and the
            // next draw sets the mask colour again before shading.
            paint.setColor(getResources().getColor(R.color.viewfinder_text_color,null));
            paint.setStrokeWidth(10);
            canvas.drawLine(frame.left + 20, frame.top - 5, frame.left + 120, frame.top - 5, paint);
            canvas.drawLine(frame.left - 5, frame.top + 20, frame.left - 5, frame.top + 120, paint);
            // The arc's box is 60 px square and starts 5 px outside the corner. The 90 degree
            // sweep from 180 joins the horizontal bar, which starts 20 px in, and the vertical
            // bar, which also starts 20 px in.
            canvas.drawArc(new RectF(frame.left - 5, frame.top - 5, frame.left - 5 + 60, frame.top - 5 + 60), 180, 90, false, paintArc);

            canvas.drawLine(frame.right - 20, frame.top - 5, frame.right - 120, frame.top - 5, paint);
            canvas.drawLine(frame.right + 5, frame.top + 20, frame.right + 5, frame.top + 120, paint);
            // The other corners use start angles -90, 90 and 0 with their boxes moved to that
            // corner. Their bars run inward from 20 to 120 px away from the corner.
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
