/*
 * Draws the thumb as DiscreteSlider does, as a filled disc, and then strokes a red ring of the
 * same radius over it. The thumb ends up as a disc with a red rim.
 */
package com.dranoren.btcontroller.discreteslider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

/**
 * The controller's speed slider: a {@link DiscreteSlider} whose thumb is a ring.
 */
public class CustomDiscreteSlider extends DiscreteSlider {
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CustomDiscreteSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        // The ring is 3 dp wide, scaled to pixels by the screen density.
        ringPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        ringPaint.setColor(Color.rgb(0xE5, 0x39, 0x35));
    }

    @Override
    protected void drawThumb(Canvas canvas, float cx, float cy, float radius) {
        // The fill is drawn first, so the ring lands on top of it.
        super.drawThumb(canvas, cx, cy, radius);
        canvas.drawCircle(cx, cy, radius, ringPaint);
    }
}
