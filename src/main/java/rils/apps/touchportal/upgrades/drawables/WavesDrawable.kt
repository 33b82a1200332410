/*
 * Paints a rounded-corner panel: a solid or two-colour gradient background with translucent white
 * wave bands across its lower part. The first call to draw reads the canvas size, builds one wave
 * model and one endless animator for each of waveCount, the corner clip and the background paint,
 * then sets isSetup so this runs once. Each animator frame passes a 0..100 progress to its wave
 * and invalidates the drawable. The next draw clips to the rounded rectangle, and drawWave traces
 * every wave as cubic curves. setVisible pauses and resumes those animators.
 */
package rils.apps.touchportal.upgrades.drawables

import android.animation.IntEvaluator
import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.PointF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.view.animation.AccelerateDecelerateInterpolator
import java.util.Random
import rils.apps.touchportal.extensions.dpToPx

/**
 * waveCount is read only on the first draw, to size waves and animators; zero leaves a bare
 * background.
 */
class WavesDrawable(
    val waveCount: Int,
    val backgroundColor: Int,
    val backgroundEndColor: Int,
    val backgroundDirection: Int
) : Drawable() {
    var paint: Paint= Paint(Paint.ANTI_ALIAS_FLAG)
    var backgroundPaint: Paint= Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * These are only defaults. draw overwrites both from the canvas clip bounds on every call, and
     * the wave builders read them, so the waves take the size seen at the first draw.
     */
    var width = 100
    var height = 100
    /**
     * Set by the first draw after the waves, clip and background paint are built. They are not
     * rebuilt if the size changes later.
     */
    var isSetup = false
    /**
     * Shared by all waves: drawWave resets it before tracing each one.
     */
    var path: Path = Path()
    var clipPath: Path = Path()

    init {
        // White at alpha 25 of 255, so each wave is about a tenth opaque, and overlapping waves
        // build up brighter bands.
        paint.color = Color.argb(25,255,255,255)
    }

    private fun createSmallWave( ): BezierLineModel
    {
        // Screen y grows downward, so the curve lies between 66% and 95% of the height measured
        // from the top. For example, height 200 gives minHeight 132, maxHeight 190 and waveHeight
        // 58.
        val maxHeight = height * 0.95f
        val minHeight = height * 0.66f
        val waveHeight = maxHeight - minHeight

        val points = ArrayList<PointF>()
        val controlPoints1 = ArrayList<PointF>()
        val controlPoints2 = ArrayList<PointF>()

        val waveControlPoints = ArrayList<PointF>()

        val waveReverse = ArrayList<Boolean>()


        // There is one cubic segment, from the left edge at minHeight to the right edge at
        // maxHeight. Both control points sit at mid-width, each level with one end, which gives an
        // S-shaped slope.
        points.add(PointF(0f,minHeight))
        points.add(PointF(width.toFloat(),maxHeight))

        controlPoints1.add(
            PointF(
                (width * 0.5f),
                minHeight
            )
        )

        controlPoints2.add(
            PointF(
                (width * 0.5f),
                maxHeight
            )
        )

        waveControlPoints.add(PointF(0f,waveHeight))
        waveControlPoints.add(PointF(0f,waveHeight))

        waveReverse.add(true)
        waveReverse.add(true)

        return BezierLineModel(points, controlPoints1, controlPoints2, waveControlPoints, waveReverse)
    }

    private fun createWave(totalWaveCount: Int, currentWaveIndex: Int, pointCount: Int, currentPercent: Float): BezierLineModel{

        val random = Random()

        val maxHeight = height * 0.95f
        val minHeight = height * 0.66f


        val points = ArrayList<PointF>()
        val controlPoints1 = ArrayList<PointF>()
        val controlPoints2 = ArrayList<PointF>()
        val waveControlPoints = ArrayList<PointF>()
        val waveReverse = ArrayList<Boolean>()
        val pointTimings = ArrayList<Int>()


        //create random points
        val xIncrement = width / (pointCount - 1).toFloat()
        val xControl = xIncrement * 0.5f
        val heightRange = (maxHeight - minHeight) * (1 - currentPercent)
        for (i in 0..pointCount - 1) {
            val y = maxHeight - random.nextFloat() * heightRange
            points.add(PointF(xIncrement * i, y))
            if (i == 0) {
                controlPoints1.add(PointF(xControl, points[i].y))
            } else if (i == pointCount - 1) {
                controlPoints2.add(PointF(xIncrement * i - xControl, points[i].y))
            } else {
                controlPoints1.add(PointF(xIncrement * i + xControl, points[i].y))
                controlPoints2.add(PointF(xIncrement * i - xControl, points[i].y))
            }

            waveControlPoints.add(
                PointF(
                    0f,
                    random.nextFloat() * ((if (maxHeight - y < y - minHeight) maxHeight - y else y - minHeight) * 2)
                )
            )
            waveReverse.add(random.nextBoolean())
            pointTimings.add(random.nextInt(99))

        }
        return BezierLineModel(points, controlPoints1, controlPoints2, waveControlPoints, waveReverse)
    }

    private fun drawWave(canvas: Canvas)
    {
        // The background fills the whole canvas first, and the waves are then drawn over it in
        // list order.
        canvas.drawPaint(backgroundPaint)
        for(wave in waves){
            path.reset()
            path.moveTo(wave.points.first().x, wave.points.first().y)
            // controlPoints1[i-1] and controlPoints2[i-1] shape the segment ending at points[i],
            // so each control list needs one entry fewer than points. createSmallWave's two points
            // give a single cubicTo.
            for(i in 1..wave.points.size - 1){
                path.cubicTo(
                    wave.controlPoints1[i-1].x,
                    wave.controlPoints1[i-1].y,
                    wave.controlPoints2[i-1].x,
                    wave.controlPoints2[i-1].y,
                    wave.points[i].x,
                    wave.points[i].y,
                )
            }
            // Drops to the bottom-right corner, runs along the bottom and returns to the start,
            // closing the area under the curve so the paint fills it.
            path.lineTo(width.toFloat(), height.toFloat())
            path.lineTo(0f, height.toFloat())
            path.lineTo(wave.points.first().x, wave.points.first().y)
            canvas.drawPath(path,paint)
        }

    }

    var waves = ArrayList<BezierLineModel>()

    /**
     * One endless animator a wave. They run only while the drawable is shown, see setVisible.
     */
    private val animators = ArrayList<ValueAnimator>()

    private fun initWave() {
        waves.clear()
        // Each wave gets its own animator, and that animator's listener captures only this wave.
        for (i in 0..waveCount - 1) {
            val wave = createSmallWave()

            val animator = ValueAnimator()


            animator.setIntValues(0, 100)
            // The values are a plain 0..100 progress, not colours.
            animator.setEvaluator(IntEvaluator())
            animator.addUpdateListener { valueAnimator ->
                val animatedFraction: Int = valueAnimator.animatedValue as Int
                wave.updateLine2(animatedFraction)

                // Requests a redraw through the drawable's callback, so the next draw shows the
                // changed wave.
                invalidateSelf()
            }
        animator.interpolator = AccelerateDecelerateInterpolator()
            // Runs 0 to 100 over 3000 ms, then REVERSE plays it back to 0, repeating endlessly and
            // eased at both ends.
            animator.duration = 3000
            animator.repeatCount = ValueAnimator.INFINITE
            animator.repeatMode = ValueAnimator.REVERSE

            // Started during the first draw, so a setVisible call before then loops over an empty
            // list.
            animator.start()
            animators.add(animator)


            waves.add(wave)
        }
    }

    override fun draw(canvas: Canvas) {
        // Read on every draw, but only the first call's values shape the waves, clip and gradient.
        width = canvas.clipBounds.width()
        height = canvas.clipBounds.height()
        if (!isSetup) {
            initWave()

            clipPath.reset()
            // Corners of 10 dp. The clip keeps the background and waves inside this rounded
            // rectangle.
            clipPath.addRoundRect(
                0f,
                0f,
                width.toFloat(),
                height.toFloat(),
                10.dpToPx.toFloat(),
                10.dpToPx.toFloat(),
                Path.Direction.CW
            )
            clipPath.close()

            // Any value other than 1, 2 or 3 leaves the background paint without a shader, so it
            // fills with the plain background colour.
            when(backgroundDirection){
                //vertical
                1->{
                    backgroundPaint.setShader(
                        LinearGradient(
                            0f,
                            0f,
                            0f,
                            height.toFloat(),
                            backgroundColor,
                            backgroundEndColor,
                            Shader.TileMode.CLAMP
                        )
                    )
                }
                //horizontal
                2->{
                    backgroundPaint.setShader(
                        LinearGradient(
                            0f,
                            0f,
                            width.toFloat(),
                            0f,
                            backgroundColor,
                            backgroundEndColor,
                            Shader.TileMode.CLAMP
                        )
                    )
                }
                //diagonal
                3->{
                    backgroundPaint.setShader(
                        LinearGradient(
                            0f,
                            0f,
                            width.toFloat(),
                            height.toFloat(),
                            backgroundColor,
                            backgroundEndColor,
                            Shader.TileMode.CLAMP
                        )
                    )
                }
                else -> backgroundPaint.color = backgroundColor
            }

            isSetup = true
        }
        // The clip is undone after the waves, so it does not reach what the view draws next.
        val saveCount = canvas.save()
        // Applied on every draw, because the restore below removes it each time.
        canvas.clipPath(clipPath)
        drawWave(canvas)
        canvas.restoreToCount(saveCount)
    }

    /**
     * A view hides its drawable when the view is detached or drops the drawable. The endless
     * animators then pause, so they no longer hold the drawable, and resume once it is shown again.
     */
    override fun setVisible(visible: Boolean, restart: Boolean): Boolean {
        // resume only acts on a paused animator, so showing a drawable whose animators are running
        // changes nothing.
        for (animator in animators) if (visible) animator.resume() else animator.pause()
        return super.setVisible(visible, restart)
    }

    override fun setAlpha(alpha: Int) {}
    override fun setColorFilter(colorFilter: ColorFilter?) {}
    /**
     * Translucent because the waves are partly transparent and the rounded corners leave pixels
     * uncovered.
     */
    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }
}
