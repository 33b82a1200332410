/*
 * Draws four corner brackets inside the bounds, with a fill color that cycles around the colour
 * wheel. On a draw where the size has changed, the path is rebuilt and a fresh animator is
 * started. Each animator update sets the paint color and invalidates the drawable, which redraws
 * the cached path in the new color. All bracket dimensions are percentages of the smaller side of
 * the bounds. setVisible pauses and resumes the running animator.
 */
package rils.apps.touchportal.upgrades.drawables

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.PointF
import android.graphics.drawable.Drawable
import kotlin.math.min

import rils.apps.touchportal.DrawableUtil
import rils.apps.touchportal.extensions.isSame

class RgbCorners(val size: Int, val roundness: Int, val margin: Int, val length: Int) : Drawable() {

    /**
     * The paint stays blue until the first animator update replaces its color.
     */
    var elementPaint: Paint
    /**
     * This path is built only in initPaths and is reused on every draw until the size changes.
     */
    val elementPath = Path()

    /**
     * These start at 1, so the first draw at any other size triggers the build and starts the
     * animation.
     */
    var w = 1f
    var h = 1f

    /**
     * The endless colour cycle. A size change replaces it, and it runs only while the drawable is
     * shown, see setVisible.
     */
    private var animator: ValueAnimator? = null


    init {
        elementPaint = Paint().apply {
            color = Color.BLUE
        }
    }

    private fun initAnimation() {
        val v = ValueAnimator()
        // Red appears at both ends of the list, so each 4-second pass ends on the color the next
        // pass starts with.
        v.setIntValues(
            Color.rgb(255, 0, 0), Color.rgb(255, 255, 0),
            Color.rgb(0, 255, 0), Color.rgb(0, 255, 255),
            Color.rgb(0, 0, 255), Color.rgb(255, 0, 255),
            Color.rgb(255, 0, 0)
        )
        // ArgbEvaluator blends each color channel between neighbouring stops. Without it, the
        // packed ints would be interpolated as plain numbers, giving unrelated colors.
        v.setEvaluator(ArgbEvaluator())
        v.addUpdateListener { animation ->
            elementPaint.color = (animation.animatedValue as Int)
            invalidateSelf()
        }
        v.duration = 4000L
        // The cycle repeats for as long as the animator runs. Each update sets the paint color and
        // invalidates to redraw.
        v.repeatCount = ValueAnimator.INFINITE
        // Any earlier animator is cancelled before it is replaced, so two loops never set the
        // paint at once.
        animator?.cancel()
        animator = v
        v.start()
    }


    private fun initPaths(){
        // The old shapes are cleared so the new size does not add brackets on top of the previous
        // ones.
        elementPath.reset()

        // One unit is 1% of the smaller side. For 200 by 100 bounds, a unit is 1 px, so length 20
        // gives 20 px arms and size 4 gives 4 px thickness.
        val widthAndHeight = min(w, h) * 0.01f
        val lengthSize = length*widthAndHeight
        val thickness = size*widthAndHeight

        if (roundness == 0) {

            // The six points trace an L in the top-left corner. With the numbers above, the outer
            // corner is at (0, 0), the arms reach 20 px, and the inner corner sits at (4, 4).
            DrawableUtil.addShape(
                elementPath,
                PointF(lengthSize,0f),
                PointF(0f,0f),
                PointF(0f,lengthSize),
                PointF(thickness,lengthSize),
                PointF(thickness,thickness),
                PointF(lengthSize,thickness)
            )
            DrawableUtil.addShape(
                elementPath,
                PointF(w-lengthSize,0f),
                PointF(w,0f),
                PointF(w,lengthSize),
                PointF(w-thickness,lengthSize),
                PointF(w-thickness,thickness),
                PointF(w-lengthSize,thickness)
            )
            DrawableUtil.addShape(
                elementPath,
                PointF(0f,h-lengthSize),
                PointF(0f,h),
                PointF(lengthSize,h),
                PointF(lengthSize,h-thickness),
                PointF(thickness,h-thickness),
                PointF(thickness,h-lengthSize)
            )
            DrawableUtil.addShape(
                elementPath,
                PointF(w-lengthSize,h),
                PointF(w,h),
                PointF(w,h-lengthSize),
                PointF(w-thickness,h-lengthSize),
                PointF(w-thickness,h-thickness),
                PointF(w-lengthSize,h-thickness)
            )

        } else {

            // The rounded branch passes roundness unscaled, unlike length and size. The last two
            // arguments give the corner each element belongs to.
            DrawableUtil.addTopLeftCornerElement(
                elementPath,
                thickness,
                lengthSize,
                roundness.toFloat(),
                0,
                0
            )
            DrawableUtil.addTopRightCornerElement(
                elementPath,
                thickness,
                lengthSize,
                roundness.toFloat(),
                w,
                0f
            )
            DrawableUtil.addBottomRightCornerElement(
                elementPath,
                thickness,
                lengthSize,
                roundness.toFloat(),
                w,
                h
            )
            DrawableUtil.addBottomLeftCornerElement(
                elementPath,
                thickness,
                lengthSize,
                roundness.toFloat(),
                0f,
                h
            )
        }


    }

    override fun draw(canvas: Canvas) {
        // Both sizes are compared through isSame, and a difference in either one triggers the
        // rebuild.
        if (!w.isSame(bounds.width().toFloat()) || !h.isSame(bounds.height().toFloat())){

            w = bounds.width().toFloat()
            h = bounds.height().toFloat()

            initPaths()
            // The animation restarts on each size change, so the color cycle jumps back to red.
            initAnimation()

        }


        canvas.drawPath(elementPath, elementPaint)
    }

    override fun setAlpha(alpha: Int) {
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
    }

    override fun getOpacity(): Int {
        return PixelFormat.TRANSPARENT
    }

    /**
     * A view hides its drawable when the view is detached or drops the drawable. The endless
     * animator then pauses, so it no longer holds the drawable, and resumes once it is shown again.
     */
    override fun setVisible(visible: Boolean, restart: Boolean): Boolean {
        // Before the first size-triggered draw, the animator is null, and both calls do nothing.
        if (visible) animator?.resume() else animator?.pause()
        return super.setVisible(visible, restart)
    }


}
