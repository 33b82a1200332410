/*
 * Pixel helpers need no Context, reading the density from Resources.getSystem(); at density 2.75,
 * 10 dp gives 27.5, truncated to 27, and 1.004f counts as the same as 1.0f.
 */
package rils.apps.touchportal.extensions

import android.content.res.Resources
import kotlin.math.abs

/**
 * Converts dp to pixels with the screen's density, truncating the fractional pixel.
 */
fun Int.getDpToPx(): Int = (this * Resources.getSystem().displayMetrics.density).toInt()

// The JVM name keeps the getter apart from getDpToPx above.
val Int.dpToPx: Int
    @JvmName("dpToPx") get() = getDpToPx()

/**
 * Floats that differ by less than a hundredth of a pixel count as the same size.
 */
fun Float.isSame(other: Float): Boolean = abs(this - other) < 0.01f
