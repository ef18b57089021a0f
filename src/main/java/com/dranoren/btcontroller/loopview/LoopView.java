/*
 * Draws a vertical text wheel. Each row's place comes from the selected index, the row's distance
 * from the middle and the current drag offset. Every way the user can finish a gesture (drag, tap,
 * click) ends in settle, which fits the index with normalize, redraws and tells the listener.
 * normalize wraps the index while looping and clamps it otherwise. Drawing and touch share
 * itemHeight, so a drag of one row height moves the wheel by exactly one item.
 */
package com.dranoren.btcontroller.loopview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * A wheel picker: the selected item sits in the middle with its neighbours above and below. The
 * user drags the wheel or taps an item above or below the middle (a click moves one item down
 * the list). A looping wheel wraps around its ends. The listener hears only the user settling the
 * wheel; setting items or positions from code does not call it.
 */
public class LoopView extends View {
    /**
     * Item height is the view height divided by this, so the middle row has one full row above it
     * and one below.
     */
    private static final int VISIBLE_ITEMS = 3;

    private List<String> items = new ArrayList<>();
    private int selected;
    private boolean loop = true;
    private OnItemSelectedListener listener;

    private float downY;
    private float dragOffset;
    private boolean dragging;
    private final int touchSlop;
    private final Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LoopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float scaled = getResources().getDisplayMetrics().scaledDensity;
        centerPaint.setColor(Color.WHITE);
        centerPaint.setTextSize(20 * scaled);
        centerPaint.setTextAlign(Paint.Align.CENTER);
        outerPaint.setColor(Color.GRAY);
        outerPaint.setTextSize(16 * scaled);
        outerPaint.setTextAlign(Paint.Align.CENTER);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setClickable(true);
    }

    public void setItems(List<String> items) {
        // The list is copied, so later changes to the caller's list do not reach the wheel. The
        // old index is then fitted to the new size; for example, index 5 with three looping items
        // becomes 2.
        this.items = new ArrayList<>(items);
        selected = normalize(selected);
        invalidate();
    }

    public void setListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    public void setInitPosition(int position) {
        setCurrentPosition(position);
    }

    public void setCurrentPosition(int position) {
        selected = normalize(position);
        invalidate();
    }

    public void setLoop(boolean loop) {
        // Only later normalizations use the new mode; the current selection is left as it is.
        this.loop = loop;
    }

    private int normalize(int index) {
        if (items.isEmpty()) {
            return 0;
        }
        // floorMod keeps negative indexes in range: -1 with 4 items gives 3. Without looping, -1
        // clamps to 0 and 7 clamps to 3.
        return loop ? Math.floorMod(index, items.size()) : Math.max(0, Math.min(items.size() - 1, index));
    }

    private float itemHeight() {
        // Before layout the height is 0, so twice the text size stands in as the row height and
        // the divisions in drawing and touch do not divide by zero.
        return getHeight() > 0 ? getHeight() / (float) VISIBLE_ITEMS : centerPaint.getTextSize() * 2;
    }

    /** The user settled on this item: take it and tell the listener. */
    private void settle(int index) {
        dragOffset = 0;
        dragging = false;
        selected = normalize(index);
        invalidate();
        // With no items, selected is just 0, so the listener is not told.
        if (listener != null && !items.isEmpty()) {
            listener.onItemSelected(selected);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (items.isEmpty()) {
            return;
        }
        float h = itemHeight();
        float centerY = getHeight() / 2f;
        // shift is how many whole rows the drag covers, and the drawing range grows by that much
        // so rows pulled in from further out are drawn. With a drag of 250 and a row height of
        // 100, shift is 3 and k runs from -5 to 5.
        int shift = Math.round(dragOffset / h);
        for (int k = -2 - Math.abs(shift); k <= 2 + Math.abs(shift); k++) {
            int index = selected + k;
            // Without looping, indexes past either end have no item, so those rows stay blank.
            if (!loop && (index < 0 || index >= items.size())) {
                continue;
            }
            float y = centerY + k * h + dragOffset;
            // Rows more than one row height above or below the view are skipped.
            if (y < -h || y > getHeight() + h) {
                continue;
            }
            // The row lying within half a row height of the middle gets the large white paint; all
            // other rows are grey.
            Paint paint = Math.abs(y - centerY) < h / 2 ? centerPaint : outerPaint;
            // Shifting the baseline by half of (descent + ascent) centres the text on y. floorMod
            // maps a looped index back into the list.
            canvas.drawText(items.get(Math.floorMod(index, items.size())), getWidth() / 2f, y - (paint.descent() + paint.ascent()) / 2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                dragging = false;
                // Stops the parent from taking over the gesture, so a vertical drag stays with the
                // wheel.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                dragOffset = event.getY() - downY;
                // Once the drag passes the touch slop it counts as a drag, even if the finger
                // comes back near where it started.
                dragging |= Math.abs(dragOffset) > touchSlop;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    // Dragging down (a positive offset) brings earlier items to the middle, so the
                    // index goes down: an offset of 120 with a row height of 100 gives selected -
                    // 1.
                    settle(selected - Math.round(dragOffset / itemHeight()));
                } else {
                    // A tap picks the row under the finger: 90 px below the middle with a row
                    // height of 100 rounds to +1, the next item.
                    float fromCenter = event.getY() - getHeight() / 2f;
                    settle(selected + Math.round(fromCenter / itemHeight()));
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture snaps back without settling, so the listener is not called.
                dragOffset = 0;
                dragging = false;
                invalidate();
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        super.performClick();
        // A click counts as the user picking the next item, so the listener hears it.
        settle(selected + 1);
        return true;
    }
}
