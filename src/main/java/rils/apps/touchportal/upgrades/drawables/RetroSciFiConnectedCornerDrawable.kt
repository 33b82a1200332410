package rils.apps.touchportal.upgrades.drawables

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/**
 * Fills the bounds with a rounded corner piece, and isTop and isLeft pick which corner. The inner
 * curve ends at fractions of the width and height set by colCount/totalColCount and
 * rowCount/totalRowCount.
 */
class RetroSciFiConnectedCornerDrawable(val color: Int, val margin: Int, val isTop: Boolean, val isLeft: Boolean, val totalColCount: Int, val colCount: Int, val totalRowCount: Int, val rowCount: Int) : Drawable() {

    val paint: Paint = Paint()

    init {
        paint.color = color
    }

    override fun draw(canvas: Canvas) {

        val w = bounds.width()
        val h = bounds.height()

        // For example, w = 200 with colCount 1 of 4 gives c = 50 and col = 150. A zero total makes
        // this a float division by zero, which gives Infinity or NaN instead of throwing.
        val c = (colCount.toFloat() / totalColCount.toFloat()).times(w.toFloat())
        val col = w - c

        val r = (rowCount.toFloat() / totalRowCount.toFloat()).times(h.toFloat())
        val row = h - r

        val path = Path()
        // Left shapes use col and right shapes use c, while top shapes use row and bottom shapes
        // use r. This way the straight edge along the top or bottom is always c long and the one
        // along the side is r long.
        if (isTop && isLeft) {
            createPathTopLeft(path, w.toFloat(), h.toFloat(), col, row)
        } else if (isTop && !isLeft) {
            createPathTopRight(path,w.toFloat(),h.toFloat(), c, row)
        } else if (!isTop && isLeft){
            createPathBottomLeft(path,w.toFloat(),h.toFloat(), col, r)
        } else {
            createPathBottomRight(path,w.toFloat(),h.toFloat(), c, r)
        }

        canvas.drawPath(path, paint)
    }

    private fun createPathTopRight(path: Path, w: Float, h: Float, col: Float, row: Float) {
        path.moveTo(w, h)   //from bottom right
        path.lineTo(w * 0.5f, h)    //to half of width at bottom
        path.quadTo(0f, h, 0f, 0f)    //curve to top left
        path.lineTo(col, 0f)      //line along the top
        path.quadTo(col, row, w, row)   //curve to the right side at row height
        path.close()

    }

    private fun createPathBottomRight(path: Path, w: Float, h: Float, c: Float, row: Float) {
        path.moveTo(w, 0f)  //from top right
        path.lineTo(w * 0.5f, 0f) //to half width
        path.quadTo(0f, 0f, 0f, h)  //curve to bottom left
        path.lineTo(c, h)   //bottom
        path.quadTo(c, row, w, row) //curve to the right side, then back to start
        path.close()
    }

    private fun createPathBottomLeft(path: Path,w: Float, h: Float, col: Float, row: Float) {
        path.moveTo(0f, 0f) //from top left
        path.lineTo(w * 0.5f, 0f)   //to half top width
        path.quadTo(w, 0f, w, h)    //curve to bottom of the right
        path.lineTo(col, h) //bottom width at left of triangle
        path.quadTo(col, row,0f, row)    //diagonal to the facing side
        path.close()    //back to the top left start
    }

    private fun createPathTopLeft(path: Path,w: Float, h: Float, col: Float, row: Float) {
        path.moveTo(0f, h) //from bottom left
        path.lineTo(w * 0.5f, h)   //to half bottom width
        path.quadTo(w, h, w, 0f)    //curve to top of the right
        path.lineTo(col, 0f) //top width at left of triangle
        path.quadTo(col, row,0f, row)    //diagonal to the facing side
        path.close()    //back to the bottom left start
    }

    override fun setAlpha(alpha: Int) {
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
    }

    override fun getOpacity(): Int {
        return PixelFormat.TRANSPARENT
    }
}
