/*
 * Holds a button's pixel size plus the size of one grid cell and the grid's column and row counts,
 * with helpers that pick the larger or smaller side.
 */
package rils.apps.touchportal

data class ButtonSizeInfo(
    var width: Int,
    var height: Int,
    var singleSizeWidth: Int,
    var columnCount: Int,
    var singleSizeHeight: Int,
    var rowCount: Int
) {

    /**
     * When the two sides are equal, highest and lowest return the same value.
     */
    fun highest() = if (width > height) width else height
    fun lowest() = if (width > height) height else width

    fun highestSingleSize() =
            if (singleSizeWidth > singleSizeHeight) singleSizeWidth else singleSizeHeight

    fun lowestSingleSize() =
            if (singleSizeWidth > singleSizeHeight) singleSizeHeight else singleSizeWidth

}
