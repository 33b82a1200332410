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
import android.graphics.Region
import android.graphics.drawable.Drawable
import kotlin.math.max

class RainboxCornerDrawable(
    val size: Float,
    val roundness: Float,
    val margin: Int
) : Drawable() {
    var isSetup = false
    var paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    var width = 100
    var height = 100
    var path = Path()
    var innerPath = Path()
    var verticalBlockPath = Path()
    var horizontalBlockpath = Path()

    /**
     * This first runs with the default 100x100 size. The first draw rebuilds the paths once from
     * the canvas size. The animation is built here and starts at the first draw, so a drawable
     * that is never shown runs none.
     */
    /**
     * The endless colour cycle. It runs only while the drawable is shown, see setVisible.
     */
    private var animator: ValueAnimator? = null

    init {
        initAnimator()
        initRoundedCorners()
    }

    private fun initRoundedCorners() {
        path.reset()
        path.addRoundRect(
            RectF(
                margin.toFloat(),
                margin.toFloat(),
                width.toFloat() - margin,
                height.toFloat() - margin
            ), roundness, roundness, Path.Direction.CW
        )
        path.close()

        val rad = roundness - if (roundness - size < 0) 1f else size
        innerPath.reset()
        innerPath.addRoundRect(
            RectF(
                margin + size, margin + size,
                width - size - margin, height - size - margin
            ), rad, rad, Path.Direction.CW
        )
        innerPath.close()

        // blocked is how far each corner piece reaches along the edges. With rounded corners it is
        // at least the radius, so the whole curve stays visible. For example, size 10 and
        // roundness 20 give 20, so the vertical band runs from margin + 30 to width - margin - 30.
        val blocked = if (roundness < 0.9f) size * 0.8f else max(roundness, size * 0.8f)
        verticalBlockPath.reset()
        verticalBlockPath.addRect(
            margin + size + blocked, 0f, width - size - margin - blocked,
            height.toFloat(),
            Path.Direction.CW
        )
        verticalBlockPath.close()

        horizontalBlockpath.reset()
        horizontalBlockpath.addRect(
            0f, margin + size + blocked, width.toFloat(),
            height - size - margin - blocked,
            Path.Direction.CW
        )
        horizontalBlockpath.close()
    }

    override fun draw(canvas: Canvas) {
        width = canvas.clipBounds.width()
        height = canvas.clipBounds.height()
        if (!isSetup) {
            initRoundedCorners()
            animator?.start()
            isSetup = true
        }

        // The drawable clips to the ring between path and innerPath. Then it removes a middle
        // vertical band and a middle horizontal band, which leaves only the four corner pieces.
        // The clips are undone at the end, so they do not reach what the view draws next.
        val saveCount = canvas.save()
        if (roundness > 0.9f) {
            canvas.apply {
                clipPath(path)
                clipPath(innerPath, Region.Op.DIFFERENCE)
                clipPath(verticalBlockPath, Region.Op.DIFFERENCE)
                clipPath(horizontalBlockpath, Region.Op.DIFFERENCE)
                drawPaint(paint)
            }
        } else {
            // Roundness up to 0.9 is treated as square. A frame of width size is kept by clipping
            // out the inner rect, and then the same bands are removed.
            canvas.apply {
                clipRect(
                    RectF(
                        size, size,
                        this@RainboxCornerDrawable.width - size, this@RainboxCornerDrawable.height - size
                    ), Region.Op.DIFFERENCE
                )
                clipPath(verticalBlockPath, Region.Op.DIFFERENCE)
                clipPath(horizontalBlockpath, Region.Op.DIFFERENCE)
                drawPaint(paint)
            }
        }
        canvas.restoreToCount(saveCount)
    }

    override fun setAlpha(alpha: Int) {}

    override fun setColorFilter(colorFilter: ColorFilter?) {}

    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }

    /**
     * A single paint color cycles through the hues over 4000 ms and then plays back in reverse.
     */
    fun initAnimator() {
        animator = ValueAnimator().apply {
            setIntValues(
                Color.rgb(255, 0, 0), Color.rgb(255, 255, 0), Color.rgb(0, 255, 0),
                Color.rgb(0, 255, 255), Color.rgb(0, 0, 255), Color.rgb(255, 0, 255),
                Color.rgb(255, 0, 0)
            )
            setEvaluator(ArgbEvaluator())
            addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                override fun onAnimationUpdate(animator: ValueAnimator) {
                    paint.color = animator.animatedValue as Int
                    invalidateSelf()
                }
            })
            duration = 4000
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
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
}
