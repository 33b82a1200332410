/*
 * Bundles what a background is built from (size, model, button container, color, image, action bar
 * and window), plus a size unit from the shorter side.
 */
package rils.apps.touchportal.upgrades.base

import android.view.Window
import android.widget.RelativeLayout
import androidx.appcompat.app.ActionBar
import kotlin.math.min

data class BackgroundInfo(
    val width: Int,
    val height: Int,
    val model: GraphicsUpgradeModel,
    val buttonsContainer: RelativeLayout,
    val backgroundColor: Int,
    val currentBackgroundImage: String,
    val supportActionBar: ActionBar?,
    val window : Window?
){
    /**
     * For a 1080 x 1920 area this is 10.8.
     */
    val onePercent = min(width,height) * 0.01
}
