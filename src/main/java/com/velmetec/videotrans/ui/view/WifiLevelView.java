package com.velmetec.videotrans.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

/**
 * Four signal bars for a Wi-Fi RSSI in dBm; 0 means no Wi-Fi and lights no bar. setLevel may be
 * called from any thread. Between onStop and onStart new levels are kept but not drawn.
 */
public class WifiLevelView extends View {
    private static final int BARS = 4;
    /** Lowest RSSI that lights 1, 2, 3 and 4 bars. */
    private static final int[] BAR_RSSI = {-88, -77, -66, -55};

    private final Paint mOnPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mOffPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private volatile int mRssi;
    private volatile boolean mStarted = true;

    public WifiLevelView(Context context) {
        this(context, null);
    }

    public WifiLevelView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mOnPaint.setColor(Color.WHITE);
        mOffPaint.setColor(0x66FFFFFF);
    }

    public void setLevel(int rssi) {
        mRssi = rssi;
        if (mStarted) {
            postInvalidate();
        }
    }

    /**
     * Number of lit bars, 0 to 4.
     */
    private int getBars() {
        int rssi = mRssi;
        int bars = 0;
        if (rssi < 0) {
            while (bars < BARS && rssi >= BAR_RSSI[bars]) {
                bars++;
            }
        }
        return bars;
    }

    public void onStart() {
        mStarted = true;
        postInvalidate();
    }

    public void onStop() {
        mStarted = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        float slot = w / (float) BARS;
        float gap = slot / 4;
        int bars = getBars();
        for (int i = 0; i < BARS; i++) {
            float left = getPaddingLeft() + i * slot;
            float top = getPaddingTop() + h * (BARS - 1 - i) / (float) BARS;
            canvas.drawRect(left, top, left + slot - gap, getPaddingTop() + h, i < bars ? mOnPaint : mOffPaint);
        }
    }
}
