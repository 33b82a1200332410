/*
 * Keeps a preallocated 15 by 15 grid of TouchButton views so they can be reused instead of
 * constructed again. init must run first; until then getTouchButton creates a new button on every
 * call.
 */
package rils.apps.touchportal

import android.content.Context

import rils.apps.touchportal.view.TouchButton

object MemPool {

    val TOUCH_BUTTON_ROWS_IN_MEM = 15
    val TOUCH_BUTTON_COLUMNS_IN_MEM = 15
    // Indexed as [row][column]
    var touchButtonPool = arrayOf<Array<TouchButton>>()
    var isInitialized = false

    fun init(context: Context) {
        touchButtonPool = arrayOf(
                *(1..TOUCH_BUTTON_ROWS_IN_MEM).map {
                    (1..TOUCH_BUTTON_COLUMNS_IN_MEM).map {
                        TouchButton(context)
                    }.toTypedArray()
                }.toTypedArray()
        )
        isInitialized = true
    }

    /**
     * xIndex selects the column and yIndex the row. Indices of 15 or more throw
     * ArrayIndexOutOfBoundsException, and repeated calls return the same instance after calling
     * toDefault on it.
     */
    fun getTouchButton(context: Context, xIndex: Int, yIndex: Int) =
            if (!isInitialized) {
                TouchButton(context)
            } else {
                touchButtonPool[yIndex][xIndex].toDefault()
                touchButtonPool[yIndex][xIndex]
            }
}
