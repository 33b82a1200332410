package rils.apps.touchportal.upgrades.drawables

import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Matrix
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

class RainbowBorderDrawable(
    val size: Float,
    val roundness: Float,
    val speed: Int,
    val colorStart: Int,
    val colorEnd: Int,
    val margin: Int,
    val bgDirection: Int, // 1: vertical gradient, 2: horizontal, otherwise diagonal
    val gradientType: String,
    val isAnimated: Boolean
) : Drawable() {

    var isSetup = false
    var paint = Paint(Paint.ANTI_ALIAS_FLAG)

    var width = 1
    var height = 1

    var path = Path()
    private var matrix = Matrix()
    private var innerPath = Path()
    /**
     * This shader is built while width and height are still 1. draw replaces it once the real size
     * is known.
     */
    var bgPaint = Paint().apply {
        shader = LinearGradient(
            0f,
            0f,
            if (bgDirection != 1) width.toFloat() else 0f,
            if (bgDirection != 2) height.toFloat() else 0f,
            colorStart,
            colorEnd,
            Shader.TileMode.CLAMP
        )
    }
    /**
     * When both colors are 0, the inner area is cut away rather than filled.
     */
    private val isTransparent = colorStart == 0 && colorEnd == 0

    var colors = intArrayOf(
        Color.rgb(255, 0, 0),
        Color.rgb(255, 255, 0),
        Color.rgb(0, 255, 0),
        Color.rgb(0, 255, 255),
        Color.rgb(0, 0, 255),
        Color.rgb(255, 0, 255),
        Color.rgb(255, 0, 0)
    )

    private val positions = floatArrayOf(0f, 0.166f, 0.333f, 0.499f, 0.666f, 0.833f, 1f)
    var rect = RectF(0f, 0f, width.toFloat(), height.toFloat())
    var innerRect = RectF(0f, 0f, width.toFloat(), height.toFloat())

    /**
     * The endless rotation, started on the first draw. It runs only while the drawable is shown,
     * see setVisible.
     */
    private var animator: ValueAnimator? = null

    init {
        initGradient()
    }

    private fun initAnimator() {
        // One cycle rotates the gradient a full 360 degrees over speed milliseconds.
        val animator = ValueAnimator.ofInt(0, 360)
        this.animator = animator
        animator.repeatCount = ValueAnimator.INFINITE
        animator.duration = this.speed.toLong()
        animator.repeatMode = ValueAnimator.RESTART
        animator.interpolator = LinearInterpolator()

        animator.addUpdateListener { it ->
            matrix.reset()
            val animatedValue = (it.animatedValue as Int)
            // The rotation pivots on the center of the size recorded by the latest draw.
            matrix.setRotate(
                animatedValue.toFloat(),
                0.5f * width,
                0.5f * height
            )
            invalidateSelf()
        }
        animator.start()
    }

    private fun initGradient() {
        if (this.gradientType == "Pastel") {
            colors = intArrayOf(
                Color.rgb(130, 255, 130),
                Color.rgb(130, 255, 255),
                Color.rgb(130, 130, 255),
                Color.rgb(255, 130, 255),
                Color.rgb(255, 130, 130),
                Color.rgb(255, 255, 130),
                Color.rgb(130, 255, 130)
            )
        } else if (this.gradientType == "Golden") {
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
        this.path.reset()
        val outerRect = RectF(margin.toFloat(), margin.toFloat(), width.toFloat() - margin, height.toFloat() - margin)
        this.path.addRoundRect(outerRect, this.roundness, this.roundness, Path.Direction.CW)
        path.close()

        // The inner radius shrinks by the border size but is never negative; if size exceeds
        // roundness it shrinks by 1 instead. For example, roundness 20 with size 5 gives 15, and
        // roundness 3 with size 5 gives 2.
        val otherRoundness = max(this.roundness - if (this.roundness - this.size < 0) 1f else this.size, 0f)
        this.innerPath.reset()
        // The inner outline is inset by the border size on every side of the outline.
        val innerRect = RectF(this.size + margin, this.size + margin, width - this.size - margin, height - this.size - margin)
        this.innerPath.addRoundRect(innerRect, otherRoundness, otherRoundness, Path.Direction.CW)
       this.innerPath.close()
    }

    override fun draw(canvas: Canvas) {
        width = canvas.clipBounds.width()
        height = canvas.clipBounds.height()

        if (!isSetup) {
            paint.shader =
                SweepGradient(0.5f * width, 0.5f * height, colors, positions)

            bgPaint.shader = LinearGradient(
                0f,
                0f,
                if (bgDirection != 1) width.toFloat() else 0f,
                if (bgDirection != 2) height.toFloat() else 0f,
                colorStart,
                colorEnd,
                Shader.TileMode.CLAMP
            )
            // Both paths are inset by the margin, as rect and innerRect are.
            initRoundedCorners()
            rect = RectF(
                margin.toFloat(),
                margin.toFloat(),
                width.toFloat() - margin,
                height.toFloat() - margin
            )
            innerRect = RectF(
                this.size + margin, this.size + margin,
                width - this.size - margin, height - this.size - margin
            )

            if (isAnimated) {
                initAnimator()
            }

            isSetup = true
        }

        // The clip and rotation are undone before returning, so they do not reach what the view
        // draws after its background.
        val saveCount = canvas.save()
        // Clip to the rounded outline; when transparent, cut out the inner area so only the border is painted
        canvas.clipPath(path)
        if (isTransparent) {
            canvas.clipPath(innerPath, Region.Op.DIFFERENCE)
        }

        if (isAnimated) {
            // concat adds the rotation to the canvas's own position. The clip was set first, so
            // the outline stays put while the gradient spins.
            canvas.concat(matrix)
        }
        // This fills the whole clip, which is the outline, or only the ring when transparent.
        canvas.drawPaint(paint)
        // Restoring drops the rotation, so the inner fill is not turned with the sweep.
        canvas.restoreToCount(saveCount)

        if (!isTransparent) {
            canvas.drawPath(innerPath, bgPaint)
        }
    }

    /**
     * A view hides its drawable when the view is detached or drops the drawable. The endless
     * animator then pauses, so it no longer holds the drawable, and resumes once it is shown again.
     */
    override fun setVisible(visible: Boolean, restart: Boolean): Boolean {
        if (visible) animator?.resume() else animator?.pause()
        return super.setVisible(visible, restart)
    }

    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }

    override fun setAlpha(alpha: Int) {}

    override fun setColorFilter(colorFilter: ColorFilter?) {}
}
