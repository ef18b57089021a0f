package com.velmetec.videotrans.lib.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.core.content.ContextCompat;

import com.velmetec.videotrans.R;

/**
 * The four-direction pad of the IR pages: a ring cut into left, up, right and down segments.
 * A touch records its segment as the press direction (1 left, 2 up, 3 right, 4 down, 0 none),
 * read by the click listener. Selected (learned) segments are drawn blue, the others grey; in
 * edit mode the selected segments shake.
 */
public class AzimuthCircle extends View {

    public static final int DIRECTION_NONE = 0;
    public static final int DIRECTION_LEFT = 1;
    public static final int DIRECTION_UP = 2;
    public static final int DIRECTION_RIGHT = 3;
    public static final int DIRECTION_DOWN = 4;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private final ValueAnimator mAnimator;
    /**
     * Selected look per direction, indexed by DIRECTION_*; the order of setDrawSelect is up,
     * down, left, right (keys 16 to 19).
     */
    private final boolean[] mSelect = new boolean[5];
    private int mPressDirection = DIRECTION_NONE;
    private boolean isPressed;
    private boolean isSetting = true;
    private float mAngle;

    public AzimuthCircle(Context context) {
        this(context, null);
    }

    public AzimuthCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        // Swings -10 to 10 degrees like the shaking keys beside it, until stopAnimation.
        mAnimator = ValueAnimator.ofFloat(-10, 10);
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.setDuration(150);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.setRepeatMode(ValueAnimator.REVERSE);
        mAnimator.addUpdateListener(animation -> {
            mAngle = (float) animation.getAnimatedValue();
            invalidate();
        });
    }

    /**
     * In setting mode the segments show only learned / selected; outside it a pressed segment is
     * also shown while held.
     */
    public void setSetting(boolean setting) {
        isSetting = setting;
        invalidate();
    }

    public void setDrawSelect(boolean up, boolean down, boolean left, boolean right) {
        mSelect[DIRECTION_UP] = up;
        mSelect[DIRECTION_DOWN] = down;
        mSelect[DIRECTION_LEFT] = left;
        mSelect[DIRECTION_RIGHT] = right;
        invalidate();
    }

    public int getPressDirection() {
        return mPressDirection;
    }

    public void startAnimation() {
        mAnimator.cancel();
        mAnimator.start();
    }

    public void stopAnimation() {
        mAnimator.cancel();
        mAngle = 0;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        mAnimator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mPressDirection = directionAt(event.getX(), event.getY());
            isPressed = true;
            invalidate();
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            isPressed = false;
            invalidate();
        }
        return super.onTouchEvent(event);
    }

    /**
     * The segment under a point of the ring; the hole in the middle (the OK key) and the corners
     * outside the ring are no direction.
     */
    int directionAt(float x, float y) {
        float dx = x - getWidth() / 2f;
        float dy = y - getHeight() / 2f;
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        double distance = Math.hypot(dx, dy);
        if (distance > radius || distance < radius * 0.4f) {
            return DIRECTION_NONE;
        }
        if (Math.abs(dx) > Math.abs(dy)) {
            return dx < 0 ? DIRECTION_LEFT : DIRECTION_RIGHT;
        }
        return dy < 0 ? DIRECTION_UP : DIRECTION_DOWN;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        float stroke = size * 0.3f;
        mPaint.setStrokeWidth(stroke);
        float left = (getWidth() - size) / 2f + stroke / 2f;
        float top = (getHeight() - size) / 2f + stroke / 2f;
        mOval.set(left, top, left + size - stroke, top + size - stroke);
        // Segments centred on 180 (left), 270 (up), 0 (right) and 90 (down) degrees.
        float[] centre = {0, 180, 270, 0, 90};
        for (int direction = DIRECTION_LEFT; direction <= DIRECTION_DOWN; direction++) {
            boolean select = mSelect[direction];
            boolean pressed = !isSetting && isPressed && direction == mPressDirection;
            mPaint.setColor(ContextCompat.getColor(getContext(), pressed ? R.color.vtlower_pressed
                    : select ? R.color.tv_blue : R.color.bt_gray));
            canvas.save();
            if (select) {
                canvas.rotate(mAngle, getWidth() / 2f, getHeight() / 2f);
            }
            canvas.drawArc(mOval, centre[direction] - 43, 86, false, mPaint);
            canvas.restore();
        }
    }
}
