/*
 * Draws a filled, antialiased circle whose color comes either from an RGB int or from hue,
 * saturation and lightness. setHslValue converts through the companion's HSL-to-RGB function. Both
 * setters put the color in the shared paint and call invalidate, so onDraw repaints with it. The
 * companion also converts RGB back to hue, saturation and value, and needs no instance. Only an
 * exact width spec changes the radius, and the view is always a square twice the radius.
 */
package com.oblezo.bluelight.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.blankj.utilcode.util.LogUtils
import com.oblezo.bluelight.ui.bean.HSLBean
import kotlin.math.max
import kotlin.math.min

class CircleColorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    View(context, attrs, defStyleAttr) {
    companion object {
        /**
         * lValue is halved before clamping, so it is read on a 0..200 scale and 100 means 50%
         * lightness. Hue is clamped to 0..359 and saturation to 0..100. Example h=0, s=100, l=100:
         * L=0.5, S=1, C=1, a=0, X=0, m=0, which gives rgb(255, 0, 0).
         */
        fun convertHSL2RGB(hValue: Int, sValue: Int, lValue: Int): Int {
            LogUtils.e("=====CircleColorView, convertHSL2RGB()===h=$hValue,s=$sValue,l=$lValue")
            var H = hValue.toDouble()
            var S = sValue.toDouble()
            var L = lValue / 2.0
            if (H < 0) H = 0.0
            if (S < 0) S = 0.0
            if (L < 0) L = 0.0
            if (H >= 360) H = 359.0 else H *= 1.0
            S = if (S > 100) 100.0 else S * 1.0
            L = if (L > 100) 100.0 else L * 1.0
            S /= 100
            L /= 100
            val C = (1 - Math.abs(2 * L - 1)) * S * 1
            val a = H / 60
            val X = C * (1 - Math.abs(a % 2 - 1)) * 1
            var r = 0.0
            var g: Double
            var b: Double
            // a is the 60° hue sector. Because hue is clamped to 0..359, the final else covers
            // sector 5, from 300° up.
            if (a >= 0 && a < 1) {
                r = C
                g = X
                b = 0.0
            } else if (a >= 1 && a < 2) {
                r = X
                g = C
                b = 0.0
            } else if (a >= 2 && a < 3) {
                r = 0.0
                g = C
                b = X
            } else if (a >= 3 && a < 4) {
                r = 0.0
                g = X
                b = C
            } else if (a >= 4 && a < 5) {
                r = X
                g = 0.0
                b = C
            } else {
                r = C
                g = 0.0
                b = X
            }
            // m lifts all three channels to the target lightness before they are scaled to 0..255
            // and rounded.
            val m = L - C / 2
            r = ((r + m) * 255).let { Math.round(it).toDouble() }
            g = ((g + m) * 255).let { Math.round(it).toDouble() }
            b = ((b + m) * 255).let { Math.round(it).toDouble() }
            val colorInt = Color.rgb(r.toInt(), g.toInt(), b.toInt())
            LogUtils.e("=====CircleColorView, convertHSL2RGB()===colorInt=$colorInt")
            return colorInt
        }

        /**
         * RGB转换为hsv颜色
         *
         * @param rgbColor int类型的颜色
         * @return hsv颜色
         */
        fun convertRGB2HSV(rgbColor: Int): HSLBean {
            // Returns HSLBean(false, v, h, s), each truncated to a whole number: value and
            // saturation in 0..100, hue in degrees. Example red 0xFFFF0000: B is checked as the
            // minimum before G, so f = R - G = 1, i = 1, h = 60 * (1 - 1) = 0, s = 100, v = 100.
            val r = Color.red(rgbColor).toDouble()
            val g = Color.green(rgbColor).toDouble()
            val b: Double = Color.blue(rgbColor).toDouble()
            if (r < 0 || g < 0 || b < 0) return HSLBean(false, 0, 0, 0)
            if (r > 255 || g > 255 || b > 255) return HSLBean(false, 0, 0, 0)
            val R = r / 255
            val G = g / 255
            val B = b / 255
            val min = min(R, min(G, B))
            val max = max(R, max(G, B))
            var h = 0
            val s: Int
            val v: Int = (100 * max).toInt()
            // Grays, white and black have no chroma, so hue and saturation are both 0.
            if (min == max) {
                s = 0
                h = s
            } else {
                // The smallest channel picks f and i. R is tested before B, so R wins a tie for
                // minimum. Pure green gives f = 1, i = 3, h = 120.
                val f = if (R == min) {
                    G - B
                } else if (B == min) {
                    R - G
                } else {
                    B - R
                }
                val i = if (R == min) {
                    3
                } else if (B == min) {
                    1
                } else {
                    5
                }
                h = (60 * (i - f / (max - min))).toInt()
                s = (100 * ((max - min) / max)).toInt()
            }
            return HSLBean(false, v, h, s)
        }
    }

    var paint: Paint
    /**
     * onDraw uses this both as the circle radius and as the offset to its center.
     */
    var defaultRadius: Float = 20F//默认半径20

    init {
        paint = Paint()
        paint.isAntiAlias = true//抗锯齿
        paint.style = Paint.Style.FILL_AND_STROKE
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
            // The radius is half the smaller exact size and the view measures twice that, e.g.
            // 100×80 gives radius 40 and an 80×80 view. Other modes keep the current radius,
            // which starts at 20.
            defaultRadius = min(
                MeasureSpec.getSize(widthMeasureSpec).toFloat(),
                MeasureSpec.getSize(heightMeasureSpec).toFloat()
            ) / 2
        } else {
            MeasureSpec.getMode(widthMeasureSpec)
        }
        setMeasuredDimension((2 * defaultRadius).toInt(), (2 * defaultRadius).toInt())
    }

    override fun onDraw(canvas: Canvas?) {
        // Moving the origin to (radius, radius) lets the circle be drawn at 0,0 and touch all four
        // edges.
        canvas?.translate(defaultRadius, defaultRadius)
        canvas?.drawCircle(0f, 0f, defaultRadius, paint)
    }

    /**
     * l uses convertHSL2RGB's halved scale.
     */
    fun setHslValue(h: Int, s: Int, l: Int) {
        val colorInt = convertHSL2RGB(h, s, l)
        paint.color = colorInt
        invalidate()
    }

    fun setRGBColor(color: Int) {
        paint.color = color
        invalidate()
    }
}
