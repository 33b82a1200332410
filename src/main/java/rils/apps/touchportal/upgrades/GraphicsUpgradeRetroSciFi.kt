/*
 * Builds button background drawables for the retro sci-fi graphics upgrade from a string-keyed
 * option map. getDrawable is the entry point: it picks a builder by option id, and each builder
 * reads colour, size and direction settings from the map under short keys such as kC, kD and kS.
 * Missing keys fall back to defaults such as white, 1 or "None". Some builders compose platform
 * GradientDrawable and LayerDrawable objects, some delegate to custom drawables, and the dot
 * builder rasterises a tinted vector resource into a bitmap. The object holds no state, so its
 * methods can be called in any order and on any thread that may build drawables.
 */
package rils.apps.touchportal.upgrades

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable

import androidx.core.graphics.drawable.toBitmap
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

import kotlin.math.min

import rils.apps.touchportal.ButtonSizeInfo
import rils.apps.touchportal.R
import rils.apps.touchportal.ToolUtil
import rils.apps.touchportal.upgrades.archived.RetroSciFiWf1Drawable
import rils.apps.touchportal.upgrades.archived.RetroSciFiWf2Drawable
import rils.apps.touchportal.upgrades.archived.RetroSciFiWf3Drawable
import rils.apps.touchportal.upgrades.archived.RetroSciFiWf4Drawable
import rils.apps.touchportal.upgrades.archived.RetroSciFiWf5Drawable
import rils.apps.touchportal.upgrades.archived.RetroSciFiWf6Drawable
import rils.apps.touchportal.upgrades.drawables.RetroSciFiBullitDrawable
import rils.apps.touchportal.upgrades.drawables.RetroSciFiConnectedCornerDrawable

object GraphicsUpgradeRetroSciFi {
    const val GUID = 501

    /**
     * Maps kD1 and kD2 to booleans that are true only for the exact text "Top" and "Left"; a
     * missing key becomes the text "null" through toString and so gives false. kS1 and kS2 fall
     * back to 1 only when the key is absent, while non-numeric text makes toInt throw
     * NumberFormatException. Color.parseColor likewise throws IllegalArgumentException on a
     * malformed kC.
     */
    private fun getConnectCornerBackground(
        resources: HashMap<String, String>,
        context: Context,
        buttonWidth: Int,
        buttonHeight: Int
    ): Drawable {
        val color = Color.parseColor(resources["kC"] ?: "#ffffff")
        val lineWidth = ToolUtil.dpToPixels(context, 0f)
        val cornerAngle = resources["kD1"].toString()
        val outerEdge = resources["kD2"].toString()
        val angle1Progress = resources["kS1"]?.toInt() ?: 1
        val angle2Pogress = resources["kS2"]?.toInt() ?: 1
        val background = RetroSciFiConnectedCornerDrawable(
            color,
            lineWidth,
            cornerAngle == "Top",
            outerEdge == "Left",
            buttonWidth,
            angle1Progress,
            buttonHeight,
            angle2Pogress
        )
        return background
    }

    /**
     * Rounds the single corner named by kO on a filled rectangle. The radius is two thirds of the
     * shorter side: a 300x150 button gives min(99, 198) = 99. Any other kO value, or none, leaves
     * every corner square.
     */
    private fun getCornerBackground(
        resources: HashMap<String, String>,
        buttonWidth: Int,
        buttonHeight: Int
    ): Drawable {
        val bgCorners = min(buttonHeight * 0.66f, buttonWidth * 0.66f)
        val corner = resources["kO"]

        val background = GradientDrawable()
        background.setColor(Color.parseColor(resources["kC"] ?: "#ffffff"))

        // cornerRadii takes x/y pairs in the order top-left, top-right, bottom-right, bottom-left,
        // so each branch fills exactly one pair with bgCorners.
        when (corner) {
            "Top Left" -> background.cornerRadii =
                floatArrayOf(bgCorners, bgCorners, 0f, 0f, 0f, 0f, 0f, 0f)

            "Top Right" -> background.cornerRadii =
                floatArrayOf(0f, 0f, bgCorners, bgCorners, 0f, 0f, 0f, 0f)

            "Bottom Right" -> background.cornerRadii =
                floatArrayOf(0f, 0f, 0f, 0f, bgCorners, bgCorners, 0f, 0f)

            "Bottom Left" -> background.cornerRadii =
                floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, bgCorners, bgCorners)
        }

