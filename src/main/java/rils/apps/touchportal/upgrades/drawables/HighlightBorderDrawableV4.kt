/*
 * Draws an animated border: a rounded ring filled with a sweep gradient whose highlight band
 * travels around the shape, over an optional linear-gradient fill inside it. The animator starts
 * at construction. On each frame it rebuilds the sweep shader from the width and height that draw
 * last read, then invalidates the drawable. On its first call, draw builds the shaders, rects and
 * paths from the canvas clip bounds; on every call it paints the ring and then the inner fill.
 * setVisible pauses the animator while the drawable is hidden and resumes it when shown.
 */
package rils.apps.touchportal.upgrades.drawables

import android.annotation.SuppressLint
import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.graphics.Canvas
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
 * size is the ring thickness and roundness the outer corner radius, both in pixels. margin insets
 * the ring from the bounds. speed is the animator duration in milliseconds, so it sets one full
 * lap of the highlight. colorStart and colorEnd feed the inner gradient, and bgDirection picks its
 * axis.
 */
class HighlightBorderDrawableV4(
    val size: Float,
    val roundness: Float,
    val color: Int,
    val highlightColor: Int,
    val margin: Int,
    val speed: Int,
    val colorStart: Int,
    val colorEnd: Int,
    val bgDirection: Int
) : Drawable() {

    /**
     * Set by the first draw. Once it is true, draw never rebuilds the shaders or paths, so the
     * geometry keeps the bounds seen at that first draw.
     */
    var isSetup = false

    var paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * This shader is a placeholder; the first draw replaces it with one sized to the clip bounds.
     */
    var bgPaint = Paint().apply {
        shader = LinearGradient(
            /* startX = */ 0F,
            /* startY = */ 0F,
            /* endX = */ if (bgDirection == 1) 0F else {
                width
            }.toFloat(),
            /* endY = */ if (bgDirection == 2) 0F else {
                height
            }.toFloat(),
            /* startColor = */ colorStart,
            /* endColor = */ colorEnd,
            /* tile = */ Shader.TileMode.CLAMP
        )
    }

    var width = 100
    var height = 100

    var path = Path()
    var innerPath = Path()

    /**
     * The base color, a narrow highlight band around 0.099 of the sweep, then the base color
     * again.
     */
    private val colors = intArrayOf(color, color, highlightColor, color, color)

    private val partSize = 100f

    private var tmpColors = intArrayOf(color, color, highlightColor, color, color)

    private var positions = floatArrayOf(
        0f,
        0.001f,
        0.099f,
        0.199f,
        0.999f
    )

    /**
     * When both gradient ends are zero, the inner fill is skipped and a clip cuts out the center
     * instead, so the center stays see-through.
     */
    val isTransparent = colorStart == 0 && colorEnd == 0

    /**
     * The endless animator. It runs only while the drawable is shown, see setVisible.
     */
    private var animator: ValueAnimator? = null

    private fun calculateColor(i: Int, x: Int, fraction: Float, argbEval: ArgbEvaluator): Int {
        val startIndex = if (i + x > 9) {
            i + x - 10
        } else {
            i + x
        }

        val endIndex = if (startIndex + 1 > 9) 0 else startIndex + 1
        return argbEval.evaluate(fraction, colors[startIndex], colors[endIndex]) as Int
    }

    private fun initAnimator() {
        val argbEval = ArgbEvaluator()
        // Values from 0 to 1000 are scaled by 0.001 into v, the highlight position as a fraction
        // of a full turn. SweepGradient measures that turn clockwise from the positive x axis
        // through the center.
        animator = ValueAnimator.ofInt(0, 1000).apply {
            repeatCount = ValueAnimator.INFINITE
            duration = speed.toLong()
            repeatMode = ValueAnimator.RESTART
            interpolator = LinearInterpolator()
            addUpdateListener {
                val v = (it.animatedValue as Int).times(0.001f)
                // Near the end of the cycle the highlight fades in again at the start of the sweep
                if (v > 0.9f) {
                    // Past 0.9, the stop at angle 0 blends back from highlightColor to color as
                    // part2 runs from 0 to 0.1. A second highlight stop sits at 0.099 + part2.
                    val part2 = v - 0.9f
                    tmpColors = intArrayOf(
                        argbEval.evaluate(1f - part2.div(0.1f), color, highlightColor) as Int,
                        highlightColor,
                        color,
                        color,
                        highlightColor,
                        color
                    )

                    positions = floatArrayOf(
                        0f,
                        0 + part2,
                        0.099f + part2,
                        0.001f + v,
                        0.099f + v,
                        0.199f + v
                    )
                } else if (v > 0.8f) {
                    // Between 0.8 and 0.9, the stop at angle 0 blends from color toward
                    // highlightColor. At v = 0.85, part2 is 0.05 and the evaluator fraction is
                    // 0.5, so that stop is half of each.
                    val part2 = v - 0.8f
                    tmpColors = intArrayOf(
                        argbEval.evaluate(1f - part2.div(0.1f), highlightColor, color) as Int,
                        color,
                        color,
                        highlightColor,
                        color,
                        color
                    )

                    positions = floatArrayOf(
                        0f,
                        0 + part2,
                        0.001f + v,
                        0.099f + v,
                        0.199f + v,
                        0.999f
                    )
                } else {
                    // Up to v = 0.8 the band simply moves. At v = 0.5 the highlight sits at 0.599
                    // of the turn and has faded back to color by 0.699.
                    tmpColors = intArrayOf(
                        color,
                        color,
                        highlightColor,
                        color,
                        color
                    )

                    positions = floatArrayOf(
                        0f,
                        0.001f + v,
                        0.099f + v,
                        0.199f + v,
                        0.999f
                    )
                }

                // A new shader is built on each frame because the stops and colors change.
                paint.shader = SweepGradient(
                    width.times(0.5f),
                    height.times(0.5f),
                    tmpColors,
                    positions
                )
                invalidateSelf()
            }
        }
        // Runs from construction, before any draw.
        animator?.start()
    }

    private fun initRoundorners() {
        path.reset()
        path.addRoundRect(
            RectF(
                margin.toFloat(),
                margin.toFloat(),
                width - margin.toFloat(),
                height - margin.toFloat()
            ),
            roundness,
            roundness,
            Path.Direction.CW
        )
        path.close()

        // When roundness is at least size, r = roundness − size, so 20 and 4 give 16. Otherwise r
        // = max(roundness − 1, 0), so 3 and 4 give 2. The inner radius is never negative.
        val r = roundness.minus(size).let {
            if (it < 0) 1f else size
        }.let {
            max(roundness - it, 0f)
        }

        innerPath.reset()
        // This rect is inset by margin + size on each side, so the band between path and innerPath
        // is size pixels thick.
        innerPath.addRoundRect(
            RectF(
                margin + size,
                margin + size,
                width - size - margin,
                height - size - margin
            ),
            r,
            r,
            Path.Direction.CW
        )
        innerPath.close()
    }

    var rect = RectF(0f, 0f, width.toFloat(), height.toFloat())
    var innerRect = RectF(0f, 0f, width.toFloat(), height.toFloat())

    init { initAnimator() }

    override fun setAlpha(i: Int) {
        //do nothing
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        //do nothing
    }

    /**
     * Translucent because the corners, the margin and, when isTransparent is true, the center are
     * left undrawn.
     */
    override fun getOpacity() = PixelFormat.TRANSLUCENT

    @SuppressLint("DrawAllocation")
    override fun draw(canvas: Canvas) {
        // These are read on every draw, so the animator's shader center follows the current bounds
        // even though the paths do not.
        width = canvas.clipBounds.width()
        height = canvas.clipBounds.height()

        if (!isSetup) {
            paint.shader = SweepGradient(
                width.times(0.5f),
                height.times(0.5f),
                colors,
                positions
            )

            // If bgDirection is 1, endX is 0 and the gradient runs top to bottom. If it is 2, endY
            // is 0 and the gradient runs left to right. Any other value runs diagonally to the
            // bottom-right.
            bgPaint.shader = LinearGradient(
                /* startX = */ 0F,
                /* startY = */ 0F,
                /* endX = */ if (bgDirection == 1) 0F else {
                    width
                }.toFloat(),
                /* endY = */ if (bgDirection == 2) 0F else {
                    height
                }.toFloat(),
                /* startColor = */ colorStart,
                /* endColor = */ colorEnd,
                /* tile = */ Shader.TileMode.CLAMP
            )
            rect = RectF(
                margin.toFloat(),
                margin.toFloat(),
                width - margin.toFloat(),
                height - margin.toFloat()
            )
            innerRect =
                RectF(
                    margin + size,
                    margin + size,
                    width - size - margin,
                    height - size - margin
                )
            // Must follow the width and height reads above, because the paths are built from them.
            initRoundorners()
            isSetup = true
        }

        // Drawing order matters. The sweep fills the whole outer rect, then the opaque inner
        // background covers all but the ring. The clip is undone after the ring, so it does not
        // reach what the view draws after its background.
        val saveCount = canvas.save()
        if (isTransparent) canvas.clipPath(innerPath, Region.Op.DIFFERENCE)
        canvas.drawRoundRect(
            /* rect = */ rect,
            /* rx = */ roundness,
            /* ry = */ roundness,
            /* paint = */ paint
        )
        canvas.restoreToCount(saveCount)

        // innerPath is innerRect with the inner radius, so the ring keeps its thickness at the corners.
        if (!isTransparent) canvas.drawPath(innerPath, bgPaint)
    }

    /**
     * A view hides its drawable when the view is detached or drops the drawable. The endless
     * animator then pauses, so it no longer holds the drawable, and resumes once it is shown again.
     */
    override fun setVisible(visible: Boolean, restart: Boolean): Boolean {
        if (visible) animator?.resume() else animator?.pause()
        return super.setVisible(visible, restart)
    }
}
