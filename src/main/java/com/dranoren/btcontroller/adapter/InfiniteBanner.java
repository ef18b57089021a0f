package com.dranoren.btcontroller.adapter;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The mode carousel. A page changes only when the user swipes (there is no autoplay), and the
 * controller maps each position to its mode with position % 3.
 */
public class InfiniteBanner extends ViewPager {

    public InfiniteBanner(Context context) {
        super(context);
    }

    public InfiniteBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
