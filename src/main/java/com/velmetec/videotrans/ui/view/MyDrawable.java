/*
 * Wraps another drawable and rocks it around the centre of its bounds while animating. A looping
 * animator sweeps an angle between -15 and 15 degrees and requests a redraw on each step. draw
 * rotates the canvas by that angle before drawing the wrapped drawable. Alpha, colour filter,
 * opacity, bounds and intrinsic size all pass straight through to the wrapped drawable.
 */
package com.velmetec.videotrans.ui.view;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

public class MyDrawable extends Drawable {
    private static final Object TAG = "MyDrawable";
    private ValueAnimator mAnimator;
    private Drawable mDrawable;
    private float mPercent;
    private float angle;
    private Path mPath = new Path();

    public MyDrawable(Drawable drawable) {
        this.mDrawable = drawable;
        // Linear 150 ms sweeps that reverse forever: -15 to 15 and back, one full swing every 300
        // ms.
        mAnimator = ValueAnimator.ofFloat(-15, 15);
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.setDuration(150);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.setRepeatMode(ValueAnimator.REVERSE);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                angle = (float) animation.getAnimatedValue();
                // Asks the drawable's callback to redraw with the new angle.
                invalidateSelf();
            }
        });

    }

    public void startAnimation() {
        if (mAnimator != null) {
            // Cancel, then start, restarts the swing from -15.
            mAnimator.cancel();
            mAnimator.start();
        }
    }

    public void stopAnimation() {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        // Upright for later draws; cancel alone leaves the last swing angle in place.
        angle = 0;
    }

    @Override

    public void draw(Canvas canvas) {
        Rect bounds = getBounds();

        // save and restore keep the rotation from affecting anything drawn on this canvas
        // afterwards.
        canvas.save();
        canvas.rotate(angle,bounds.centerX(),bounds.centerY());
        mDrawable.draw(canvas);
        canvas.restore();

    }

    @Override
    public void setAlpha(int alpha) {
        mDrawable.setAlpha(alpha);
    }

    @Override
    public int getAlpha() {
        return mDrawable.getAlpha();
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        mDrawable.setColorFilter(filter);
    }

    @Override
    public int getOpacity() {
        return mDrawable.getOpacity();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // The wrapped drawable draws inside these same bounds, so the pivot used in draw is its
        // centre too.
        mDrawable.setBounds(bounds);
    }

    @Override
    public int getIntrinsicHeight() {
        return mDrawable.getIntrinsicHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        return mDrawable.getIntrinsicWidth();
    }
}
