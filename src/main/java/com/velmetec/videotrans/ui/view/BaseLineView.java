/*
 * Draws a chosen guide-line overlay as stroked paths over a rectangle of the view: a thirds grid,
 * a six-by-four grid, diagonals with a centre cross, diagonals with thirds, or a golden spiral.
 * The rectangle's size and left offset come from updateSize. onSizeChanged also sets the size,
 * using the view's own size and keeping the last offset. Both of these, and every call to
 * updateBaseLineType, clear and rebuild the shared paths list for the current type. onDraw only
 * strokes what that list holds.
 */
package com.velmetec.videotrans.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.blankj.utilcode.util.SizeUtils;
import com.velmetec.videotrans.R;

import java.util.ArrayList;

public class BaseLineView extends View {
    private static final String TAG = "BaseLineView";
    Paint mPaint;
    /**
     * Holds one Path per line or arc. The generators clear and refill it, and onDraw strokes each
     * entry.
     */
    ArrayList<Path> paths = new ArrayList<>();


    public enum BASE_LINE_TYPE {
        BASE_LINE_TYPE_NONE,
        BASELINE_TYPE_3X3,
        BASELINE_TYPE_6X4,
        BASELINE_TYPE_DIAGONAL,
        BASELINE_TYPE_3X3_DIAGONAL,
        BASELINE_TYPE_GOLD_RATIO
    }

    private int viewWidth;
    private int viewHeight;
    /**
     * Left offset last passed to updateSize. onSizeChanged leaves it unchanged.
     */
    private int viewOffsetX;

    /**
     * Left edge the generators draw from. Each type update resets it to viewOffsetX, and the
     * golden-ratio generator then replaces it with a centred value.
     */
    private int offsetX;
    /**
     * Top edge of the golden rectangle. Only the golden-ratio generator sets and reads it; the
     * grids always start at y 0.
     */
    private int offsetY;
    /**
     * Remembered so that a size change can rebuild the same pattern.
     */
    private BASE_LINE_TYPE currentType = BASE_LINE_TYPE.BASELINE_TYPE_3X3;

    public BaseLineView(Context context) {
        super(context);
        init();
    }

    public BaseLineView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BaseLineView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // One shared paint for all paths: strokes only, 2 dp wide, with a one-pixel gray shadow
        // offset one pixel right and down.
        mPaint = new Paint();
        mPaint.setColor(getResources().getColor(R.color.bg_alpha_white));
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setShadowLayer(1, 1, 1, getResources().getColor(R.color.bt_gray));

