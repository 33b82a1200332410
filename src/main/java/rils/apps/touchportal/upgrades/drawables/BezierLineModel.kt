/*
 * Sets the y of a chain of curve points from a level of 0 to 100, offset from copies taken at
 * construction, and keeps each segment's control points level with its end points.
 */
package rils.apps.touchportal.upgrades.drawables

import android.graphics.PointF

data class BezierLineModel(
    val points: ArrayList<PointF>,
    val controlPoints1: ArrayList<PointF>,
    val controlPoints2: ArrayList<PointF>,
    val movements: ArrayList<PointF>,
    val swaps: ArrayList<Boolean>,
) {

    /**
     * Copies, so repeated updates start from the first positions rather than adding up.
     */
    var startingPoints = ArrayList<PointF>()

    init {
        for (p in points) {
            startingPoints.add(PointF(p.x, p.y))
        }
    }

    fun updateLine(value: Int) {
        var currentHeight = value
        // With start y 100, movement (5, 20) and level 30, this gives 100 + 5 - 6 = 99.
        points.first()!!.y =
            startingPoints.first()!!.y + movements.first()!!.x - movements.first()!!.y * currentHeight * 0.01f

        for (i in 1 until points.size) { //first point is handled above
            // A true swap flips the level before this point, a false one after it, so value 30
            // with no swaps gives levels 30, 30, 70.
            if (swaps[i])
                currentHeight = 100 - currentHeight
            controlPoints1[i - 1]!!.y = points[i - 1]!!.y
            points[i]!!.y =
                startingPoints[i]!!.y + movements[i]!!.x - movements[i]!!.y * currentHeight * 0.01f
            controlPoints2[i - 1]!!.y = points[i]!!.y
            if (!swaps[i])
                currentHeight = 100 - currentHeight
        }
    }

    fun updateLine2(value: Int) {
        var currentHeight = value
        points.first()!!.y = startingPoints.first()!!.y + movements.first()!!.y * currentHeight * 0.01f

        for (i in 1 until points.size) { //first point is handled above
            // Here a false swap flips the level before each point and movements.x is unused.
            if (!swaps[i])
                currentHeight = 100 - currentHeight

            controlPoints1[i - 1]!!.y = points[i - 1]!!.y
            points[i]!!.y =
                startingPoints[i]!!.y + movements[i]!!.y * -currentHeight * 0.01f

            controlPoints2[i - 1]!!.y = points[i]!!.y
        }
    }
}
