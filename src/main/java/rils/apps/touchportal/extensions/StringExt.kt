/*
 * Thin wrapper over Color.parseColor, which throws on a malformed color string.
 */
package rils.apps.touchportal.extensions

import android.graphics.Color

fun String.hexColorToInt() : Int {
    return Color.parseColor(this)
}