        return background
    }

    /**
     * Strokes the rectangle outline, then pushes two opposite edges past the layer bounds with
     * negative insets. For "Horizontal" the top and bottom strokes are pushed out and the left and
     * right strokes stay; any other kD value, including a missing one, does the reverse.
     */
    private fun getDoubleLineBackground(
        resources: HashMap<String, String>,
        context: Context,
    ): Drawable {
        val color = Color.parseColor(resources["kC"] ?: "#ffffff")
        // kS is read as whole dp before conversion, so a fractional value such as "1.5" throws
        // NumberFormatException instead of being rounded.
        val lineWidth = ToolUtil.dpToPixels(context, (resources["kS"]?.toInt() ?: 1).toFloat())
        val lineDirection = resources["kD"].toString()
        // The offset equals the stroke width because GradientDrawable draws its stroke inside its
        // own bounds, so moving an edge by one full width carries its whole stroke out of view.
        val lineMargin = lineWidth

        val horizontalLine = GradientDrawable()
        horizontalLine.setStroke(lineWidth, color)

        val layers = arrayOf(
            horizontalLine
        )
        val background = LayerDrawable(layers)

        if (lineDirection == "Horizontal") {
            background.setLayerInset(0, 0, -lineMargin, 0, -lineMargin)
        } else {
            background.setLayerInset(0, -lineMargin, 0, -lineMargin, 0)
        }
        return background
    }

    // Negative insets push the unwanted stroke edges outside the bounds,
    // leaving only the side with a zero inset visible.
    private fun getLineBackground(
        resources: HashMap<String, String>,
        context: Context,
    ): Drawable {
        val color = Color.parseColor(resources["kC"] ?: "#ffffff")
        val lineWidth = ToolUtil.dpToPixels(context, (resources["kS"]?.toInt() ?: 1).toFloat())
        val lineDirection = resources["kD"].toString()
        val lineMargin = lineWidth

        // Only the named side gets a zero inset. "Top", "Bottom" and "Left" keep those edges. Any
        // other value, including a missing kD that toString turns into "null", falls through to
        // keep the right edge.
        if (lineDirection == "Top") {
            val line = GradientDrawable()
            line.setStroke(lineWidth, color)
            val layers = arrayOf(line)
            val background = LayerDrawable(layers)
            background.setLayerInset(
                0,
                -lineMargin,
                0,
                -lineMargin,
                -lineMargin
            )
            return background

        } else if (lineDirection == "Bottom") {
            val line = GradientDrawable()
            line.setStroke(lineWidth, color)
            val layers = arrayOf(line)
            val background = LayerDrawable(layers)
            background.setLayerInset(
                0,
                -lineMargin,
                -lineMargin,
                -lineMargin,
                0
            )
            return background

        } else if (lineDirection == "Left") {
            val line = GradientDrawable()
            line.setStroke(lineWidth, color)
            val layers = arrayOf(line)
            val background = LayerDrawable(layers)
            background.setLayerInset(
                0,
                0,
                -lineMargin,
                -lineMargin,
                -lineMargin
            )
            return background

        } else {
            val line = GradientDrawable()
            line.setStroke(lineWidth, color)
            val layers = arrayOf(line)
            val background = LayerDrawable(layers)
            background.setLayerInset(
                0,
                -lineMargin,
                -lineMargin,
                0,
                -lineMargin
            )
            return background
        }
    }

    /**
     * Returns a Bitmap, not a Drawable. kD selects one of four vector shapes, all tinted with kC.
     * An unknown or missing kD gives null, and getDrawable wraps that result as well.
     */
    private fun getDotBackground(
        resources: HashMap<String, String>,
        context: Context
    ): Bitmap? {
        val color = Color.parseColor(resources["kC"] ?: "#ffffff")
        return when (resources["kD"]) {
            "Large" -> {
                createBulletDrawable(context, R.drawable.retro_scifi_dot_large, color)
            }

            "Medium" -> {
                createBulletDrawable(context, R.drawable.retro_scifi_dot_medium, color)
            }

            "Small" -> {
                createBulletDrawable(context, R.drawable.retro_scifi_dot_small, color)
            }

            "Full" -> {
                createBulletDrawable(context, R.drawable.retro_scifi_dot_full, color)
            }

            else -> null
        }
    }

    /**
     * Scales kM as a percentage of the shorter button side. For example, kM = 5 on a 200x120
     * button gives a factor of 1.2 and a thickness of 6.0, which toInt truncates to 6. kR defaults
     * to 0 and kBG to the text "None".
     */
    private fun getWf1Drawable(
        context: Context,
        resources: HashMap<String, String>,
        buttonWidth: Int,
        buttonHeight: Int
    ): Drawable {
        val bgColor = Color.parseColor(resources["kBC"] ?: "#ffffff")
        val edgeColor = Color.parseColor(resources["kEC"] ?: "#ffffff")
        val lineColor = Color.parseColor(resources["kLC"] ?: "#ffffff")
        val textColor = resources["kBG"] ?: "None"
        val rotationAngle = resources["kR"]?.toInt() ?: 0
        val minSize = min(buttonWidth, buttonHeight)
        val mutilpleXFactor = minSize * 0.01
        val lineThickness = (resources["kM"]?.toInt() ?: 0) * mutilpleXFactor
        val background = RetroSciFiWf1Drawable(
            context,
            lineColor,
            edgeColor,
            bgColor,
            rotationAngle,
            lineThickness.toInt(),
            textColor,
        )
        return background
    }

    /**
     * Boolean options here and in the other Wf builders are true only when the stored text is
     * exactly "true"; "True", "1", a missing key or anything else reads as false.
     */
    private fun getWf2Drawable(
        context: Context,
        resources: HashMap<String, String>,
    ): Drawable {
        val bgColor = Color.parseColor(resources["kBC"] ?: "#ffffff")
        val edgeColor = Color.parseColor(resources["kEC"] ?: "#ffffff")
        val lineColor = Color.parseColor(resources["kLC"] ?: "#ffffff")
        val textColor = resources["kBG"] ?: "None"
        val isLarge = resources["kIL"] == "true"
        val isTwisted = resources["kIT"] == "true"

        val background = RetroSciFiWf2Drawable(
            context,
            lineColor,
            edgeColor,
            bgColor,
            textColor,
            isLarge,
            isTwisted
        )
        return background
    }

    /**
     * Same colour keys and defaults as the other Wf builders, plus kIL and kID read as
     * exact-"true" flags.
     */
    private fun getWf3Drawable(
        context: Context,
        resources: HashMap<String, String>,
    ): Drawable {
        val bgColor = Color.parseColor(resources["kBC"] ?: "#ffffff")
        val edgeColor = Color.parseColor(resources["kEC"] ?: "#ffffff")
        val lineColor = Color.parseColor(resources["kLC"] ?: "#ffffff")
        val textColor = resources["kBG"] ?: "None"
        val isLarge = resources["kIL"] == "true"
        val isDouble = resources["kID"] == "true"

        val background = RetroSciFiWf3Drawable(
            context,
            lineColor,
            edgeColor,
            bgColor,
            textColor,
            isLarge,
            isDouble
        )
        return background
    }

    private fun getWf4Drawable(
        context: Context,
        resources: HashMap<String, String>,
    ): Drawable {
        val bgColor = Color.parseColor(resources["kBC"] ?: "#ffffff")
        val edgeColor = Color.parseColor(resources["kEC"] ?: "#ffffff")
        val lineColor = Color.parseColor(resources["kLC"] ?: "#ffffff")
        val textColor = resources["kBG"] ?: "None"
        val isLarge = resources["kIL"] == "true"
        val isDouble = resources["kID"] == "true"

        val background = RetroSciFiWf4Drawable(
            context,
            lineColor,
            edgeColor,
            bgColor,
            textColor,
            isLarge,
            isDouble,
        )
        return background
    }

    /**
     * Takes only the three colours and kBG; it reads no size or flag options.
     */
    private fun getWf5Drawable(
        context: Context,
        resources: HashMap<String, String>,
    ): Drawable {
        val bgColor = Color.parseColor(resources["kBC"] ?: "#ffffff")
        val edgeColor = Color.parseColor(resources["kEC"] ?: "#ffffff")
        val lineColor = Color.parseColor(resources["kLC"] ?: "#ffffff")
        val textColor = resources["kBG"] ?: "None"

        val background = RetroSciFiWf5Drawable(
            context,
            lineColor,
            edgeColor,
            bgColor,
            textColor,
        )
        return background
    }

    private fun getWf6Drawable(
        context: Context,
        resources: HashMap<String, String>,
    ): Drawable {
        val bgColor = Color.parseColor(resources["kBC"] ?: "#ffffff")
        val edgeColor = Color.parseColor(resources["kEC"] ?: "#ffffff")
        val lineColor = Color.parseColor(resources["kLC"] ?: "#ffffff")
        val textColor = resources["kBG"] ?: "None"
        val isLarge = resources["kIL"] == "true"

        val background = RetroSciFiWf6Drawable(
            context,
            lineColor,
            edgeColor,
            bgColor,
            textColor,
            isLarge
        )
        return background
    }

    /**
     * Builds a square-cornered flat fill; parseColor throws IllegalArgumentException when hexColor
     * is not a recognised colour string.
     */
    private fun getSolidBackground(hexColor: String): GradientDrawable {
        val background = GradientDrawable()
        background.cornerRadius = 0f
        background.setColor(Color.parseColor(hexColor))
        return background
    }

    /**
     * Public, so callers can get the plain block fill without going through getDrawable. A missing
     * kC gives white.
     */
    fun getBlockBackground(data: HashMap<String, String>): Drawable {
        val color = data["kC"] ?: "#ffffff"
        return getSolidBackground(color)
    }


    /**
     * Loads the vector resource, tints the whole drawable with the given colour and rasterises it
     * at its intrinsic size through toBitmap. If the resource cannot be loaded as a vector,
     * VectorDrawableCompat.create returns null and so does this method.
     */
    private fun createBulletDrawable(context: Context, resId: Int, color: Int): Bitmap? {
        val resources = context.resources
        val drawable = VectorDrawableCompat.create(resources, resId, null)?.apply {
            setTint(color)
        }

        return drawable?.current?.toBitmap()
    }


    /**
     * A missing kD returns null and builds nothing. Otherwise the raw kD text and the hollow flag
     * go unchanged to RetroSciFiBullitDrawable, with the colour parsed from kC.
     */
    private fun getBulletBackground(
        context: Context,
        resources: HashMap<String, String>,
        isHollow: Boolean
    ): Drawable? {
        val color = Color.parseColor(resources["kC"] ?: "#ffffff")
        return resources["kD"]?.let {
            RetroSciFiBullitDrawable(
                color,
                it,
                isHollow
            )
        }
    }

    /**
     * Dispatches on the option id, and ids outside 1 to 8 return null. Two size sources are used:
     * the corner builder sizes itself from buttonSizeInfo, while the connected-corner builder
     * takes buttonSize.x and buttonSize.y. Callers must therefore fill both with the button's
     * dimensions.
     */
    fun getDrawable(
        context: Context,
        graphicsUpgradeOptionId: Int,
        data: HashMap<String, String>,
        buttonSizeInfo: ButtonSizeInfo,
        buttonSize: Point
    ): Drawable? {
        return when (graphicsUpgradeOptionId) {
            1 -> getBlockBackground(data)
            2 -> getCornerBackground(data, buttonSizeInfo.width, buttonSizeInfo.height)
            3 -> getBulletBackground(context, data, true)
            4 -> getBulletBackground(context, data, false)
            // Wraps the dot bitmap so that every branch returns a Drawable. A null bitmap from an
            // unknown kD is passed straight into the BitmapDrawable constructor.
            5 -> BitmapDrawable(context.resources, getDotBackground(data, context))
            6 -> getLineBackground(data, context)
            7 -> getConnectCornerBackground(data, context, buttonSize.x, buttonSize.y)
            8 -> getDoubleLineBackground(data, context)
            else -> null
        }
    }
}
