package com.dranoren.btcontroller.adapter;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Turns the side pages about their vertical axis, outer edge away, and makes them smaller, so the
 * carousel looks like a flip between modes. Only the look changes.
 */
public class RotateTransformer implements ViewPager.PageTransformer {
    private static final float MAX_ROTATION = 40f;
    private static final float MIN_SCALE = 0.8f;

    @Override
    public void transformPage(View page, float position) {
        float clamped = Math.max(-1f, Math.min(1f, position));
        page.setPivotX(page.getWidth() / 2f);
        page.setPivotY(page.getHeight() / 2f);
        page.setRotationY(clamped * MAX_ROTATION);
        float scale = 1f - (1f - MIN_SCALE) * Math.abs(clamped);
        page.setScaleX(scale);
        page.setScaleY(scale);
    }
}
