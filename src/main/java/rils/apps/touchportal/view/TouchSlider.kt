/*
 * Provides a vertical fill slider drawn as a view. fromJson sizes and places it on the page's
 * button grid and takes its colours from a JSON object. The size handler and setProgressValue keep
 * two rectangles in step with the view's size and current progress, and onDraw paints them. Each
 * touch turns the finger's height into a value, stores it, tells the listener and redraws. The
 * init block must create both rects and paints before any of these run.
 */
package rils.apps.touchportal.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import org.json.JSONException
import org.json.JSONObject
import rils.apps.touchportal.PageInfo

class TouchSlider(context: Context, val listener: SliderListener) : View(context) {
    var max = 100
    var progress = 40
    var fullsizeRect: Rect
    var progressRect: Rect
    var bgPaint: Paint
    var progressPaint: Paint

    companion object {
        @JvmStatic
        @Throws(JSONException::class)
        fun fromJson(context: Context, sliderObject: JSONObject, pageInfo: PageInfo, x: Int, y: Int, useSnapshot: Boolean, listener: SliderListener): TouchSlider {
            // One column wide and two rows tall: width is one button, and height is one full row
            // pitch plus one button, e.g. 120 + 110 = 230.
            val size = Point(1, 2)
            val slider = TouchSlider(context, listener)
            // The cell's top-left, as TouchButton places a button: field margin and centring offset included.
            val marginX = x * (pageInfo.buttonSizeHorizontalWithoutSpace + pageInfo.horizontalButtonSpace) + pageInfo.fieldMargin + pageInfo.offsetHorizontal
            val marginY = y * (pageInfo.buttonSizeVerticalWithoutSpace + pageInfo.verticalButtonSpace) + pageInfo.fieldMargin + pageInfo.offsetVertical
            val sizeX = (size.x - 1) * pageInfo.maxButtonSizeHorizontal + pageInfo.buttonSizeHorizontalWithoutSpace
            val sizeY = (size.y - 1) * pageInfo.maxButtonSizeVertical + pageInfo.buttonSizeVerticalWithoutSpace
            val layoutParams = LinearLayout.LayoutParams(sizeX, sizeY)
            layoutParams.setMargins(marginX, marginY, 0, 0)
            slider.layoutParams = layoutParams
            var bgcolor = if (sliderObject.has("KEY_BACKGROUND_COLOR")) sliderObject.getInt("KEY_BACKGROUND_COLOR") else Color.WHITE
            // A "BG" entry wins over "KEY_BACKGROUND_COLOR"; with neither, the background is
            // white.
            bgcolor = if (sliderObject.has("BG")) sliderObject.getInt("BG") else bgcolor
            val progcolor = if (sliderObject.has("BE")) sliderObject.getInt("BE") else Color.WHITE
            slider.setBackColor(bgcolor)
            slider.setProgressColor(progcolor)
            return slider
        }
    }

    private fun setBackColor(c: Int) {
        bgPaint.color = c
    }

    private fun setProgressColor(c: Int) {
        progressPaint.color = c
    }

    /**
     * The background is painted first, so the progress rect covers its lower part.
     */
    override fun onDraw(c: Canvas) {
        super.onDraw(c)
        Log.i("TP SLIDER", "Rendering slider")
        c.drawRect(fullsizeRect, bgPaint)
        c.drawRect(progressRect, progressPaint)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        Log.i("TP SLIDER", "Slider size changed $w - $h")
        super.onSizeChanged(h, w, oldh, oldw)
        fullsizeRect.top = h
        fullsizeRect.bottom = 0
        fullsizeRect.left = 0
        fullsizeRect.right = w
        // The filled part is shown before the first touch too.
        progressRect.set(0, h - (progress * 0.01f * h).toInt(), w, h)
        // Forces the measured size to exactly w by h.
        super.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY))
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!this.isEnabled) {
            return false
        }
        val action = event.action
        when (action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {
                // The top of the view is the maximum, the bottom is zero
                // A finger above or below the slider gives max or zero.
                val y = (max * event.y / this.height).toInt()
                // With max 100, height 200 and a touch at y = 50, y becomes 25 and the value 75.
                val value = (max - y).coerceIn(0, max)
                setProgressValue(value)
                // Reruns the size handler so both rects and the measured size are rebuilt for the
                // new progress.
                onSizeChanged(width, height, 0, 0)
            }
        }
        // Every event is consumed while enabled, so after a down the view keeps getting the
        // gesture's moves and up.
        return true
    }

    fun setProgressValue(value: Int) {
        Log.i("TP SLIDER", "Progress Value: $value")
        progress = value
        // The listener hears every touch event, even when the value is unchanged.
        listener.onProgressValueChanged(progress)
        progressRect.top = height - (progress * 0.01f * height).toInt()
        progressRect.bottom = height
        progressRect.left = 0
        progressRect.right = width
        this.invalidate()
    }

    /**
     * Runs after the property initializers; red and blue remain only until fromJson sets the
     * colours.
     */
    init {
        fullsizeRect = Rect()
        progressRect = Rect()
        bgPaint = Paint()
        bgPaint.isAntiAlias = true
        bgPaint.color = Color.RED
        bgPaint.style = Paint.Style.FILL
        progressPaint = Paint()
        progressPaint.isAntiAlias = true
        progressPaint.color = Color.BLUE
        progressPaint.style = Paint.Style.FILL
    }

    /**
     * Receives each new progress value from setProgressValue.
     */
    interface SliderListener {
        fun onProgressValueChanged(newValue: Int)
    }
}
