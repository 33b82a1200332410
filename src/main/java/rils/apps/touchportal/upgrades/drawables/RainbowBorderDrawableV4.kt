/*
 * Draws a rounded-rectangle ring filled with a sweep gradient around its centre, with an optional
 * linear-gradient fill inside it, and can rotate the ring's colours endlessly. The constructor
 * picks one of three seven-stop palettes. The first draw reads the canvas clip size and builds the
 * shaders, the outer rectangle and the inner rounded path once, then starts the animator if
 * isAnimated is set. Each animator tick rebuilds the sweep shader from blended palette colours and
 * invalidates the drawable, so the next draw shows the shifted colours.
 */
package rils.apps.touchportal.upgrades.drawables

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Region
import android.graphics.Shader
import android.graphics.SweepGradient
import android.graphics.drawable.Drawable
import android.view.animation.LinearInterpolator
import kotlin.math.max

/**
 * The ring is size thick, inset by margin on each side, with outer corner radius roundness; speed
 * becomes the animator's cycle duration in milliseconds.
 */
class RainbowBorderDrawableV4(
    val size: Float,
    val roundness: Float,
    val speed: Int,
    val colorStart: Int,
    val colorEnd: Int,
    val margin: Int,
    val bgDirection: Int,
    val gradientType: String,
    val isAnimated: Boolean
) : Drawable() {
    /**
     * Guards the one-time setup in draw; later size changes do not rebuild the rectangles, the
     * path or the background shader.
     */
    var isSetup = false
    var paint = Paint(Paint.ANTI_ALIAS_FLAG)
    var transparentPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * These start at 1 and are overwritten from the clip bounds on every draw; the animator
     * centres its sweep on them.
     */
    var width = 1
    var height = 1
    var path = Path()
    private var innerPath = Path()
    /**
     * Built while width and height are still 1, so this shader spans one pixel until the first
     * draw replaces it. A bgDirection of 1 gives a vertical gradient, 2 a horizontal one, and any
     * other value a diagonal one.
     */
    var bgPaint: Paint = Paint().apply {
        val width = if (bgDirection == 1) 0f else width.toFloat()
        val height = if (bgDirection == 2) 0f else height.toFloat()
        shader = LinearGradient(
            0f, 0f, width, height,
            colorStart, colorEnd,
            Shader.TileMode.CLAMP
        )
    }
    /**
     * True when both background colours are 0.
     */
    private val isTransparent = colorStart == 0 && colorEnd == 0
    var colors = intArrayOf(
        Color.rgb(255, 0, 0), Color.rgb(255, 255, 0), Color.rgb(0, 255, 0),
        Color.rgb(0, 255, 255), Color.rgb(0, 0, 255), Color.rgb(255, 0, 255),
        Color.rgb(255, 0, 0)
    )
    /**
     * Replaced as a whole array on each animator tick.
     */
    var tmpColors = intArrayOf(
        Color.rgb(255, 0, 0), Color.rgb(255, 255, 0), Color.rgb(0, 255, 0),
        Color.rgb(0, 255, 255), Color.rgb(0, 0, 255), Color.rgb(255, 0, 255),
        Color.rgb(255, 0, 0)
    )
    /**
     * Seven stops over the full sweep, with the first and last colours equal, so the gradient
     * meets itself without a seam.
     */
    private var positions = floatArrayOf(0.00f, 0.166f, 0.333f, 0.499f, 0.666f, 0.833f, 1.00f)
    var rect = RectF(0f, 0f, width.toFloat(), height.toFloat())
    var innerRect = RectF(0f, 0f, width.toFloat(), height.toFloat())

    /**
     * The endless animator, started on the first draw. It runs only while the drawable is shown,
     * see setVisible.
     */
    private var animator: ValueAnimator? = null

    init {
        initGradient()
    }

    /**
     * Blends palette entry index toward the next entry, wrapping past 5 to 0. For example, with
     * startIndex 2 and progress 250, colorIndex is 1 and fraction is 0.5, so the result lies
     * halfway between colors[3] and colors[4]. The seventh entry, colors[6], is never read.
     */
    private fun calculateColor(
        startIndex: Int,
        colorIndex: Int,
        fraction: Float,
        colorEvaluator: ArgbEvaluator
    ): Int {
        var index = startIndex + colorIndex
        if (index > 5) index -= 6
        var endIndex = index + 1

        endIndex = if (endIndex > 5) 0 else endIndex
        return colorEvaluator.evaluate(fraction, colors[index], colors[endIndex]) as Int
    }

    private fun initAnimator() {
        animator = ValueAnimator.ofInt(0, 1000).apply {
            repeatCount = ValueAnimator.INFINITE
            duration = speed.toLong()
            repeatMode = ValueAnimator.RESTART
            interpolator = LinearInterpolator()
            addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                override fun onAnimationUpdate(animator: ValueAnimator) {
                    val progress = animator.animatedValue as Int
                    // The 0..1000 range is split into six steps of about 166.67: fraction is the
                    // position within the current step, and colorIndex counts whole steps, from 0
                    // to 6.
                    val fraction = (progress.toFloat() % 166.66667.toFloat()) / 166.66667.toFloat()
                    val colorIndex = (progress.toFloat() / 166.66667f).toInt()
                    val evaluator = ArgbEvaluator()
                    val c1 = calculateColor(0, colorIndex, fraction, evaluator)
                    // Each stop moves one palette entry per step. The last stop reuses c1 so that
                    // the sweep stays closed.
                    tmpColors = intArrayOf(
                        c1,
                        calculateColor(1, colorIndex, fraction, evaluator),
                        calculateColor(2, colorIndex, fraction, evaluator),
                        calculateColor(3, colorIndex, fraction, evaluator),
                        calculateColor(4, colorIndex, fraction, evaluator),
                        calculateColor(5, colorIndex, fraction, evaluator),
                        c1
                    )
                    // A new shader is needed because a SweepGradient's colours cannot be changed
                    // after it is created.
                    paint.shader = SweepGradient(
                        width * 0.5f,
                        height * 0.5f,
                        tmpColors,
                        positions
                    )
                    invalidateSelf()
                }
            })
        }
        animator?.start()
    }

    private fun initGradient() {
        // Any other gradientType keeps the default rainbow palette.
        if (gradientType == "Pastel") {
            colors = intArrayOf(
                Color.rgb(130, 255, 130), Color.rgb(130, 255, 255),
                Color.rgb(130, 130, 255), Color.rgb(255, 130, 255),
                Color.rgb(255, 130, 130), Color.rgb(255, 255, 130),
                Color.rgb(130, 255, 130)
            )
        } else if (gradientType == "Golden") {
            colors = intArrayOf(
                Color.rgb(230, 230, 26), Color.rgb(127, 127, 26),
                Color.rgb(26, 26, 26), Color.rgb(127, 76, 192),
                Color.rgb(230, 26, 127), Color.rgb(230, 127, 76),
                Color.rgb(230, 230, 26)
            )
        }
    }

    override fun draw(canvas: Canvas) {
        // Read on every draw, but used for geometry only during the first setup.
        width = canvas.clipBounds.width()
        height = canvas.clipBounds.height()
        if (!isSetup) {
            paint.shader = SweepGradient(
                width * 0.5f,
                height * 0.5f,
                colors,
                positions
            )
            transparentPaint.color = Color.TRANSPARENT
            bgPaint.shader = LinearGradient(
                0f, 0f,
                if (bgDirection == 1) 0f else width.toFloat(),
                if (bgDirection == 2) 0f else height.toFloat(),
                colorStart, colorEnd,
                Shader.TileMode.CLAMP
            )
            rect = RectF(
                margin.toFloat(),
                margin.toFloat(),
                width.toFloat() - margin,
                height.toFloat() - margin
            )
            innerRect = RectF(
                margin + size,
                margin + size,
                width - size - margin,
                height - size - margin
            )

            // The inner radius is roundness minus the ring thickness, clamped to at least 0. For
            // example, roundness 20 and size 8 give 12. When the ring is thicker than the radius,
            // roundness minus 1 is used instead, so roundness 5 and size 8 give 4.
            val rad = max(if (roundness - size < 0) roundness - 1 else roundness - size, 0f)
            innerPath.reset()
            innerPath.addRoundRect(
                innerRect,
                rad,
                rad,
                Path.Direction.CW
            )
            innerPath.close()

            // Without animation, the static shader built above stays in place.
            if (isAnimated) {
                initAnimator()
            }
            isSetup = true
        }

        // When both background colors are 0, the inner area is clipped out so the sweep only shows
        // as a ring. The clip has to be set before the ring is drawn, and is undone after it so
        // it does not reach what the view draws after its background.
        val saveCount = canvas.save()
        if (isTransparent) canvas.clipPath(innerPath, Region.Op.DIFFERENCE)


        // The sweep fills the whole outer round rect. It becomes a ring only through the clip
        // above or through the fill painted below.
        canvas.drawRoundRect(rect, roundness, roundness, paint)
        canvas.restoreToCount(saveCount)

        // Otherwise the filled inner path, innerRect with the inner radius, is drawn after the
        // ring and covers the gradient's middle.
        if (!isTransparent)
            canvas.drawPath(innerPath, bgPaint)
    }

    /**
     * A view hides its drawable when the view is detached or drops the drawable. The endless
     * animator then pauses, so it no longer holds the drawable, and resumes once it is shown again.
     */
    override fun setVisible(visible: Boolean, restart: Boolean): Boolean {
        if (visible) animator?.resume() else animator?.pause()
        return super.setVisible(visible, restart)
    }

    /**
     * Alpha and colour filters are ignored.
     */
    override fun setAlpha(alpha: Int) {}

    override fun setColorFilter(colorFilter: ColorFilter?) {}

    override fun getOpacity(): Int {
        // Reported because the area outside the rounded corners and the margin is left unpainted.
        return PixelFormat.TRANSLUCENT
    }
}
