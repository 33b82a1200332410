/*
 * Typed readers for string maps that return the given default when the key is absent. A value that
 * is present but malformed throws instead of falling back.
 */
package rils.apps.touchportal.extensions

import android.graphics.Color

fun HashMap<String, String>.getColorInt(
    id: String,
    defaultValue: Int
): Int {
    // Color.parseColor throws IllegalArgumentException on an unparseable string, so only a missing
    // key or null value yields defaultValue.
    if (containsKey(id)) return get(id)?.let { Color.parseColor(it) } ?: defaultValue
    return defaultValue
}

fun HashMap<String, String>.getDpInt(
    id: String,
    defaultValue: Int
): Int {
    // A non-numeric value throws NumberFormatException, for example "12px".
    if (containsKey(id)) return this[id]!!.toInt().getDpToPx()
    return defaultValue
}

fun HashMap<String, String>.getInt(
    id: String,
    defaultValue: Int
) : Int {
    if (containsKey(id)) return this[id]!!.toInt()
    return defaultValue
}
