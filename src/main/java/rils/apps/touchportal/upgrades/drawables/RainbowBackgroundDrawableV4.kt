/*
 * Paints a rectangle, inset by a margin and square or rounded, with a sweep gradient of six colors
 * around its center, and can animate the colors so they drift around the ring. The palette is
 * chosen once at construction from the gradient type. The first draw builds the shader, the inset
 * rectangle and the outline path, and when animated it starts an endless animator. Each animator
 * tick blends every color toward its neighbour, puts a new sweep gradient on the shared paint and
 * requests a redraw, while setVisible pauses or resumes that animator.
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
import android.graphics.RectF
import android.graphics.SweepGradient
import android.graphics.drawable.Drawable
import android.view.animation.LinearInterpolator

class RainbowBackgroundDrawableV4(
    val roundness: Float,
    val speed: Int,
    val margin: Int,
    val gradientType: String,
    val isAnimated: Boolean
) : Drawable() {
    private var isSetup = false
    var paint = Paint(Paint.ANTI_ALIAS_FLAG)
    var width = 100
    var height = 100
    var path = Path()

    /**
     * Seven entries for seven stops: the last repeats the first so the sweep closes without a
     * seam, and calculateColor reads only indices 0 to 5.
     */
    private var colors = intArrayOf(
        Color.rgb(255, 0, 0),
        Color.rgb(255, 255, 0),
        Color.rgb(0, 255, 0),
        Color.rgb(0, 255, 255),
        Color.rgb(0, 0, 255),
        Color.rgb(255, 0, 255),
        Color.rgb(255, 0, 0)
    )

    private var tmpColors = intArrayOf(
        Color.rgb(255, 0, 0),
        Color.rgb(255, 255, 0),
        Color.rgb(0, 255, 0),
        Color.rgb(0, 255, 255),
        Color.rgb(0, 0, 255),
        Color.rgb(255, 0, 255),
        Color.rgb(255, 0, 0)
    )

    /**
     * Each stop lies about a sixth of a turn past the previous one, pairing one to one with the
     * seven colors.
     */
    private val positions = floatArrayOf(0f, 0.166f, 0.333f, 0.499f, 0.666f, 0.833f, 1f)

    // The animation range 0..1000 is split into six color segments
    private val partSize = 1000f / 6
    var rect = RectF(0f, 0f, width.toFloat(), height.toFloat())

    /**
     * The endless animator, started on the first draw. It runs only while the drawable is shown,
     * see setVisible.
     */
    private var animator: ValueAnimator? = null

    init {
        initGradient()
    }

    // Blends the color at the wrapped index toward the next color in the ring
    private fun calculateColor(
        startIndex: Int,
        colorIndex: Int,
        fraction: Float,
        colorEvaluator: ArgbEvaluator
    ): Int {
        // Example: startIndex 5 with colorIndex 1 gives 6, which wraps to 0 and blends toward
        // index 1; index 5 alone blends back toward 0.
        var tmpCalculatedCIndex = startIndex + colorIndex
        if (tmpCalculatedCIndex > 5) tmpCalculatedCIndex -= 6
        val tmpEvaluatedIndex = if (tmpCalculatedCIndex + 1 > 5) 0 else tmpCalculatedCIndex + 1

        return colorEvaluator.evaluate(
            fraction,
            colors[tmpCalculatedCIndex],
            colors[tmpEvaluatedIndex]
        ) as Int
    }

    private fun initAnimator() {
        val animator = ValueAnimator.ofInt(0, 1000)
        this.animator = animator
        animator.repeatCount = ValueAnimator.INFINITE
        // One full 0 to 1000 cycle takes speed milliseconds, and in that time each slot walks once
        // around the whole color ring.
        animator.duration = this.speed.toLong()
        animator.repeatMode = ValueAnimator.RESTART
        animator.interpolator = LinearInterpolator()

        animator.addUpdateListener { it ->
            val animatedValue = (it.animatedValue as Int)
            // Example: value 250 with a part size of about 166.7 gives segment 1 at fraction 0.5,
            // so slot 0 shows the midpoint of colors[1] and colors[2].
            val animFraction = (animatedValue % partSize) / partSize
            val sixthAnimFraction = (animatedValue / partSize).toInt()

            val colorEvaluator = ArgbEvaluator()
            val defaultColor =
                calculateColor(0, sixthAnimFraction, animFraction, colorEvaluator)

            // The first and last slots share one color so the shifted ring still joins at the
            // seam.
            tmpColors = intArrayOf(
                defaultColor,
                calculateColor(1, sixthAnimFraction, animFraction, colorEvaluator),
                calculateColor(2, sixthAnimFraction, animFraction, colorEvaluator),
                calculateColor(3, sixthAnimFraction, animFraction, colorEvaluator),
                calculateColor(4, sixthAnimFraction, animFraction, colorEvaluator),
                calculateColor(5, sixthAnimFraction, animFraction, colorEvaluator),
                defaultColor
            )

            // The center uses the latest size read in draw, so the gradient follows later size
            // changes even though rect does not.
            paint.shader = SweepGradient(
                0.5f * width,
                0.5f * height,
                tmpColors,
                positions
            )

            invalidateSelf()
        }
        animator.start()
    }

    private fun initGradient() {
        // These are exact, case-sensitive matches; any other type keeps the default rainbow.
        if (gradientType == "Pastel") {
            colors = intArrayOf(
                Color.rgb(130, 255, 130),
                Color.rgb(130, 255, 255),
                Color.rgb(130, 130, 255),
                Color.rgb(255, 130, 255),
                Color.rgb(255, 130, 130),
                Color.rgb(255, 255, 130),
                Color.rgb(130, 255, 130)
            )
        } else if (gradientType == "Golden") {
            colors = intArrayOf(
                Color.rgb(230, 230, 26),
                Color.rgb(127, 127, 26),
                Color.rgb(26, 26, 26),
                Color.rgb(127, 76, 192),
                Color.rgb(230, 26, 127),
                Color.rgb(230, 127, 76),
                Color.rgb(230, 230, 26)
            )
        }
    }

    private fun initRoundedCorners() {
        path.reset()
        val outerRect = RectF(0f, 0f, width.toFloat(), height.toFloat())
        path.addRoundRect(outerRect, this.roundness, this.roundness, Path.Direction.CW)
        path.close()
    }

    override fun draw(canvas: Canvas) {
        // Size is read on every draw, but the block below runs only once, so rect and the path
        // keep the first draw's size.
        width = canvas.clipBounds.width()
        height = canvas.clipBounds.height()

        if (!isSetup) {
            paint.shader =
                SweepGradient(0.5f * width, 0.5f * height, colors, positions)

            if (isAnimated) {
                initAnimator()
            }

            rect = RectF(
                margin.toFloat(),
                margin.toFloat(),
                width.toFloat() - margin,
                height.toFloat() - margin
            )

            initRoundedCorners()
            isSetup = true
        }
        // Radii of 0.9 or less give square corners, so for example a roundness of 0.5 falls
        // through to drawRect.
        if (this.roundness > 0.9f) {
            canvas.drawRoundRect(rect, this.roundness, this.roundness, paint)
        } else {
            canvas.drawRect(rect, paint)
        }
    }

    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }

    /**
     * A view hides its drawable when the view is detached or drops the drawable. The endless
     * animator then pauses, so it no longer holds the drawable, and resumes once it is shown again.
     */
    override fun setVisible(visible: Boolean, restart: Boolean): Boolean {
        if (visible) animator?.resume() else animator?.pause()
        return super.setVisible(visible, restart)
    }

    override fun setAlpha(alpha: Int) {}

    override fun setColorFilter(colorFilter: ColorFilter?) {}
}
