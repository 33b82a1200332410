/*
 * Appends outline shapes to a Path the caller supplies: rectangles with optional rounded corners,
 * L-shaped corner brackets, four-sided strips, polygons and circles. Each method only adds closed
 * contours and never resets or draws the path, so several calls can build one combined outline
 * before the caller renders it. Coordinates are in the path's own units. The corner methods
 * measure either from the origin or from the xOffset/yOffset edge they are given.
 */
package rils.apps.touchportal

import android.graphics.Path
import android.graphics.PointF

object DrawableUtil {

    /**
     * With roundness 0 this traces a plain rectangle. Otherwise it starts just above the
     * bottom-left corner and uses quadTo with each corner point as the control point, so every
     * corner becomes a curve of that radius. Example: left 0, top 0, width 100, height 50,
     * roundness 10 goes from (0,40) up to (0,10), curves to (10,0), then runs across to (90,0),
     * and so on round the shape.
     */
    fun addBlock(path: Path, left: Float, top: Float, width: Float, height: Float, roundness: Float) =
            if (roundness == 0F) {
                path.moveTo(left, top)
                path.lineTo(left, top + height)
                path.lineTo(left + width, top + height)
                path.lineTo(left + width, top)
                path.close()
            } else {
                path.moveTo(left, top + height - roundness)
                path.lineTo(left, top + roundness)
                path.quadTo(left, top, left + roundness, top)
                path.lineTo(left + width - roundness, top)
                path.quadTo(left + width, top, left + width, top + roundness)
                path.lineTo(left + width, top + height - roundness)
                path.quadTo(left + width, top + height, left + width - roundness, top + height)
                path.lineTo(left + roundness, top + height)
                path.quadTo(left, top + height, left, top + height - roundness)
                path.close()
            }


    /**
     * Draws an L bracket against x 0 whose bottom edge lies at y yOffset. One arm runs along the
     * bottom and one runs up the left side, each halfItemSize long and distance thick, and both
     * corners are rounded by roundnessRadius. Example: yOffset 200, halfItemSize 30, distance 5,
     * radius 4 gives a bracket spanning x 0..30 and y 170..200, 5 units thick.
     */
    fun addBottomLeftCornerElement(
        path: Path, distance: Float, halfItemSize: Float, roundnessRadius: Float, xOffset: Float, yOffset: Float
    ) {
        val p = path

        val roundnessY = yOffset - roundnessRadius
        val lineY = yOffset - halfItemSize
        val innerY = yOffset - distance

        p.moveTo(halfItemSize, yOffset)
        p.lineTo(roundnessRadius, yOffset)
        p.quadTo(0F, yOffset, 0F, roundnessY)
        p.lineTo(0F, lineY)
        p.lineTo(distance, lineY)
        p.lineTo(distance, roundnessY)
        p.quadTo(distance, innerY, roundnessRadius, innerY)
        p.lineTo(halfItemSize, innerY)
        p.close()
    }


    /**
     * Mirror image of the bottom-left bracket against the right edge xOffset. It uses the same arm
     * length (cornerElementLineHalfLength), thickness (cornerElementDistance) and corner radius,
     * with every x measured leftward from xOffset and every y measured upward from yOffset.
     */
    fun addBottomRightCornerElement(
        path: Path,
        cornerElementDistance: Float,
        cornerElementLineHalfLength: Float,
        roundness: Float,
        xOffset: Float,
        yOffset: Float
    ) {
        val p = path
        val endDistance = xOffset - cornerElementLineHalfLength
        val roundnessDistance = xOffset - roundness
        val innerX = xOffset - cornerElementDistance
        val topOffsetDistance = yOffset - roundness
        val lineOffsetDistance = yOffset - cornerElementLineHalfLength
        val endOffsetDistance = yOffset - cornerElementDistance

        p.moveTo(endDistance, yOffset)
        p.lineTo(roundnessDistance, yOffset)
        p.quadTo(xOffset, yOffset, xOffset, topOffsetDistance)
        p.lineTo(xOffset, lineOffsetDistance)
        p.lineTo(innerX, lineOffsetDistance)
        p.lineTo(innerX, topOffsetDistance)
        p.quadTo(innerX, endOffsetDistance, roundnessDistance, endOffsetDistance)
        p.lineTo(endDistance, endOffsetDistance)
        p.close()
    }


