/*
 * Turns a held press on a view into repeated callbacks. The owner passes each MotionEvent to
 * updateMotionEvent. ACTION_DOWN schedules a first trigger 1000 ms later, and each trigger
 * schedules the next one interval ms later while isPress stays true. ACTION_UP or ACTION_CANCEL
 * clears the flag and removes the pending trigger. The Handler runs on the Looper of the
 * constructing thread.
 */
package com.velmetec.videotrans.utils;

import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import com.blankj.utilcode.util.LogUtils;

/**
 * 长按事件触发
 */
public class LongClickTriggerHelper {
    private View target;
    private LongClickTriggerListener listener;
    private static final int MSG_TRIGGER = 1;
    private long interval;

    private Handler mHander = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == MSG_TRIGGER) {
                // Clearing the queue first keeps a single chain even if two ACTION_DOWN events
                // arrive without an up between them.
                mHander.removeMessages(MSG_TRIGGER);
                // If the press ended after the message was queued, isPress is false, so nothing
                // fires and the chain stops.
                if (LongClickTriggerHelper.this.listener != null && isPress) {
                    LongClickTriggerHelper.this.listener.onLongClickTrigger(LongClickTriggerHelper.this.target);
                    mHander.sendEmptyMessageDelayed(MSG_TRIGGER, interval);
                }
                LogUtils.e("LongClickTriggerHelper =====xgh=====,handleMessage():isPress" + isPress);
            }
            return true;
        }
    });
    private boolean isPress = false;

    public LongClickTriggerHelper(View target, long interval, LongClickTriggerListener listener) {
        this.target = target;
        this.listener = listener;
        this.interval = interval;

    }

    public void updateMotionEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isPress = true;
                // A short tap removes this message on ACTION_UP, so the listener fires only after
                // a hold of at least one second.
                mHander.sendEmptyMessageDelayed(MSG_TRIGGER, 1000);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isPress = false;
                mHander.removeMessages(MSG_TRIGGER);
                break;
            default:

        }


    }

    public interface LongClickTriggerListener {
        void onLongClickTrigger(View view);
    }
}
