/*
 * Writes info-level messages to logcat under the shared TP tag.
 */
package rils.apps.touchportal

import android.util.Log

val LOG_TAG = "TP"

object Logger {

    fun logInfo(msg: String) {
        Log.i(LOG_TAG, msg)
    }

}
