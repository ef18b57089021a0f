package com.dranoren.btcontroller.discreteslider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A slider that stops on evenly spaced ticks: progress runs from 0 to tick count - 1. It lies
 * horizontally (orientation 0, progress grows to the right) or vertically (orientation 1,
 * progress grows upwards), and tells its listener each time the user moves the thumb to another
 * tick. A click moves it one tick up.
 */
public class DiscreteSlider extends View {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    /**
     * Hears the slider. Both methods do nothing here; a listener overrides the one it needs.
     */
    public static class OnValueChangedListener {
        public void onValueChanged(int progress, boolean fromUser) {
        }

        public void onValueChanged(int progressMin, int progressMax, boolean fromUser) {
        }
    }

    private int tickMarkCount = 11;
    private int progress;
    private int orientation = HORIZONTAL;
    private OnValueChangedListener listener;
    protected final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DiscreteSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        trackPaint.setColor(Color.GRAY);
        trackPaint.setStrokeWidth(3 * density);
        thumbPaint.setColor(Color.WHITE);
        setClickable(true);
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
        invalidate();
    }

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Moves the thumb without telling the listener.
     */
    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(tickMarkCount - 1, progress));
        invalidate();
    }

    private void moveTo(int newProgress) {
        newProgress = Math.max(0, Math.min(tickMarkCount - 1, newProgress));
        if (newProgress != progress) {
            progress = newProgress;
            invalidate();
            if (listener != null) {
                listener.onValueChanged(progress, true);
            }
        }
    }

    private float pad() {
        return Math.min(getWidth(), getHeight()) / 2f;
    }

    /** Track length in pixels along the slider's direction. */
    private float length() {
        return (orientation == VERTICAL ? getHeight() : getWidth()) - 2 * pad();
    }

    /** Position of a tick along the track, from the start of the view. */
    private float tickPos(int tick) {
        float offset = length() * tick / (tickMarkCount - 1);
        return orientation == VERTICAL ? getHeight() - pad() - offset : pad() + offset;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float across = (orientation == VERTICAL ? getWidth() : getHeight()) / 2f;
        float tickHalf = across / 3;
        for (int i = 0; i < tickMarkCount; i++) {
            float p = tickPos(i);
            if (orientation == VERTICAL) {
                canvas.drawLine(across - tickHalf, p, across + tickHalf, p, trackPaint);
            } else {
                canvas.drawLine(p, across - tickHalf, p, across + tickHalf, trackPaint);
            }
        }
        if (orientation == VERTICAL) {
            canvas.drawLine(across, tickPos(0), across, tickPos(tickMarkCount - 1), trackPaint);
            drawThumb(canvas, across, tickPos(progress), pad() * 0.8f);
        } else {
            canvas.drawLine(tickPos(0), across, tickPos(tickMarkCount - 1), across, trackPaint);
            drawThumb(canvas, tickPos(progress), across, pad() * 0.8f);
        }
    }

    protected void drawThumb(Canvas canvas, float cx, float cy, float radius) {
        canvas.drawCircle(cx, cy, radius, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || length() <= 0) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                // fall through
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                float along = orientation == VERTICAL ? getHeight() - pad() - event.getY() : event.getX() - pad();
                moveTo(Math.round(along / length() * (tickMarkCount - 1)));
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        super.performClick();
        moveTo(progress + 1);
        return true;
    }
}
