/*
 * Keeps a fixed start time and a timestamp that each showTimings call refreshes.
 */
package rils.apps.touchportal.testing

object TpTimer {
    val startTime = System.currentTimeMillis()
    var prefTime = System.currentTimeMillis()
    fun showTimings(name:String){
        prefTime = System.currentTimeMillis()
    }
}
