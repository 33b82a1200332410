/*
 * Draws a filled, round-tipped bullet shape that points left, right, up or down and fills the
 * drawable's bounds. On each draw, the direction string picks one of four path builders. Each
 * builder scales its points from the current width and height. When isOpen is set, the builder
 * adds a separate bar at the flat end, so the shape has two pieces with a gap between them. The
 * color is fixed when the drawable is constructed.
 */
package rils.apps.touchportal.upgrades.drawables

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/**
 * direction is matched exactly against "Left", "Right", "Up" and "Down"; isOpen chooses between
 * the split shape and the solid shape.
 */
class RetroSciFiBullitDrawable(val color: Int, val direction:String, val isOpen: Boolean) : Drawable() {

    /**
     * Only the color is set, so the paint keeps Paint's default fill style.
     */
    val paint: Paint = Paint()

    init {
        paint.color = color
    }

    /**
     * The path is rebuilt from the bounds on every draw, so a bounds change takes effect on the
     * next draw without any cached state.
     */
    override fun draw(canvas: Canvas) {

        val w = bounds.width().toFloat()
        val h = bounds.height().toFloat()

        val path = Path()
        // Any other string, including a different letter case, leaves the path empty, and nothing
        // is drawn.
        when(direction){
            "Left" -> {
                addPathLeftBullet(path, w, h)
            }
            "Right" -> {
                addPathRightBullet(path, w, h)
            }
            "Up" -> {
                addPathUpBullet(path, w, h)
            }
            "Down" -> {
                addPathDownBullet(path, w, h)
            }
        }

        canvas.drawPath(path, paint)
    }

    /**
     * The tip is at x = 0. For w = 100 and h = 50, the straight edges run from x = 40 to the flat
     * end, and two curves meet at (0, 25).
     */
    private fun addPathLeftBullet(path: Path, w: Float, h: Float) {
        val triangleBreathingRoom = (w*0.4f)
        if (isOpen){
            // When open, the body stops at 80% of the width and the bar starts at 88%. For w =
            // 100, the body ends at x = 80 and the bar covers x = 88 to 100.
            val rectPXStart = w-(w*0.2f)
            val rectTXStart = w-(w*0.12f)
            path.moveTo(rectPXStart,0f)
            path.lineTo(triangleBreathingRoom,0f)
            // The corner point is the control point, so each curve bows toward that corner instead
            // of forming a sharp triangle.
            path.quadTo(0f,0f,0f, h*0.5f)
            path.quadTo(0f,h, triangleBreathingRoom,h)
            path.lineTo(rectPXStart,h)
            path.close()
            // This second closed subpath is the bar; it is filled separately from the body.
            path.moveTo(rectTXStart,0f)
            path.lineTo(rectTXStart,h)
            path.lineTo(w,h)
            path.lineTo(w,0f)
            path.close()
        } else {
            path.moveTo(w, 0f)
            path.lineTo(triangleBreathingRoom, 0f)
            path.quadTo(0f,0f,0f, h*0.5f)
            path.quadTo(0f,h, triangleBreathingRoom,h)
            path.lineTo(w,h)
            path.close()
        }
    }

    private fun addPathRightBullet(path: Path, w: Float, h: Float) {
        // This mirrors the left builder: the tip is at x = w, and the straight part ends 40% of
        // the width before it.
        val triangleBreathingRoom = w-(w*0.4f)
        if (isOpen){
            val rectPXStart = w*0.2f
            val rectTXStart = w*0.12f
            path.moveTo(rectPXStart,0f)
            path.lineTo(triangleBreathingRoom,0f)
            path.quadTo(w,0f,w, h*0.5f)
            path.quadTo(w,h, triangleBreathingRoom,h)
            path.lineTo(rectPXStart,h)
            path.close()
            path.moveTo(rectTXStart,0f)
            path.lineTo(rectTXStart,h)
            path.lineTo(0f,h)
            path.lineTo(0f,0f)
            path.close()
        } else {
            path.moveTo(0f, 0f)
            path.lineTo(triangleBreathingRoom, 0f)
            path.quadTo(w,0f,w, h*0.5f)
            path.quadTo(w,h, triangleBreathingRoom,h)
            path.lineTo(0f,h)
            path.close()
        }
    }

    private fun addPathUpBullet(path: Path, w: Float, h: Float) {
        // The up and down builders use the height for the 40%, 80% and 88% marks, and place the
        // tip at the horizontal centre.
        val triangleBreathingRoom = (h*0.4f)
        if (isOpen) {
            val rectPXStart = h - h * 0.2f
            val rectTXStart = h - h * 0.12f
            path.moveTo(0f, rectPXStart)
            path.lineTo(0f, triangleBreathingRoom)
            path.quadTo(0f, 0f, w * 0.5f, 0f)
            path.quadTo(w, 0f, w, triangleBreathingRoom)
            path.lineTo(w, rectPXStart)
            path.close()
            path.moveTo(0f, rectTXStart)
            path.lineTo(w, rectTXStart)
            path.lineTo(w, h)
            path.lineTo(0f,h)
            path.close()
        } else {
            path.moveTo(0f,h)
            path.lineTo(0f, triangleBreathingRoom)
            path.quadTo(0f,0f, w * 0.5f, 0f)
            path.quadTo(w, 0f, w, triangleBreathingRoom)
            path.lineTo(w, h)
            path.close()
        }
    }

    private fun addPathDownBullet(path: Path, w: Float, h: Float) {
        // The tip is at the bottom. When open, the bar fills the band from the top to 12% of the
        // height, and the body starts at 20%.
        val triangleBreathingRoom = h-(h*0.4f)
        if (isOpen) {
            val rectPXStart = h * 0.2f
            val rectTXStart = h * 0.12f
            path.moveTo(0f, rectPXStart)
            path.lineTo(0f, triangleBreathingRoom)
            path.quadTo(0f, h, w * 0.5f, h)
            path.quadTo(w, h, w, triangleBreathingRoom)
            path.lineTo(w, rectPXStart)
            path.close()
            path.moveTo(0f, rectTXStart)
            path.lineTo(w, rectTXStart)
            path.lineTo(w, 0f)
            path.lineTo(0f, 0f)
            path.close()
        } else {
            path.moveTo(0f,0f)
            path.lineTo(0f, triangleBreathingRoom)
            path.quadTo(0f,h, w * 0.5f, h)
            path.quadTo(w, h, w, triangleBreathingRoom)
            path.lineTo(w, 0f)
            path.close()
        }
    }

    /**
     * This builds an L-like outline from the bottom-left corner. It curves up to the top-right
     * corner and runs back along the top to col, then curves down to row on the left edge.
     */
    private fun createPathTopLeft(path: Path, w: Float, h: Float, col: Float, row: Float) {
        path.moveTo(0f, h)
        path.lineTo(w * 0.5f, h)
        path.quadTo(w, h, w, 0f)
        path.lineTo(col, 0f)
        path.quadTo(col, row, 0f, row)
        path.close()
    }

    override fun setAlpha(alpha: Int) {
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
    }

    override fun getOpacity(): Int {
        return PixelFormat.TRANSPARENT
    }
}
