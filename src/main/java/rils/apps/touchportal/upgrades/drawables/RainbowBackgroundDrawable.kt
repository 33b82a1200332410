package rils.apps.touchportal.upgrades.drawables

import android.annotation.SuppressLint
import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.SweepGradient
import android.graphics.drawable.Drawable
import android.view.animation.LinearInterpolator

/**
 * Fills its bounds with a sweep gradient, clipped to a rounded rect. When animated, the gradient
 * turns a full 360° every `speed` ms.
 */
class RainbowBackgroundDrawable(
    val roundness: Float,
    val speed: Int,
    val margin: Int,
    val gradientType: String,
    val isAnimated: Boolean
) : Drawable() {

    var isSetup = false

    var paint = Paint(Paint.ANTI_ALIAS_FLAG)
    var width = 100
    var height = 100
    var matrix = Matrix()

    var path = Path()

    /**
     * First and last colours match, so there is no seam where the sweep meets itself at 0°.
     */
    var colors = intArrayOf(
        Color.rgb(255, 0, 0),
        Color.rgb(255, 255, 0),
        Color.rgb(0, 255, 0),
        Color.rgb(0, 255, 255),
        Color.rgb(0, 0, 255),
        Color.rgb(255, 0, 255),
        Color.rgb(255, 0, 0)
    )

    /**
     * Evenly spaced stops, one per colour.
     */
    val positions = floatArrayOf(
        0f,
        .166f,
        .333f,
        .499f,
        .666f,
        .833f,
        1f
    )

    /**
     * The endless rotation. It runs only while the drawable is shown, see setVisible.
     */
    private var animator: ValueAnimator? = null

    init {
        if (isAnimated) initAnimator()
        // Built at the default 100×100 and rebuilt for the real size on first draw. The colours
        // must be set before that draw, since the shader is made there.
        initRoundorners()
        initGradient()
    }

    private fun initAnimator() {
        animator = ValueAnimator.ofInt(0, 360).apply {
            repeatCount = ValueAnimator.INFINITE
            duration = speed.toLong()
            repeatMode = ValueAnimator.RESTART
            interpolator = LinearInterpolator()
            addUpdateListener {
                matrix.reset()
                matrix.setRotate(
                    (it.animatedValue as Int).toFloat(),
                    width.times(0.5f),
                    height.times(0.5f)
                )
                invalidateSelf()
            }
        }
        animator?.start()
    }

    private fun initGradient() {
        // "Pastel" and "Golden" replace the colours. Any other value keeps the rainbow.
        when (gradientType == "Pastel") {
            true -> {
                colors = intArrayOf(
                    Color.rgb(130, 255, 130),
                    Color.rgb(130, 255, 255),
                    Color.rgb(130, 130, 255),
                    Color.rgb(255, 130, 255),
                    Color.rgb(255, 130, 130),
                    Color.rgb(255, 255, 130),
                    Color.rgb(130, 255, 130)
                )
            }
            else -> if (gradientType == "Golden") {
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
    }

    private fun initRoundorners() {
        path.reset()
        path.addRoundRect(
            RectF(
                margin.toFloat(),
                margin.toFloat(),
                width.toFloat() - margin,
                height.toFloat() - margin
            ),
            roundness,
            roundness,
            Path.Direction.CW
        )
        path.close()
    }

    override fun setAlpha(i: Int) {
        //do nothing
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        //do nothing
    }

    override fun getOpacity() = PixelFormat.TRANSLUCENT

    @SuppressLint("DrawAllocation")
    override fun draw(canvas: Canvas) {
        width = canvas.clipBounds.width()
        height = canvas.clipBounds.height()
        if (!isSetup) {
            paint.shader = SweepGradient(
                width.times(0.5f),
                height.times(0.5f),
                colors,
                positions
            )
            initRoundorners()
            isSetup = true
        }

        // The clip and rotation are undone at the end, so they do not reach what the view draws
        // after its background.
        val saveCount = canvas.save()
        // Radii of 0.9 or less are drawn as a plain rectangle, inset by the margin.
        if (roundness > 0.9f) {
            canvas.clipPath(path)
        } else {
            canvas.clipRect(margin, margin, width - margin, height - margin)
        }

        // The clip is set before the rotation, so the rounded shape stays still while the gradient
        // turns. drawPaint fills the whole clip at any angle. concat adds the rotation to the
        // canvas's own position.
        if (isAnimated)
            canvas.concat(matrix)

        canvas.drawPaint(paint)
        canvas.restoreToCount(saveCount)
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
