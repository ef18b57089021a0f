/*
 * Draws a square tile with a rounded, filled background and, on top, a round-capped stroke path: a
 * vertical line inside an open arc. onSizeChanged rebuilds and caches the path from the new size,
 * so onDraw only paints it. setColor changes just the stroke paint and triggers a redraw.
 */
package com.oblezo.bluelight.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.PointF
import android.util.AttributeSet
import android.view.View
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SizeUtils
import com.oblezo.bluelight.R
import kotlin.math.min

class PowerOnView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    /**
     * Side of the square in pixels. onMeasure only ever lowers it, and onDraw sizes the background
     * by it.
     */
    var defaultSize = SizeUtils.dp2px(80f);
    var pathPaint: Paint
    var backgroundPaint: Paint
    var coverPaint: Paint
    var path: Path
    /**
     * Only the starting stroke color; setColor changes pathPaint, not this field.
     */
    var pathColor: Int = Color.RED;//path颜色
    lateinit var lineStart: PointF
    lateinit var lineEnd: PointF
    var offsetX = 0f
    var offsetY = 0f
    /**
     * The path fills the central 80% of the view, and offsetX and offsetY keep that area centered.
     */
    var scale = 0.8f
    var arcCenter = Point()
    var deviceExistState = false

    init {
        pathPaint = Paint()
        pathPaint.style = Paint.Style.STROKE
        pathPaint.isAntiAlias = true
        pathPaint.strokeCap = Paint.Cap.ROUND
        pathPaint.strokeWidth = SizeUtils.dp2px(4f).toFloat()
        pathPaint.color = pathColor

        backgroundPaint =
            Paint().apply {
                color = resources.getColor(R.color.power_view_bg)
                isAntiAlias = true
                style = Paint.Style.FILL
            }

        coverPaint =
            Paint().apply {
                color = resources.getColor(R.color.power_view_cover)
                isAntiAlias = true
                style = Paint.Style.FILL
            }

        path = Path()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Example w = h = 200: both offsets are 20, the line runs from (100, 52) to (100, 116),
        // and the arc's oval spans (60, 60) to (140, 140).
        offsetX = (w * (1 - scale) / 2)
        offsetY = (h * (1 - scale) / 2)
        lineStart = PointF(w / 2f * scale + offsetX, h / 5f * scale + offsetY)
        lineEnd = PointF(w / 2f * scale + offsetX, 3 * h / 5f * scale + offsetY)
        LogUtils.e("=====PowerOnView, onSizeChanged()=== w=$w,h=$h")
        path = Path().apply {
            moveTo(lineStart.x, lineStart.y)
            lineTo(lineEnd.x, lineEnd.y)
            moveTo(
                2 * w / 5f * scale + offsetX,
                2 * h * scale + offsetY
            )
            // Starting at -30° and sweeping 240° clockwise leaves the top 120° of the oval open
            // around the line. forceMoveTo true starts the arc as its own contour, so no segment
            // joins it to the previous point.
            arcTo(
                w / 4f * scale + offsetX,
                h / 4f * scale + offsetY,
                3 * w / 4f * scale + offsetX,
                3 * h / 4f * scale + offsetY,
                -30f,
                240f,
                true
            )
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maxWidth = MeasureSpec.getSize(widthMeasureSpec)
        val maxHeight = MeasureSpec.getSize(heightMeasureSpec)
        // Spec modes are ignored. The size becomes the smallest of itself and both spec sizes, so
        // it can shrink across measure passes but never grows back; a 300×200 spec caps it at 200.
        defaultSize = minOf(defaultSize, min(maxWidth, maxHeight))
        setMeasuredDimension(defaultSize, defaultSize)
    }

    fun setColor(color: Int) {
        LogUtils.e("=====PowerOnView, setColor()===设置颜色：" + " color:$color")
        pathPaint.color = color
        this.invalidate()
    }

    fun setExistState(state: Boolean) {
        deviceExistState = state
        this.invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // Corner radius is a fixed 30 px, not scaled by density.
        canvas.drawRoundRect(0f, 0f, defaultSize.toFloat(), defaultSize.toFloat(), 30f, 30f,backgroundPaint)
        canvas.drawPath(path, pathPaint)
    }
}
