/* Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves:
 * only the members this app calls. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/**
 * Draws its data sets as straight lines between the points (filled down to the axis where the set
 * says so) over the axes' grid, with the x labels, the y labels of the left axis, the borders and
 * the legend where they are on.
 */
public class LineChart extends View {
    /**
     * Fits a content rectangle inside the padding and the label room, maps the data's x and y
     * extents onto it, then draws the grid, the border, each set clipped to that rectangle and the
     * legend; unlike MPAndroidChart it has no touch, drag, zoom or highlighting.
     */
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final Legend mLegend = new Legend();
    private LineData mData;
    private boolean mDrawBorders;
    private int mBorderColor = Color.BLACK;
    private int mGridBackgroundColor = Color.rgb(240, 240, 240);

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final RectF mContent = new RectF();

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics()));
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public Legend getLegend() {
        return mLegend;
    }

    /** The app only turns the description off (null): none is drawn. */
    public void setDescription(Description description) {
    }

    public void setData(LineData data) {
        mData = data;
        invalidate();
    }

    public LineData getLineData() {
        return mData;
    }

    public void setDrawBorders(boolean draw) {
        mDrawBorders = draw;
    }

    public void setBorderColor(int color) {
        mBorderColor = color;
    }

    /** The colour behind the grid; like the library, it's only painted when asked for, which nothing here does. */
    public void setGridBackgroundColor(int color) {
        mGridBackgroundColor = color;
    }

    private float dp(float v) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float textHeight = mPaint.getTextSize();
        boolean xLabels = mXAxis.isEnabled() && mXAxis.isDrawLabelsEnabled();
        // Only one y axis is drawn: the left one when it is enabled, otherwise the right one,
        // whereas MPAndroidChart draws every enabled axis.
        YAxis yAxis = mAxisLeft.isEnabled() ? mAxisLeft : mAxisRight;
        boolean yLabels = yAxis.isEnabled() && yAxis.isDrawLabelsEnabled();
        float margin = dp(8);
        mContent.set(getPaddingLeft() + margin + (yLabels && yAxis == mAxisLeft ? textHeight * 2 : 0),
                getPaddingTop() + margin + (xLabels && mXAxis.getPosition() == XAxis.XAxisPosition.TOP ? textHeight : 0),
                getWidth() - getPaddingRight() - margin - (yLabels && yAxis == mAxisRight ? textHeight * 2 : 0),
                getHeight() - getPaddingBottom() - margin - (xLabels && mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM ? textHeight : 0));
        if (mContent.width() <= 0 || mContent.height() <= 0) {
            return;
        }
        float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE, yMin = Float.MAX_VALUE, yMax = -Float.MAX_VALUE;
        List<ILineDataSet> sets = mData != null ? mData.getDataSets() : null;
        if (sets != null) {
            for (ILineDataSet set : sets) {
                for (Entry e : set.getValues()) {
                    xMin = Math.min(xMin, e.getX());
                    xMax = Math.max(xMax, e.getX());
                    yMin = Math.min(yMin, e.getY());
                    yMax = Math.max(yMax, e.getY());
                }
            }
        }
        // With no entries the range falls back to 0..1 and the empty grid is still drawn, where
        // MPAndroidChart shows its no-data text instead.
        if (xMin > xMax) {
            xMin = yMin = 0;
            xMax = yMax = 1;
        }
        xMin = mXAxis.getAxisMinimum(xMin);
        xMax = mXAxis.getAxisMaximum(xMax);
        yMin = yAxis.getAxisMinimum(yMin);
        yMax = yAxis.getAxisMaximum(yMax);
        float xRange = xMax > xMin ? xMax - xMin : 1;
        float yRange = yMax > yMin ? yMax - yMin : 1;

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(dp(0.5f));
        drawGrid(canvas, mXAxis, xMin, xRange, true, xLabels);
        if (yAxis.isEnabled()) {
            drawGrid(canvas, yAxis, yMin, yRange, false, yLabels);
        }
        if (mDrawBorders) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(mBorderColor);
            canvas.drawRect(mContent, mPaint);
        }

        if (sets != null) {
            canvas.save();
            canvas.clipRect(mContent);
            for (ILineDataSet set : sets) {
                drawSet(canvas, set, xMin, xRange, yMin, yRange);
            }
            canvas.restore();
        }

        // The legend is only each set's label, drawn in the set's colour along the top of the
        // content area, without the coloured form MPAndroidChart puts beside each label.
        if (mLegend.isEnabled() && sets != null) {
            float x = mContent.left;
            mPaint.setStyle(Paint.Style.FILL);
            for (ILineDataSet set : sets) {
                mPaint.setColor(set.getColor());
                canvas.drawText(set.getLabel(), x, mContent.top + textHeight, mPaint);
                x += mPaint.measureText(set.getLabel()) + dp(8);
            }
        }
    }

    private void drawGrid(Canvas canvas, AxisBase axis, float min, float range, boolean vertical, boolean labels) {
        int count = axis.getLabelCount();
        for (int i = 0; i < count; i++) {
            float value = min + range * i / (count - 1);
            float pos = vertical ? mContent.left + mContent.width() * i / (count - 1)
                    : mContent.bottom - mContent.height() * i / (count - 1);
            if (axis.isDrawGridLinesEnabled()) {
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setColor(axis.getGridColor());
                if (vertical) {
                    canvas.drawLine(pos, mContent.top, pos, mContent.bottom, mPaint);
                } else {
                    canvas.drawLine(mContent.left, pos, mContent.right, pos, mPaint);
                }
            }
            if (labels) {
                String text = value == Math.round(value) ? String.valueOf(Math.round(value)) : String.format("%.1f", value);
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(axis.getTextColor());
                float w = mPaint.measureText(text);
                if (vertical) {
                    float y = mXAxis.getPosition() == XAxis.XAxisPosition.TOP ? mContent.top - dp(2) : mContent.bottom + mPaint.getTextSize();
                    canvas.drawText(text, Math.max(0, Math.min(getWidth() - w, pos - w / 2)), y, mPaint);
                } else {
                    float x = axis == mAxisRight ? mContent.right + dp(2) : mContent.left - w - dp(2);
                    canvas.drawText(text, x, pos + mPaint.getTextSize() / 3, mPaint);
                }
            }
        }
    }

    private void drawSet(Canvas canvas, ILineDataSet set, float xMin, float xRange, float yMin, float yRange) {
        List<Entry> values = set.getValues();
        if (values.isEmpty()) {
            return;
        }
        mPath.reset();
        for (int i = 0; i < values.size(); i++) {
            float x = mContent.left + mContent.width() * (values.get(i).getX() - xMin) / xRange;
            float y = mContent.bottom - mContent.height() * (values.get(i).getY() - yMin) / yRange;
            if (i == 0) {
                mPath.moveTo(x, y);
            } else {
                mPath.lineTo(x, y);
            }
        }
        if (set.isDrawFilledEnabled()) {
            Path fill = new Path(mPath);
            fill.lineTo(mContent.left + mContent.width() * (values.get(values.size() - 1).getX() - xMin) / xRange, mContent.bottom);
            fill.lineTo(mContent.left + mContent.width() * (values.get(0).getX() - xMin) / xRange, mContent.bottom);
            fill.close();
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(set.getFillColor());
            mPaint.setAlpha(set.getFillAlpha());
            canvas.drawPath(fill, mPaint);
            mPaint.setAlpha(255);
        }
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(dp(1));
        mPaint.setColor(set.getColor());
        canvas.drawPath(mPath, mPaint);
        if (set.isDrawCirclesEnabled()) {
            mPaint.setStyle(Paint.Style.FILL);
            for (Entry e : values) {
                canvas.drawCircle(mContent.left + mContent.width() * (e.getX() - xMin) / xRange,
                        mContent.bottom - mContent.height() * (e.getY() - yMin) / yRange, dp(2), mPaint);
            }
        }
        mPaint.setStrokeWidth(dp(0.5f));
    }
}