    /**
     * Builds a quadrilateral from the segment (x1,y1)-(x2,y2) and a copy of it shifted by xOffset
     * and yOffset multiples of linePaddingBetweenButton. For example, xOffset 1, yOffset 0 and
     * padding 8 give a strip 8 units wide to the right of the segment. Offsets of 0 collapse it to
     * a zero-area outline.
     */
    fun addLine(path: Path, linePaddingBetweenButton: Float, x1: Float, y1: Float, x2: Float, y2: Float, xOffset: Int, yOffset: Int) =
        path.run {
            val buttonOffsetX = xOffset * linePaddingBetweenButton
            val buttonOffsetY = yOffset * linePaddingBetweenButton

            moveTo(x1, y1)
            lineTo(x2, y2)
            lineTo(x2 + buttonOffsetX, y2 + buttonOffsetY)
            lineTo(x1 + buttonOffsetX, y1 + buttonOffsetY)
            close()
        }


    /**
     * Nothing is added unless there are at least three points, since fewer cannot enclose an area.
     * Points are joined in the order given, and the last one is closed back to the first.
     */
    fun addShape(path: Path, vararg points: PointF) {
        if (points.size > 2) {
            path.moveTo(points[0].x, points[0].y)
            for (i in 1..points.lastIndex)
                path.lineTo(points[i].x, points[i].y)
            path.close()
        }
    }


    /**
     * Traces the bracket in the same way as the corner-bracket methods above. The outer arms run
     * along y 0 and x 0 out to cornerError, and the inner edge sits at endOfTheLineYPosition, so
     * here cornerError sets the arm length and endOfTheLineYPosition sets the thickness.
     */
    fun addTopLeftCornerElement(
        path: Path,
        endOfTheLineYPosition: Float,
        cornerError: Float,
        roundness: Float,
        xOffset: Int,
        yOffset: Int
    ) {
        // The top left corner is always drawn at the origin
        val xOffset = 0F
        val yOffset = 0F

        path.run {
            moveTo(cornerError, yOffset)
            lineTo(roundness, yOffset)
            quadTo(xOffset, yOffset, xOffset, roundness)
            lineTo(xOffset, cornerError)
            lineTo(endOfTheLineYPosition, cornerError)
            lineTo(endOfTheLineYPosition, roundness)
            quadTo(endOfTheLineYPosition, endOfTheLineYPosition, roundness, endOfTheLineYPosition)
            lineTo(cornerError, endOfTheLineYPosition)
            close()
        }
    }


    /**
     * Top-left bracket mirrored against the right edge xOffset, with its outer arm kept on y 0.
     * cornerError and endOfTheLineYPosition play the same arm-length and thickness roles as in the
     * top-left version.
     */
    fun addTopRightCornerElement(
        path: Path,
        endOfTheLineYPosition: Float,
        cornerError: Float,
        roundnessRadius: Float,
        xOffset: Float,
        yOffset: Float
    ) {
        val p = path
        val fromX = xOffset - cornerError
        val fromToX = xOffset - roundnessRadius
        val innerX = xOffset - endOfTheLineYPosition

        p.moveTo(fromX, 0F)
        p.lineTo(fromToX, 0F)
        p.quadTo(xOffset, 0F, xOffset, roundnessRadius)
        p.lineTo(xOffset, cornerError)
        p.lineTo(innerX, cornerError)
        p.lineTo(innerX, roundnessRadius)
        p.quadTo(innerX, endOfTheLineYPosition, fromToX, endOfTheLineYPosition)
        p.lineTo(fromX, endOfTheLineYPosition)
        p.close()
    }


    /**
     * Appends a counter-clockwise circle of radius r centred on (x, y) as a closed contour.
     */
    fun getDisc(path: Path, x: Float, y: Float, r: Float) {
        path.moveTo(x - r, y)
        path.addCircle(x, y, r, Path.Direction.CCW)
        path.close()
    }
}
