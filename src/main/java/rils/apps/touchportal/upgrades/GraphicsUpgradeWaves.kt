/*
 * Builds the waves button background. getButtonBackground dispatches on the option id, and for id
 * 1 it reads only the wave count kWN from the option map. The caller supplies the start colour,
 * end colour and direction, which go straight to WavesDrawable together with that count. Any other
 * id returns null.
 */
package rils.apps.touchportal.upgrades

import android.graphics.drawable.Drawable

import rils.apps.touchportal.extensions.getInt
import rils.apps.touchportal.upgrades.drawables.WavesDrawable

object GraphicsUpgradeWaves {
    const val GUID = 401

    fun getButtonBackground(
        graphicsUpgradeOptionId: Int,
        data: HashMap<String, String>,
        backgroundColor: Int,
        backgroundEndColor: Int,
        backgroundDirection: Int
    ): Drawable? {
        return when (graphicsUpgradeOptionId) {
            1 -> createBackgroundWithWaves(
                data,
                backgroundColor,
                backgroundEndColor,
                backgroundDirection
            )

            else -> null
        }
    }

    private fun createBackgroundWithWaves(
        data: HashMap<String, String>,
        backgroundColor: Int,
        backgroundEndColor: Int,
        backgroundDirection: Int
    ): Drawable {
        // A missing kWN gives one wave.
        val waveCount = data.getInt("kWN", 1)
        return WavesDrawable(
            waveCount,
            backgroundColor,
            backgroundEndColor,
            backgroundDirection
        )
    }
}
