/*
 * Drags a view by following raw screen touch coordinates. The owner forwards its touch events to
 * onTouchEvent, and the view keeps its offset from the finger.
 */
package com.velmetec.videotrans.lib.utils;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

public class ViewMoveHelper {
    View targetView;
    public ViewMoveHelper(View targetView) {
        this.targetView = targetView;
    }

    PointF touchStartPos = new PointF();
    PointF chartStartPos = new PointF();
    public void onTouchEvent(MotionEvent event) {
        if(targetView == null) throw new IllegalStateException("targetView must be not null");
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                touchStartPos.set(event.getRawX(), event.getRawY());
                chartStartPos.set(targetView.getX(),targetView.getY());
                break;
            // The new position is the start position plus the finger's travel. For example, down
            // at (100,200) with the view at (10,20), then a move to (130,180), places the view at
            // (40,0).
            case MotionEvent.ACTION_MOVE:
                PointF delta = new PointF(event.getRawX() - touchStartPos.x, event.getRawY()- touchStartPos.y);
                targetView.setX(chartStartPos.x +delta.x);
                targetView.setY(chartStartPos.y +delta.y);
                break;
        }
    }
}
