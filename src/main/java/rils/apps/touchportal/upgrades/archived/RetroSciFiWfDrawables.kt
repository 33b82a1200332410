/*
 * Paints the archived retro sci-fi button backgrounds with one Drawable: draw fills the inset box,
 * strokes its edge, then clips to the box and draws evenly spaced lines turned about its centre.
 * The subclasses only choose line count, angle, size and thickness. One Paint is reused for every
 * part, so a colour filter set on the drawable reaches all of them.
 */
package rils.apps.touchportal.upgrades.archived

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import rils.apps.touchportal.ToolUtil

/**
 * Wireframe background of the archived retro sci-fi options: a filled body, an edge around it
 * and lineCount lines across its middle, turned by angle degrees. A large frame has an edge twice
 * as thick. textColor names the text colour or "None"; the drawing does not use it.
 */
open class RetroSciFiWfDrawable(
    context: Context,
    val lineColor: Int,
    val edgeColor: Int,
    val bgColor: Int,
    val textColor: String,
    isLarge: Boolean,
    private val lineCount: Int,
    private val angle: Int,
    lineThickness: Int
) : Drawable() {
    /**
     * If dpToPixels gives 4 px for 2 dp, a small frame has a 4 px edge and, with no thickness
     * given, 2 px lines.
     */
    private val edgeWidth = ToolUtil.dpToPixels(context, if (isLarge) 4f else 2f).toFloat()
    /**
     * A positive lineThickness is used as pixels without any dp conversion.
     */
    private val lineWidth = if (lineThickness > 0) lineThickness.toFloat() else edgeWidth / 2
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun draw(canvas: Canvas) {
        val box = RectF(bounds)
        // The stroke is centred on the box, so insetting by half the edge keeps it inside the
        // bounds: bounds 0..100 with a 4 px edge give a box 2..98 whose stroke covers 0..100.
        box.inset(edgeWidth / 2, edgeWidth / 2)
        paint.style = Paint.Style.FILL
        paint.color = bgColor
        canvas.drawRect(box, paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = edgeWidth
        paint.color = edgeColor
        canvas.drawRect(box, paint)
        paint.strokeWidth = lineWidth
        paint.color = lineColor
        // save and restore keep the clip and the rotation from reaching what the caller draws
        // next.
        canvas.save()
        canvas.clipRect(box)
        // Turning about the centre keeps the lines centred in the box: 90 makes them vertical, 45
        // diagonal.
        canvas.rotate(angle.toFloat(), box.centerX(), box.centerY())
        // A lineCount of 0 makes the range empty and leaves the frame alone.
        for (i in 1..lineCount) {
            // The lines split the height into lineCount + 1 equal gaps: a box from 0 to 90 with
            // two lines puts them at 30 and 60.
            val y = box.top + box.height() * i / (lineCount + 1)
            // Each line runs one box width past both sides; the clip trims whatever lies outside
            // the box.
            canvas.drawLine(box.left - box.width(), y, box.right + box.width(), y, paint)
        }
        canvas.restore()
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}

/** One line of the given thickness, turned by rotationAngle. */
class RetroSciFiWf1Drawable(context: Context, lineColor: Int, edgeColor: Int, bgColor: Int, rotationAngle: Int, lineThickness: Int, textColor: String) :
    RetroSciFiWfDrawable(context, lineColor, edgeColor, bgColor, textColor, false, 1, rotationAngle, lineThickness)

/** One line, diagonal when twisted. */
class RetroSciFiWf2Drawable(context: Context, lineColor: Int, edgeColor: Int, bgColor: Int, textColor: String, isLarge: Boolean, isTwisted: Boolean) :
    RetroSciFiWfDrawable(context, lineColor, edgeColor, bgColor, textColor, isLarge, 1, if (isTwisted) 45 else 0, 0)

/** One or, when double, two horizontal lines. */
class RetroSciFiWf3Drawable(context: Context, lineColor: Int, edgeColor: Int, bgColor: Int, textColor: String, isLarge: Boolean, isDouble: Boolean) :
    RetroSciFiWfDrawable(context, lineColor, edgeColor, bgColor, textColor, isLarge, if (isDouble) 2 else 1, 0, 0)

/** One or, when double, two vertical lines. */
class RetroSciFiWf4Drawable(context: Context, lineColor: Int, edgeColor: Int, bgColor: Int, textColor: String, isLarge: Boolean, isDouble: Boolean) :
    RetroSciFiWfDrawable(context, lineColor, edgeColor, bgColor, textColor, isLarge, if (isDouble) 2 else 1, 90, 0)

/** The frame alone. */
class RetroSciFiWf5Drawable(context: Context, lineColor: Int, edgeColor: Int, bgColor: Int, textColor: String) :
    RetroSciFiWfDrawable(context, lineColor, edgeColor, bgColor, textColor, false, 0, 0, 0)

/** Three horizontal lines. */
class RetroSciFiWf6Drawable(context: Context, lineColor: Int, edgeColor: Int, bgColor: Int, textColor: String, isLarge: Boolean) :
    RetroSciFiWfDrawable(context, lineColor, edgeColor, bgColor, textColor, isLarge, 3, 0, 0)
