/*
 * Keeps a progress value between 0 and mMax and maps it to a thumb height. Touches turn the
 * finger's Y position into a progress value through the private setProgress, and onDraw maps the
 * progress back to a Y position using the same span. Both directions leave a margin of the thumb
 * radius at the top and bottom, so the thumb stays whole at either end.
 */
package com.velmetec.videotrans.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

/**
 * A slider that goes from 0 at the bottom to its maximum at the top. The listener hears every
 * change of progress: from a drag with fromUser true, from setProgress with fromUser false.
 */
public class VerticalSeekBar extends View {

    public interface SeekbarChangeListener {
        void onSeekChanged(VerticalSeekBar bar, int value, boolean fromUser);
    }

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private SeekbarChangeListener mListener;
    /**
     * setMax keeps this at 1 or more, so onDraw never divides by zero.
     */
    private int mMax = 100;
    /**
     * Kept within [0, mMax].
     */
    private int mProgress;

    public VerticalSeekBar(Context context) {
        this(context, null);
    }

    public VerticalSeekBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mTrackPaint.setColor(0x66FFFFFF);
        mProgressPaint.setColor(Color.WHITE);
        mThumbPaint.setColor(Color.WHITE);
    }

    public void setSeekListener(SeekbarChangeListener listener) {
        mListener = listener;
    }

    public void setMax(int max) {
        // A maximum of 0 or less becomes 1.
        mMax = Math.max(1, max);
        // Shrinking the maximum below the current value pulls the progress down and reports it
        // with fromUser false.
        if (mProgress > mMax) {
            setProgress(mMax, false);
        }
        invalidate();
    }

    public int getMax() {
        return mMax;
    }

    public int getProgress() {
        return mProgress;
    }

    public void setProgress(int progress) {
        setProgress(progress, false);
    }

    private void setProgress(int progress, boolean fromUser) {
        // Out-of-range values are clamped; for example, 150 with a maximum of 100 becomes 100. An
        // unchanged value set from code fires no callback.
        progress = Math.max(0, Math.min(mMax, progress));
        if (progress == mProgress && !fromUser) {
            return;
        }
        mProgress = progress;
        invalidate();
        if (mListener != null) {
            mListener.onSeekChanged(this, progress, fromUser);
        }
    }

    private float thumbRadius() {
        // The thumb is as wide as the view, so the span is the height minus one width.
        return getWidth() / 2f;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Stops parents such as scrolling containers from taking over the vertical drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                // fall through
            case MotionEvent.ACTION_MOVE:
                float r = thumbRadius();
                float span = getHeight() - 2 * r;
                float fromBottom = getHeight() - r - event.getY();
                // For example, with height 300 and width 40: r is 20 and span is 260. A touch at y
                // = 150 gives fromBottom 130, and 100 × 130 / 260 = 50. Points above or below the
                // span are clamped, and a view too short to have a span gives 0.
                int progress = span > 0 ? Math.round(mMax * fromBottom / span) : 0;
                progress = Math.max(0, Math.min(mMax, progress));
                if (progress != mProgress) {
                    setProgress(progress, true);
                }
                // Returning true keeps this view receiving the rest of the gesture.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lets the parent intercept touches again once the drag ends.
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float r = thumbRadius();
        float cx = getWidth() / 2f;
        float track = r / 3;
        // The inverse of the touch mapping: progress 50 of 100 in a 300-high view with r 20 gives
        // 280 − 260 × 0.5 = 150.
        float thumbY = getHeight() - r - (getHeight() - 2 * r) * mProgress / mMax;
        canvas.drawRect(cx - track, r, cx + track, getHeight() - r, mTrackPaint);
        // The lit part runs from the thumb down to the bottom end of the track.
        canvas.drawRect(cx - track, thumbY, cx + track, getHeight() - r, mProgressPaint);
        canvas.drawCircle(cx, thumbY, r, mThumbPaint);
    }
}
