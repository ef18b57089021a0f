/*
 * Repeats an action while the button is held. The long-click listener raises mRepeating and posts
 * mRepeat. Each run calls the listener and re-posts itself while the flag stays up. Release,
 * cancel or detaching from the window lowers the flag and removes any pending post, which ends the
 * chain.
 */
package com.velmetec.videotrans.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * An image button that, held down past a long press, calls its repeat listener at once and then
 * every {@link #REPEAT_INTERVAL_MS} until released. A tap is an ordinary click; a long press
 * gives no click.
 */
public class LongClickRepeatImageButton extends AppCompatImageButton {
    public static final long REPEAT_INTERVAL_MS = 100;

    public interface LongClickRepeatListener {
        void repeatAction();
    }

    private LongClickRepeatListener mRepeatListener;
    private boolean mRepeating;

    private final Runnable mRepeat = new Runnable() {
        @Override
        public void run() {
            // Re-posting happens only while the flag is up, so a run that was already queued when
            // the button was released does nothing.
            if (mRepeating && mRepeatListener != null) {
                mRepeatListener.repeatAction();
                postDelayed(this, REPEAT_INTERVAL_MS);
            }
        }
    };

    public LongClickRepeatImageButton(Context context) {
        this(context, null);
    }

    public LongClickRepeatImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnLongClickListener(v -> {
            mRepeating = true;
            post(mRepeat);
            // Returning true marks the long click as handled, so the framework skips the normal
            // click when the button is released.
            return true;
        });
    }

    public void setLongClickRepeatListener(LongClickRepeatListener listener) {
        mRepeatListener = listener;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // The repeat ends here before super handles the release, which with a consumed long
            // click performs no click.
            stopRepeat();
        }
        return super.onTouchEvent(event);
    }

    private void stopRepeat() {
        mRepeating = false;
        removeCallbacks(mRepeat);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Without this, a pending post could keep re-arming itself on a view that is no longer
        // shown.
        stopRepeat();
        super.onDetachedFromWindow();
    }
}
