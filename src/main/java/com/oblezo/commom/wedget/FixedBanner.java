/*
 * Extends the Banner view and remembers the page-change listener set on it. Scroll-state changes
 * this view receives as a listener are then forwarded to that stored listener. The three
 * constructors only delegate to Banner.
 */
package com.oblezo.commom.wedget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

import com.youth.banner.Banner;

public class FixedBanner extends Banner implements ViewPager.OnPageChangeListener {
    private ViewPager.OnPageChangeListener mOnPageChangeListener;

    public FixedBanner(Context context) {
        super(context);
    }


    public FixedBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedBanner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener onPageChangeListener) {
        // The stored reference is what onPageScrollStateChanged forwards to. Setting null clears
        // it, and forwarding then stops.
        this.mOnPageChangeListener = onPageChangeListener;
        super.setOnPageChangeListener(onPageChangeListener);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (null != this.mOnPageChangeListener) {
            this.mOnPageChangeListener.onPageScrollStateChanged(state);
        }
    }
}
