package rils.apps.touchportal.upgrades.drawables

import android.animation.ValueAnimator
import android.graphics.Canvas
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

class HighlightBorderDrawable(
    val size: Float,
    val roundness: Float,
    val color: Int,
    val highlightColor: Int,
    val margin: Int,
    val speed: Int, //ms
    val colorStart: Int, //colorStart and colorEnd both 0 draws only the border
    val colorEnd: Int,
    val bgDirection: Int /*1 = vertical gradient, 2 = horizontal gradient, otherwise diagonal */
) : Drawable() {
    var isSetup = false
    var paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * width and height are declared below, so they are still 0 here. draw rebuilds this shader
     * with the real size.
     */
    var bgPaint = Paint().apply {
        shader = LinearGradient(
            0f,
            0f,
            if (bgDirection == 1) 0f else width.toFloat(),
            if(bgDirection == 2) 0f else height.toFloat(),
            colorStart,
            colorEnd,
            Shader.TileMode.CLAMP
        )
    }
    var width = 100
    var height = 100

    var matrix = Matrix()
    var path = Path()
    var innerPath = Path()
    val colors = intArrayOf(
        color,
        color,
        highlightColor,
        color
    )

    /**
     * The highlight band sits between 0.799 and 0.999 of the sweep. The rest stays the base
     * colour.
     */
    val positions = floatArrayOf(0.0f, 0.799f, 0.899f, 0.999f)


    val isTransparent = colorStart == 0 && colorEnd == 0

    /**
     * The endless rotation. It runs only while the drawable is shown, see setVisible.
     */
    private var animator: ValueAnimator? = null

    init {
        initAnimator()

        // This uses the 100x100 defaults. The first draw rebuilds the paths from the canvas size.
        initRoundedCorners()
    }

    private fun initRoundedCorners() {
        path.reset()
        val rect = RectF(
            margin.toFloat(),
            margin.toFloat(),
            width.toFloat() - margin,
            height.toFloat() - margin
        )
        path.addRoundRect(rect, roundness, roundness, Path.Direction.CW)
        path.close()

        // The inner radius shrinks by the border size, or by only 1 when size exceeds roundness.
        val roundness2 = roundness - if (roundness - size < 0) 1f else size
        innerPath.reset()
        val innerRect = RectF(
            margin + size,
            margin + size,
            width - size - margin,
            height - size - margin
        )
        innerPath.addRoundRect(innerRect, roundness2, roundness2, Path.Direction.CW)
        innerPath.close()
    }

    override fun draw(canvas: Canvas) {
        width = canvas.clipBounds.width()
        height = canvas.clipBounds.height()

        //initial stuff:
        if (!isSetup) {

            // Shaders and paths are built only on the first draw, from the canvas size at that
            // time.
            paint.shader = SweepGradient(width * 0.5f, height * 0.5f, colors, positions)

            bgPaint.shader = LinearGradient(
                0f,
                0f,
                if (bgDirection == 1) 0f else width.toFloat(),
                if(bgDirection == 2) 0f else height.toFloat(),
                colorStart,
                colorEnd,
                Shader.TileMode.CLAMP
            )

            initRoundedCorners()

            isSetup = true
        }

        // The clip and rotation are undone at the end, so they do not reach what the view draws
        // after its background.
        val saveCount = canvas.save()
        // Above 0.9 the border follows the rounded path with margin. Otherwise it is a square band
        // of width size at the canvas edge.
        if (roundness > .9f) {
            canvas.clipPath(path)

            if(isTransparent)
                // When transparent, clipping out the inner area leaves only the ring painted.
                canvas.clipPath(innerPath, Region.Op.DIFFERENCE)

            // concat adds the rotation to the canvas's own position.
            canvas.concat(matrix)
            canvas.drawPaint(paint)

            if(!isTransparent) {
                // Restoring keeps the inner fill unrotated.
                canvas.restoreToCount(saveCount)
                canvas.drawPath(innerPath, bgPaint)
            }

        } else {
            canvas.drawPaint(bgPaint)

            canvas.clipRect(
                RectF(
                    size,
                    size,
                    width - size,
                    height - size
                ), Region.Op.DIFFERENCE
            )

            canvas.concat(matrix)
            canvas.drawPaint(paint)
        }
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

    override fun setAlpha(alpha: Int) {
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }

    fun initAnimator() {
        // One full turn every speed ms, repeating from construction while the drawable is shown.
        val animator = ValueAnimator.ofInt(0, 360)
        this.animator = animator
        animator.repeatCount = ValueAnimator.INFINITE
        animator.duration = speed.toLong()
        animator.repeatMode = ValueAnimator.RESTART
        animator.interpolator = LinearInterpolator()
        animator.addUpdateListener { valueAnimator ->
            val value = valueAnimator.animatedValue as Int
            matrix.reset()
            matrix.setRotate(value.toFloat(),  width * 0.5f, height * 0.5f)
            invalidateSelf()
        }
        animator.start()
    }
}
