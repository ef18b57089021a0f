/*
 * Checks two custom controls, LongClickRepeatImageButton and VerticalSeekBar, by feeding them raw
 * MotionEvents and advancing the main looper's clock. show lays a view out at an exact size inside
 * a new activity, so its width and height are known before touch positions are worked out. touch
 * sends a single event at the view's horizontal centre.
 */
package com.velmetec.videotrans.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ControlViewsTest {

    private static <T extends View> T show(T view, int width, int height) {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.setContentView(view, new FrameLayout.LayoutParams(width, height));
        // EXACTLY specs pin the size; without measure and layout the width would be 0 and every
        // touch would land at x 0.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        return view;
    }

    private static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, view.getWidth() / 2f, y, 0);
        view.dispatchTouchEvent(event);
        // Recycling returns the event to MotionEvent's pool once dispatch has used it.
        event.recycle();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void zoomKeyRepeatsWhileHeldAndClicksOnATap() {
        LongClickRepeatImageButton button = show(new LongClickRepeatImageButton(
                Robolectric.buildActivity(AppCompatActivity.class).get()), 100, 100);
        int[] repeats = {0};
        int[] clicks = {0};
        button.setLongClickRepeatListener(() -> repeats[0]++);
        button.setOnClickListener(v -> clicks[0]++);

        touch(button, MotionEvent.ACTION_DOWN, 50);
        // Holding 550 ms past the long-press timeout must give 5 to 7 repeats; the range allows
        // for where the first repeat falls.
        idle(ViewConfiguration.getLongPressTimeout() + 550);
        touch(button, MotionEvent.ACTION_UP, 50);
        int held = repeats[0];
        // A further second after release adds no repeats, so repeating stops on ACTION_UP, and a
        // held press produces no click.
        idle(1000);
        assertTrue("repeats while held: " + held, held >= 5 && held <= 7);
        assertEquals(held, repeats[0]);
        assertEquals(0, clicks[0]);

        touch(button, MotionEvent.ACTION_DOWN, 50);
        // A 50 ms tap is shorter than the long-press timeout, so it yields exactly one click and
        // no repeat.
        idle(50);
        touch(button, MotionEvent.ACTION_UP, 50);
        idle(1000);
        assertEquals(1, clicks[0]);
        assertEquals(held, repeats[0]);
    }

    @Test
    public void volumeSliderReportsDragsAsFromUserAndSetsAsNot() {
        VerticalSeekBar bar = show(new VerticalSeekBar(Robolectric.buildActivity(AppCompatActivity.class).get()), 20, 220);
        List<String> heard = new ArrayList<>();
        bar.setSeekListener((b, value, fromUser) -> heard.add(value + (fromUser ? " user" : " set")));
        bar.setMax(15);
        // A progress set from code is reported with fromUser false, giving "7 set".
        bar.setProgress(7);
        // the thumb's centre runs from 10 px above the bottom (0) to 10 px below the top (15)
        touch(bar, MotionEvent.ACTION_DOWN, 10);
        touch(bar, MotionEvent.ACTION_MOVE, 210);
        touch(bar, MotionEvent.ACTION_UP, 210);
        assertEquals(List.of("7 set", "15 user", "0 user"), heard);
        assertEquals(0, bar.getProgress());
    }
}