        mPaint.setStrokeWidth(SizeUtils.dp2px(2.f));
    }


    public void updateBaseLineType(BASE_LINE_TYPE type) {
        currentType = type;
        // Reset first, because the golden-ratio case overwrites offsetX with a centred value.
        // Without this reset, a grid drawn later would be shifted by that centring.
        offsetX = viewOffsetX;
        switch (currentType) {
            case BASE_LINE_TYPE_NONE:
                // With the list empty, onDraw draws nothing.
                paths.clear();
                break;
            case BASELINE_TYPE_3X3:
                generateData3X3();
                break;
            case BASELINE_TYPE_6X4:
                generateData6X4();

                break;
            case BASELINE_TYPE_DIAGONAL:
                generateDataDiagonal();
                break;

            case BASELINE_TYPE_3X3_DIAGONAL:
                generateData3X3Diagonal();
                break;

            case BASELINE_TYPE_GOLD_RATIO:
                generateDataGoldRatio();
                break;
            default:
                break;
        }

        invalidate();
    }

    // Golden spiral built from four quarter arcs inside a golden rectangle 90% of the view width
    private void generateDataGoldRatio() {
        paths.clear();

        float goldRatio = 0.618f;
        // Example with viewWidth 1000: squreWidth is 900, the long side of the rectangle. The
        // short side is a = 900*0.618 = 556.2, and the leftover is b = 900 - 556.2 = 343.8.
        float squreWidth = (int) (viewWidth *0.9);

        // The cast applies to the difference before halving, so offsetX = (1000-900)/2 = 50 plus
        // viewOffsetX. The 900 by 556.2 rectangle is centred both ways.
        offsetX = (int) (viewWidth -  squreWidth)/2+viewOffsetX;
        offsetY = (int) ((viewHeight-squreWidth*goldRatio)/2);
        Path path = new Path();
        // Circle of radius a centred at (offsetX+a, offsetY+a). The 180-to-270 arc runs from the
        // left edge up to the top, and the line back to the centre draws the right side of the
        // first square.
        RectF rectF = new RectF(offsetX , offsetY , offsetX + 2*squreWidth*goldRatio,  offsetY + 2*squreWidth*goldRatio);

        path.arcTo(rectF,180,90);

        path.lineTo(offsetX + squreWidth*goldRatio,  offsetY + squreWidth*goldRatio);
        paths.add(path);

        Path path1 = new Path();
        // Radius b, centred at (offsetX+a, offsetY+b). The 270-to-360 arc goes from the top to the
        // right edge, and the line back to the centre splits the remaining strip horizontally.
        RectF rectF1 = new RectF(offsetX +squreWidth*goldRatio - (squreWidth - squreWidth*goldRatio) , offsetY  , offsetX + squreWidth*goldRatio + (squreWidth - squreWidth*goldRatio),  offsetY + 2*(squreWidth - squreWidth*goldRatio ));

        path1.arcTo(rectF1,270,90);

        path1.lineTo(offsetX + squreWidth*goldRatio,  offsetY + (squreWidth - squreWidth*goldRatio));
        paths.add(path1);


        Path path2 = new Path();
        // min = 556.2 + 0.382*343.8 ≈ 687.5, so the next radius is 900 - 687.5 ≈ 212.5, about
        // 0.618*b. Centred at (offsetX+min, offsetY+b), the 0-to-90 arc runs from the right edge
        // down to the bottom, since 343.8 + 212.5 ≈ 556.2.
        float min = (float) (squreWidth*goldRatio + 0.382*(squreWidth - squreWidth*goldRatio));
        float smallSqureWidth = (squreWidth - min);
        RectF rectF2 = new RectF(offsetX + min -smallSqureWidth , offsetY +(squreWidth - squreWidth*goldRatio)-smallSqureWidth  , offsetX + min + smallSqureWidth,  offsetY + (squreWidth - squreWidth*goldRatio)+ smallSqureWidth);

        path2.arcTo(rectF2,0,90);

        path2.lineTo(offsetX+min,  offsetY + (squreWidth - squreWidth*goldRatio));
        paths.add(path2);



        Path path3 = new Path();
        // radius ≈ 687.5 - 556.2 = 131.3 and centerY ≈ 343.8 + 0.618*131.3 ≈ 425. So
        // centerY+radius ≈ 556.2, which meets the previous arc's end at the bottom; the 90-to-180
        // arc then turns left.
        float radius = min - squreWidth*goldRatio;
        float centerY = (squreWidth - squreWidth*goldRatio) + goldRatio*radius;
        RectF rectF3 = new RectF(offsetX + min -radius , offsetY+centerY-radius  , offsetX + min + radius,  offsetY + centerY+ radius);

        path3.arcTo(rectF3,90,90);

        path3.lineTo(offsetX+min,  offsetY + centerY);
        paths.add(path3);

    }

    /**
     * Two corner-to-corner diagonals plus the same four thirds lines as the 3x3 grid, six paths in
     * all.
     */
    private void generateData3X3Diagonal() {
        paths.clear();
        Path path = new Path();
        path.moveTo(offsetX, 0);
        path.lineTo(offsetX + viewWidth, viewHeight);
        paths.add(path);


        Path path1 = new Path();
        path1.moveTo(offsetX, viewHeight);
        path1.lineTo(offsetX + viewWidth, 0);
        paths.add(path1);

        Path path2 = new Path();
        path2.moveTo(offsetX + viewWidth / 3, 0);
        path2.lineTo(offsetX + viewWidth / 3, viewHeight);
        paths.add(path2);

        Path path3 = new Path();
        path3.moveTo(offsetX + viewWidth / 3 * 2, 0);
        path3.lineTo(offsetX + viewWidth / 3 * 2, viewHeight);
        paths.add(path3);

        Path path4 = new Path();
        path4.moveTo(offsetX, viewHeight / 3);
        path4.lineTo(offsetX + viewWidth, viewHeight / 3);
        paths.add(path4);


        Path path5 = new Path();
        path5.moveTo(offsetX, viewHeight / 3 * 2);
        path5.lineTo(offsetX + viewWidth, viewHeight / 3 * 2);
        paths.add(path5);

    }

    /**
     * Two corner-to-corner diagonals and a centre cross, four paths.
     */
    private void generateDataDiagonal() {
        paths.clear();
        Path path = new Path();
        path.moveTo(offsetX, 0);
        path.lineTo(offsetX + viewWidth, viewHeight);
        paths.add(path);


        Path path1 = new Path();
        path1.moveTo(offsetX, viewHeight);
        path1.lineTo(offsetX + viewWidth, 0);
        paths.add(path1);

        Path path2 = new Path();
        path2.moveTo(offsetX + viewWidth / 2, 0);
        path2.lineTo(offsetX + viewWidth / 2, viewHeight);
        paths.add(path2);


        Path path4 = new Path();
        path4.moveTo(offsetX, viewHeight / 2);
        path4.lineTo(offsetX + viewWidth, viewHeight / 2);
        paths.add(path4);
    }

    /**
     * Five vertical lines at sixths and three horizontal lines at quarters. With width 1000,
     * viewWidth/6 is 166, so the last vertical sits at 830, not 833.
     */
    private void generateData6X4() {
        paths.clear();
        Path path = new Path();
        path.moveTo(offsetX + viewWidth / 6, 0);
        path.lineTo(offsetX + viewWidth / 6, viewHeight);
        paths.add(path);

        Path path1 = new Path();
        path1.moveTo(offsetX + viewWidth / 6 * 2, 0);
        path1.lineTo(offsetX + viewWidth / 6 * 2, viewHeight);
        paths.add(path1);

        Path path2 = new Path();
        path2.moveTo(offsetX + viewWidth / 6 * 3, 0);
        path2.lineTo(offsetX + viewWidth / 6 * 3, viewHeight);
        paths.add(path2);

        Path path3 = new Path();
        path3.moveTo(offsetX + viewWidth / 6 * 4, 0);
        path3.lineTo(offsetX + viewWidth / 6 * 4, viewHeight);
        paths.add(path3);

        Path path4 = new Path();
        path4.moveTo(offsetX + viewWidth / 6 * 5, 0);
        path4.lineTo(offsetX + viewWidth / 6 * 5, viewHeight);
        paths.add(path4);

        Path path5 = new Path();
        path5.moveTo(offsetX, viewHeight / 4);
        path5.lineTo(offsetX + viewWidth, viewHeight / 4);
        paths.add(path5);


        Path path6 = new Path();
        path6.moveTo(offsetX, viewHeight / 4 * 2);
        path6.lineTo(offsetX + viewWidth, viewHeight / 4 * 2);
        paths.add(path6);


        Path path7 = new Path();
        path7.moveTo(offsetX, viewHeight / 4 * 3);
        path7.lineTo(offsetX + viewWidth, viewHeight / 4 * 3);
        paths.add(path7);
    }


    private void generateData3X3() {
        paths.clear();
        Path path = new Path();
        // Integer division runs before the multiply, so width 1000 puts the verticals at 333 and
        // 666 past offsetX.
        path.moveTo(offsetX + viewWidth / 3, 0);
        path.lineTo(offsetX + viewWidth / 3, viewHeight);
        paths.add(path);

        Path path1 = new Path();
        path1.moveTo(offsetX + viewWidth / 3 * 2, 0);
        path1.lineTo(offsetX + viewWidth / 3 * 2, viewHeight);
        paths.add(path1);

        Path path2 = new Path();
        path2.moveTo(offsetX, viewHeight / 3);
        path2.lineTo(offsetX + viewWidth, viewHeight / 3);
        paths.add(path2);


        Path path3 = new Path();
        path3.moveTo(offsetX, viewHeight / 3 * 2);
        path3.lineTo(offsetX + viewWidth, viewHeight / 3 * 2);
        paths.add(path3);
    }

    /**
     * Sets the overlay area explicitly and rebuilds the current pattern. offsetX shifts every
     * pattern right by that many pixels.
     */
    public void updateSize(int width, int height,final int offsetX) {
        viewWidth = width;
        viewHeight = height;
        viewOffsetX = offsetX;
        updateBaseLineType(currentType);
        postInvalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Uses the whole view size but keeps the offset from the last updateSize.
        viewWidth = w;
        viewHeight = h;

        updateBaseLineType(currentType);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Strokes every path in list order with the one shared paint.
        for (Path pathItem : paths) {
            canvas.drawPath(pathItem, mPaint);
        }

    }
}
