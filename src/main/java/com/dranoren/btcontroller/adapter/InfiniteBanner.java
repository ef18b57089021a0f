package com.dranoren.btcontroller.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * The mode carousel. A page changes only when the user swipes (there is no autoplay), and the
 * controller maps each position to its mode with position % 3. Pages may overlap (a negative page
 * margin); the one in the middle is drawn last, on top.
 */
public class InfiniteBanner extends ViewPager {

    public InfiniteBanner(Context context) {
        super(context);
    }

    public InfiniteBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        int middle = 0;
        float nearest = Float.MAX_VALUE;
        float centre = getScrollX() + getWidth() / 2f;
        for (int c = 0; c < childCount; c++) {
            View child = getChildAt(c);
            float distance = Math.abs(child.getLeft() + child.getWidth() / 2f - centre);
            if (distance < nearest) {
                nearest = distance;
                middle = c;
            }
        }
        if (i == childCount - 1) {
            return middle;
        }
        return i >= middle ? i + 1 : i;
    }
}
