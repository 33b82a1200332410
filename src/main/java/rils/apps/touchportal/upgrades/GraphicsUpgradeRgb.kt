/*
 * Builds Android drawables for button backgrounds and page backgrounds from string option maps.
 * getButtonBackground and createBackground each pick a private builder by numeric option id. Each
 * builder reads its margin, thickness, radius, colour and speed entries and scales lengths by one
 * hundredth of a size value. It then either stacks a page-background gradient or image under a
 * GradientDrawable recoloured by a ValueAnimator, or passes the values to a rainbow, highlight or
 * corners drawable class, picked by API level where two exist. Every ValueAnimator made here is
 * started at build time and handed to an AnimatedLayerDrawable, which pauses it while the drawable
 * is hidden.
 */
package rils.apps.touchportal.upgrades

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import kotlin.math.min
import rils.apps.touchportal.ButtonSizeInfo
import rils.apps.touchportal.ToolUtil
import rils.apps.touchportal.extensions.getColorInt
import rils.apps.touchportal.extensions.getInt
import rils.apps.touchportal.extensions.hexColorToInt
import rils.apps.touchportal.upgrades.base.BackgroundInfo
import rils.apps.touchportal.upgrades.drawables.HighlightBorderDrawable
import rils.apps.touchportal.upgrades.drawables.HighlightBorderDrawableV4
import rils.apps.touchportal.upgrades.drawables.RainbowBackgroundDrawable
import rils.apps.touchportal.upgrades.drawables.RainbowBackgroundDrawableV4
import rils.apps.touchportal.upgrades.drawables.RainbowBorderDrawable
import rils.apps.touchportal.upgrades.drawables.RainbowBorderDrawableV4
import rils.apps.touchportal.upgrades.drawables.RgbCorners

/**
 * Page data values are stored as Any; these read them through their text, so a value that is not
 * an integer or a colour throws as the String versions do.
 */
private fun Any.toInt(): Int = Integer.parseInt(toString())
private fun Any.hexColorToInt(): Int = toString().hexColorToInt()

/**
 * Layers whose endless animator runs only while they are shown. A view hides its drawable when
 * the view is detached or drops the drawable; the animator then pauses, so it no longer holds
 * the layers, and resumes once they are shown again.
 */
private class AnimatedLayerDrawable(layers: Array<Drawable>, val animator: ValueAnimator) : LayerDrawable(layers) {
    // The restart flag is passed on to LayerDrawable but does not affect the animator, which
    // resumes from its paused fraction instead of starting again from the first colour. Returning
    // super's result keeps LayerDrawable's report of whether visibility changed.
    override fun setVisible(visible: Boolean, restart: Boolean): Boolean {
        if (visible) animator.resume() else animator.pause()
        return super.setVisible(visible, restart)
    }
}

/**
 * Stateless apart from the GUID constant. Each call builds new drawables, and the builders that
 * make their own animator start it, so results should not be shared between views and rebuilt ones
 * replace old ones.
 */
object GraphicsUpgradeRgb {
    const val GUID = 201


    /**
     * Maps option ids 1 to 10 to a builder, and any other id gives null so the caller keeps its
     * own background. The three page colour arguments and the transparency flag reach only the
     * border builders. Ids 4, 7, 9 and 10 ignore them and draw no page-background layer. Ids 9 and
     * 10 share one builder and differ only in its animated flag.
     */
    fun getButtonBackground(
        graphicsUpgradeOptionId: Int,
        data: HashMap<String, String>,
        buttonSizeInfo: ButtonSizeInfo,
        isBackgroundTransparent: Boolean,
        backgroundColor: Int,
        backgroundEndColor: Int,
        backgroundDirection: Int
    ): Drawable? {
        return when (graphicsUpgradeOptionId) {
            1 -> createSingleColorBorder(
                data,
                buttonSizeInfo,
                isBackgroundTransparent,
                backgroundColor,
                backgroundEndColor,
                backgroundDirection
            )
            2 -> createDoubleColorBorder(
                data,
                buttonSizeInfo,
                isBackgroundTransparent,
                backgroundColor,
                backgroundEndColor,
                backgroundDirection
            )
            3 -> createRainbowBorder(
                data,
                buttonSizeInfo,
                isBackgroundTransparent,
                backgroundColor,
                backgroundEndColor,
                backgroundDirection
            )
            4 -> createRainbowBackground(data, buttonSizeInfo)
            5 -> createRainbowAnimatedBorder(
                data,
                buttonSizeInfo,
                isBackgroundTransparent,
                backgroundColor,
                backgroundEndColor,
                backgroundDirection
            )
            6 -> createHighlightAnimatedBorder(
                data,
                buttonSizeInfo,
                isBackgroundTransparent,
                backgroundColor,
                backgroundEndColor,
                backgroundDirection
            )
            7 -> createRainbowCorners(data, buttonSizeInfo)
            8 -> createRainbowGradient(
                data,
                buttonSizeInfo,
                isBackgroundTransparent,
                backgroundColor,
                backgroundEndColor,
                backgroundDirection
            )
            9 -> createRainbowGradientBackground(data, buttonSizeInfo, false)
            10 -> createRainbowGradientBackground(data, buttonSizeInfo, true)
            else -> null
        }
    }

    /**
     * Border whose stroke pulses between kC and a brighter copy of it. Lengths are percentages of
     * buttonSizeInfo.lowest(). For example, with lowest() = 200 each unit is 2 px, so kM = 5 gives
     * a 10 px inset and kT = 3 a 6 px stroke. Results below 1 px truncate to 0, so with the
     * default kT of 1 any lowest() under 100 gives no visible stroke.
     */
    private fun createSingleColorBorder(
        data: HashMap<String, String>,
        buttonSizeInfo: ButtonSizeInfo,
        shouldTransparentBgBcuzOfAdvancedColor: Boolean,
        pageBackgroundColor: Int,
        pageBackgroundColorEnd: Int,
        pageBackgroundGradient: Int
    ): Drawable {
        val om1 = buttonSizeInfo.lowest() * 0.01f

        val layers = ArrayList<Drawable>()

        val lInset = (data.getInt("kM", 0) * om1).toInt()
        // Kept as a float here, unlike the other builders. It is truncated at each setStroke call
        // and used unrounded for the background corner radius.
        val lEdgeThickness = (data.getInt("kT", 1) * om1)
        val lRadius = (data.getInt("kR", 0) * om1)
        val lColor = data.getColorInt("kC", Color.rgb(0, 0, 0))
        val lSpeed = data.getInt("kS", 2000)

        val lPulsation = data["kP"] ?: "Gentle"
        // Only the exact strings "Heavy" and "Normal" are matched. A missing key, "Gentle" or any
        // other text falls back to 1.3.
        val lPulsationMutltiplier = when {
            lPulsation == "Heavy" -> 1.6
            lPulsation == "Normal" -> 1.45
            else -> 1.3
        }


        var bgGradient: GradientDrawable? = null
        // When the flag is true no background layer is added, so the stroke layer sits at index 0.
        // The inset code below depends on that index shift.
        if(!shouldTransparentBgBcuzOfAdvancedColor) {
            bgGradient = getBackgroundGradient(pageBackgroundColor, pageBackgroundColorEnd, pageBackgroundGradient)
            layers.add(bgGradient)
        }

        val colorDrawable = GradientDrawable()
        colorDrawable.setStroke(
            lEdgeThickness.toInt(),
            lColor
        )
        // The fill is transparent so only the ring is painted and the layer beneath, or whatever
        // is behind the button, shows through the middle.
        colorDrawable.setColor(Color.TRANSPARENT)
        if (lRadius > 0) {
            colorDrawable.cornerRadius = lRadius
            // The background's corners are rounded by half a stroke more than the ring's. For
            // example, radius 10 with a 4 px stroke gives 12 on the background.
            if(bgGradient != null) {
                bgGradient.cornerRadius = lRadius + 0.5f * lEdgeThickness
            }
        }

        layers.add(colorDrawable)

        // The pulse target scales each RGB channel and caps it at 255. Example: rgb(100, 200, 50)
        // with "Heavy" (1.6) targets rgb(160, 255, 80). Color.rgb makes the target fully opaque,
        // so a translucent kC pulses towards opaque. A channel at 0 stays 0, so the default black
        // never changes.
        val segmentColorAnim = ValueAnimator()

        segmentColorAnim.setIntValues(
            lColor,
            Color.rgb(
                min(
                    255,
                    (((lColor shr 16) and 0xff).toDouble() * lPulsationMutltiplier).toInt()
                ),
                min(
                    255,
                    (((lColor shr 8) and 0xff).toDouble() * lPulsationMutltiplier).toInt()
                ),
                min(
                    255,
                    ((lColor and 0xff).toDouble() * lPulsationMutltiplier).toInt()
                )
            )
        )
        // ArgbEvaluator blends each channel on its own. Without it the packed Int would be
        // interpolated as one number, and channels would carry into each other and flash unrelated
        // colours.
        segmentColorAnim.setEvaluator(ArgbEvaluator())
        segmentColorAnim.addUpdateListener { animator ->
            colorDrawable.setStroke(lEdgeThickness.toInt(), animator.animatedValue as Int)
        }
        // In REVERSE mode each half-cycle takes lSpeed / 2, so one brighten-and-return cycle lasts
        // lSpeed ms. The default 2000 gives 1000 ms each way.
        segmentColorAnim.duration = (lSpeed / 2).toLong()
        segmentColorAnim.repeatCount = ValueAnimator.INFINITE
        segmentColorAnim.repeatMode = ValueAnimator.REVERSE
        // The animation starts as soon as the drawable is built and repeats while the drawable is
        // shown. Its listener keeps restyling this stroke for as long as it runs.
        segmentColorAnim.start()

        val ld = AnimatedLayerDrawable(layers.toTypedArray(), segmentColorAnim)
        // Without a background layer, index 0 is the stroke and gets the plain inset. Otherwise
        // the background at index 0 sits 1 px further in than the stroke at index 1. Example:
        // lInset 10 puts the background at 11 px and the ring at 10 px.
        if (shouldTransparentBgBcuzOfAdvancedColor) {
            ld.setLayerInset(0, lInset, lInset, lInset, lInset)
        } else {
            ld.setLayerInset(0, lInset + 1, lInset + 1, lInset + 1, lInset + 1)
            ld.setLayerInset(1, lInset, lInset, lInset, lInset)
        }

        return ld
    }

    /**
     * Same layering and insets as the single-colour border, but the stroke swings between two
     * configured colours instead of a brightened copy. A missing kC or kC2 falls back to black, so
     * with both missing the ring stays black.
     */
    private fun createDoubleColorBorder(
        data: HashMap<String, String>,
        buttonSizeInfo: ButtonSizeInfo,
        shouldTransparentBgBcuzOfAdvancedColor: Boolean,
        pageBackgroundColor: Int,
        pageBackgroundColorEnd: Int,
        pageBackgroundGradient: Int
    ): Drawable {
        val om1 = buttonSizeInfo.lowest() * 0.01f

        val layers = ArrayList<Drawable>()

        val lInset = (data.getInt("kM", 0) * om1).toInt()
        // Truncated to whole pixels once, so the stroke width and the background radius offset use
        // the same integer value.
        val lEdgeThickness = (data.getInt("kT", 1) * om1).toInt()
        val lRadius = data.getInt("kR", 0) * om1
        val lColor = data.getColorInt("kC", Color.rgb(0, 0, 0))
        val lColor2 = data.getColorInt("kC2", Color.rgb(0, 0, 0))
        val lSpeed = data.getInt("kS", 2000)


        var bgGradient: GradientDrawable? = null
        if(!shouldTransparentBgBcuzOfAdvancedColor) {
            bgGradient = getBackgroundGradient(pageBackgroundColor, pageBackgroundColorEnd, pageBackgroundGradient)
            layers.add(bgGradient)
        }

        val colorDrawable = GradientDrawable()
        colorDrawable.setStroke(
            lEdgeThickness,
            lColor
        )
        colorDrawable.setColor(Color.TRANSPARENT)
        if (lRadius > 0) {
            colorDrawable.cornerRadius = lRadius
            if(bgGradient != null) {
                bgGradient.cornerRadius = lRadius + 0.5f * lEdgeThickness
            }
        }

        layers.add(colorDrawable)

        val segmentColorAnim = ValueAnimator()

        // With REVERSE repeat the stroke goes kC to kC2 in lSpeed / 2 ms and then back, so one
        // full cycle takes lSpeed ms.
        segmentColorAnim.setIntValues(
            lColor,
            lColor2
        )
        segmentColorAnim.setEvaluator(ArgbEvaluator())
        segmentColorAnim.addUpdateListener { animator ->
            colorDrawable.setStroke(lEdgeThickness, animator.animatedValue as Int)
        }
        segmentColorAnim.duration = (lSpeed / 2).toLong()
        segmentColorAnim.repeatCount = ValueAnimator.INFINITE
        segmentColorAnim.repeatMode = ValueAnimator.REVERSE
        segmentColorAnim.start()

        val ld = AnimatedLayerDrawable(layers.toTypedArray(), segmentColorAnim)

        if (shouldTransparentBgBcuzOfAdvancedColor) {
            ld.setLayerInset(0, lInset, lInset, lInset, lInset)
        } else {
            ld.setLayerInset(0, lInset + 1, lInset + 1, lInset + 1, lInset + 1)
            ld.setLayerInset(1, lInset, lInset, lInset, lInset)
        }

        return ld
    }

    /**
     * Border whose stroke cycles through a hue wheel. It reads no colour entries, and kS sets the
     * length of one full wheel pass.
     */
    private fun createRainbowBorder(
        data: HashMap<String, String>,
        buttonSizeInfo: ButtonSizeInfo,
        shouldTransparentBgBcuzOfAdvancedColor: Boolean,
        pageBackgroundColor: Int,
        pageBackgroundColorEnd: Int,
        pageBackgroundGradient: Int
    ): Drawable {
        val om1 = buttonSizeInfo.lowest() * 0.01f

        val layers = ArrayList<Drawable>()

        val lInset = (data.getInt("kM", 0) * om1).toInt()
        val lEdgeThickness = (data.getInt("kT", 1) * om1).toInt()
        val lRadius = data.getInt("kR", 0) * om1
        val lSpeed = data.getInt("kS", 2000)


        var bgGradient: GradientDrawable? = null
        if(!shouldTransparentBgBcuzOfAdvancedColor) {
            bgGradient = getBackgroundGradient(pageBackgroundColor, pageBackgroundColorEnd, pageBackgroundGradient)
            layers.add(bgGradient)
        }




        // No stroke is set when the layer is built. Only the animator's listener ever gives it a
        // stroke width and colour.
        val colorDrawable = GradientDrawable()
        colorDrawable.setColor(Color.TRANSPARENT)
        if (lRadius > 0) {
            colorDrawable.cornerRadius = lRadius
            if(bgGradient != null) {
                bgGradient.cornerRadius = lRadius + 0.5f * lEdgeThickness
            }
        }

        layers.add(colorDrawable)


        val segmentColorAnim = ValueAnimator()

        // Seven stops mark six equal segments, and the first and last are both red. That lets the
        // default RESTART repeat loop without a jump. With kS 2000 each segment takes about 333
        // ms.
        segmentColorAnim.setIntValues(
            Color.rgb(255, 0, 0),
            Color.rgb(255, 255, 0),
            Color.rgb(0, 255, 0),
            Color.rgb(0, 255, 255),
            Color.rgb(0, 0, 255),
            Color.rgb(255, 0, 255),
            Color.rgb(255, 0, 0)
        )
        segmentColorAnim.setEvaluator(ArgbEvaluator())
        segmentColorAnim.addUpdateListener { animator ->
            colorDrawable.setStroke(lEdgeThickness, animator.animatedValue as Int)
        }
        segmentColorAnim.duration = lSpeed.toLong()
        segmentColorAnim.repeatCount = ValueAnimator.INFINITE
        segmentColorAnim.start()

        val ld = AnimatedLayerDrawable(layers.toTypedArray(), segmentColorAnim)

        if (shouldTransparentBgBcuzOfAdvancedColor) {
            ld.setLayerInset(0, lInset, lInset, lInset, lInset)
        } else {
            ld.setLayerInset(0, lInset + 1, lInset + 1, lInset + 1, lInset + 1)
            ld.setLayerInset(1, lInset, lInset, lInset, lInset)
        }

        return ld
    }

    /**
     * Fills the whole shape with the cycling hue instead of drawing a ring. It has a single layer
     * and no page-background layer, so the transparency flag does not apply.
     */
    private fun createRainbowBackground(
        data: HashMap<String, String>,
        buttonSizeInfo: ButtonSizeInfo,
    ): Drawable {
        // With this constant at 0, each side of the layer is inset by exactly lInset.
        val VERY_SMALL_INSET_TO_HIDE_EDGE_ISSUES = 0

        val om1 = buttonSizeInfo.lowest() * 0.01f

        val layers = ArrayList<Drawable>()

        val lInset = (data.getInt("kM", 0) * om1).toInt()
        val lRadius = data.getInt("kR", 0) * om1
        val lSpeed = data.getInt("kS", 2000)

        val colorDrawable = GradientDrawable()
        if (lRadius > 0) {
            colorDrawable.cornerRadius = lRadius
        }

        layers.add(colorDrawable)

        val segmentColorAnim = ValueAnimator()

        segmentColorAnim.setIntValues(
            Color.rgb(255, 0, 0),
            Color.rgb(255, 255, 0),
            Color.rgb(0, 255, 0),
            Color.rgb(0, 255, 255),
            Color.rgb(0, 0, 255),
            Color.rgb(255, 0, 255),
            Color.rgb(255, 0, 0)
        )
        segmentColorAnim.setEvaluator(ArgbEvaluator())
        // setColor replaces the fill on every frame. No stroke is ever set on this drawable.
        segmentColorAnim.addUpdateListener { animator ->
            colorDrawable.setColor(animator.animatedValue as Int)
        }
        segmentColorAnim.duration = lSpeed.toLong()
        segmentColorAnim.repeatCount = ValueAnimator.INFINITE
        segmentColorAnim.start()

        val ld = AnimatedLayerDrawable(layers.toTypedArray(), segmentColorAnim)
        ld.setLayerInset(
            0,
            lInset + VERY_SMALL_INSET_TO_HIDE_EDGE_ISSUES,
            lInset + VERY_SMALL_INSET_TO_HIDE_EDGE_ISSUES,
            lInset + VERY_SMALL_INSET_TO_HIDE_EDGE_ISSUES,
            lInset + VERY_SMALL_INSET_TO_HIDE_EDGE_ISSUES
        )

        return ld
    }


    /**
     * Passes scaled sizes to a rainbow border drawable class. Unlike the layered builders it keeps
     * thickness and radius as unrounded floats, and truncates only the inset to whole pixels.
     */
    private fun createRainbowAnimatedBorder(
        data: HashMap<String, String>,
        buttonSizeInfo: ButtonSizeInfo,
        shouldTransparentBgBcuzOfAdvancedColor: Boolean,
        pageBackgroundColor: Int,
        pageBackgroundColorEnd: Int,
        pageBackgroundGradient: Int

    ): Drawable {
        val om1 = buttonSizeInfo.lowest() * 0.01f

        val lEdgeThickness = data.getInt("kT", 1) * om1
        val lRadius = data.getInt("kR", 0) * om1
        // The kP text is passed through unchecked. "Default" is used only when the key is missing.
        val colorStyle = data["kP"] ?: "Default"
        val animationSpeed = data.getInt("kS", 2000)
        val lInset = data.getInt("kM", 0) * om1

        // A transparent request replaces both page colours with Color.TRANSPARENT. The gradient
        // direction is still passed on unchanged.
        val centralBgColor = if (shouldTransparentBgBcuzOfAdvancedColor) Color.TRANSPARENT else pageBackgroundColor
        val peripheralBgColor = if (shouldTransparentBgBcuzOfAdvancedColor) Color.TRANSPARENT else pageBackgroundColorEnd

        // API level 24 and above get RainbowBorderDrawable, and older levels get the V4 class with
        // the same arguments in the same order.
        return if (Build.VERSION.SDK_INT >= 24) {
            RainbowBorderDrawable(
                lEdgeThickness,
                lRadius,
                animationSpeed,
                centralBgColor,
                peripheralBgColor,
                lInset.toInt(),
                pageBackgroundGradient,
                colorStyle,
                true
            )
        } else {
            RainbowBorderDrawableV4(
                lEdgeThickness,
                lRadius,
                animationSpeed,
                centralBgColor,
                peripheralBgColor,
                lInset.toInt(),
                pageBackgroundGradient,
                colorStyle,
                true
            )
        }
    }

    /**
     * Same arguments as the animated rainbow border, except kS is not read. The speed is fixed at
     * 2000 and the final flag is false instead of true.
     */
    private fun createRainbowGradient(
        data: HashMap<String, String>,
        buttonSizeInfo: ButtonSizeInfo,
        shouldTransparentBgBcuzOfAdvancedColor: Boolean,
        pageBackgroundColor: Int,
        pageBackgroundColorEnd: Int,
        pageBackgroundGradient: Int

    ): Drawable {
        val om1 = buttonSizeInfo.lowest() * 0.01f

        val lEdgeThickness = data.getInt("kT", 1) * om1
        val lRadius = data.getInt("kR", 0) * om1
        val colorStyle = data["kP"] ?: "Default"
        val lInset = data.getInt("kM", 0) * om1

        val centralBgColor = if (shouldTransparentBgBcuzOfAdvancedColor) Color.TRANSPARENT else pageBackgroundColor
        val peripheralBgColor = if (shouldTransparentBgBcuzOfAdvancedColor) Color.TRANSPARENT else pageBackgroundColorEnd


        if (Build.VERSION.SDK_INT >= 24) {
            return RainbowBorderDrawable(
                lEdgeThickness,
                lRadius,
                2000,
                centralBgColor,
                peripheralBgColor,
                lInset.toInt(),
                pageBackgroundGradient,
                colorStyle,
                false
            )
        } else {
            return RainbowBorderDrawableV4(
                lEdgeThickness,
                lRadius,
                2000,
                centralBgColor,
                peripheralBgColor,
                lInset.toInt(),
                pageBackgroundGradient,
                colorStyle,
                false
            )
        }
    }

    /**
     * Serves option ids 9 and 10. The two differ only in isAnimated, and no thickness or page
     * colours are read.
     */
    private fun createRainbowGradientBackground(
        data: HashMap<String, String>,
        buttonSizeInfo: ButtonSizeInfo,
        isAnimated: Boolean
    ): Drawable {
        val om1 = buttonSizeInfo.lowest() * 0.01f

        val lRadius = data.getInt("kR", 0) * om1
        val colorStyle = data["kP"] ?: "Default"
        val animationSpeed = data.getInt("kS", 2000)
        val lInset = data.getInt("kM", 0) * om1

        if (Build.VERSION.SDK_INT >= 24) {
            return RainbowBackgroundDrawable(
                lRadius,
                animationSpeed,
                lInset.toInt(),
                colorStyle,
                isAnimated
            )
        } else {
            return RainbowBackgroundDrawableV4(
                lRadius,
                animationSpeed,
                lInset.toInt(),
                colorStyle,
                isAnimated
            )
        }
    }

    /**
     * Gathers two colours, scaled sizes and page colours for a highlight border drawable class. A
     * missing kC or kC2 falls back to black, and a missing kS to 2000.
     */
    private fun createHighlightAnimatedBorder(
        data: HashMap<String, String>,
        buttonSizeInfo: ButtonSizeInfo,
        shouldTransparentBgBcuzOfAdvancedColor: Boolean,
        pageBackgroundColor: Int,
        pageBackgroundColorEnd: Int,
        pageBackgroundGradient: Int
    ): Drawable {
        val om1 = buttonSizeInfo.lowest() * 0.01f

        val lEdgeThickness = data.getInt("kT", 1) * om1
        val lRadius = data.getInt("kR", 0) * om1
        val lInset = data.getInt("kM", 0) * om1
        val animationColor1 = data.getColorInt("kC", Color.rgb(0, 0, 0))
        val animationColor2 = data.getColorInt("kC2", Color.rgb(0, 0, 0))
        val centralBgColor = if (shouldTransparentBgBcuzOfAdvancedColor) Color.TRANSPARENT else pageBackgroundColor
        val peripheralBgColor = if (shouldTransparentBgBcuzOfAdvancedColor) Color.TRANSPARENT else pageBackgroundColorEnd
        val animationSpeed = data.getInt("kS", 2000)

        return if (Build.VERSION.SDK_INT >= 24) {
            HighlightBorderDrawable(
                lEdgeThickness,
                lRadius,
                animationColor1,
                animationColor2,
                lInset.toInt(),
                animationSpeed,
                centralBgColor,
                peripheralBgColor,
                pageBackgroundGradient
            )
        } else {
            HighlightBorderDrawableV4(
                lEdgeThickness,
                lRadius,
                animationColor1,
                animationColor2,
                lInset.toInt(),
                animationSpeed,
                centralBgColor,
                peripheralBgColor,
                pageBackgroundGradient
            )
        }
    }

    /**
     * Unlike the other builders, these values are passed to RgbCorners as read, without scaling by
     * buttonSizeInfo. Only this builder reads kL.
     */
    private fun createRainbowCorners(
        data: HashMap<String, String>,
        buttonSizeInfo: ButtonSizeInfo
    ): Drawable {
        val lMargin = data.getInt("kM", 0)
        val lThickness = data.getInt("kT", 1)
        val lRadius = data.getInt("kR", 0)
        val lLevel = data.getInt("kL", 1)

        return RgbCorners(lThickness, lRadius, lMargin, lLevel)
    }

    /**
     * Page-background counterpart of getButtonBackground, keyed on the model's option id. Ids 21,
     * 22, 23, 25 and 26 have builders, and every other id, 24 included, returns null.
     */
    fun createBackground(info: BackgroundInfo): Drawable? {
        return when (info.model.optionId) {
            21 -> createBackgroundPulsatingColorBorder(info)
            22 -> createBackgroundDoublePulsatingColorBorder(info)
            23 -> setBackgroundRainbowPulsatingBorder(info)
            25 -> setBackgroundRainbowAnimatedGradientBorder(info)
            26 -> setBackgroundHighlightAnimatedBorder(info)
            else -> null
        }
    }

    /**
     * Builds a square two-stop gradient. Direction 1 runs top to bottom, 2 left to right and 3
     * top-left to bottom-right. Any other value keeps GradientDrawable's default top-to-bottom
     * orientation.
     */
    private fun getBackgroundGradient(
        pageBackgroundColor: Int,
        pageBackgroundColorEnd: Int,
        pageBackgroundGradient: Int
    ): GradientDrawable {
        val gradientDrawable = GradientDrawable()
        gradientDrawable.cornerRadius = 0f
        gradientDrawable.colors =
            intArrayOf(pageBackgroundColor, pageBackgroundColorEnd)
        when (pageBackgroundGradient) {
            1 -> gradientDrawable.orientation = GradientDrawable.Orientation.TOP_BOTTOM
            2 -> gradientDrawable.orientation = GradientDrawable.Orientation.LEFT_RIGHT
            3 -> gradientDrawable.orientation = GradientDrawable.Orientation.TL_BR
        }
        return gradientDrawable
    }

    /**
     * Page-wide rainbow border drawn over the page's image, or over its plain colour when there is
     * no image. Only the bottom layer gets an explicit zero inset, so the ring spans the full
     * bounds.
     */
    private fun setBackgroundRainbowPulsatingBorder(pageBackground: BackgroundInfo): Drawable {
        val om1 = pageBackground.onePercent
        val layers = ArrayList<Drawable>()

        // A present kT is scaled by onePercent and truncated, but a missing kT gives 1 px
        // unscaled. Example: kT = 2 with onePercent 10.8 gives 21 px.
        val lEdgeThickness =
            if (pageBackground.model.data.containsKey("kT")) (pageBackground.model.data["kT"]!!.toInt() * om1).toInt() else 1
        val lRadius =
            if (pageBackground.model.data.containsKey("kR")) (pageBackground.model.data["kR"]!!.toInt() * om1).toInt() else 0
        // A missing kS falls back to "2000" before parsing.
        val lSpeed = (pageBackground.model.data["kS"] ?: "2000").toInt()

        var addedBg = false
        // Uses an image only when the name is non-empty and ToolUtil returns a drawable for it.
        // Otherwise addedBg stays false and the solid fallback below is used.
        if (pageBackground.currentBackgroundImage.isNotEmpty()) {
            val bgDrawable = ToolUtil.getBackgroundDrawable(
                pageBackground.window?.context as Activity,
                pageBackground.currentBackgroundImage
            )
            if (bgDrawable != null) {
                layers.add(bgDrawable)
                addedBg = true
            }
        }
        if(!addedBg) {
            // Both gradient stops are the same colour, so the layer is a uniform fill and the
            // direction argument has no visible effect.
            val bgGradient = getBackgroundGradient(pageBackground.backgroundColor, pageBackground.backgroundColor, 1)
            layers.add(bgGradient)
        }




        val colorDrawable = GradientDrawable()
        if (lRadius > 0) {
            colorDrawable.cornerRadius = lRadius.toFloat()
        }

        layers.add(colorDrawable)


        val segmentColorAnim = ValueAnimator()

        segmentColorAnim.setIntValues(
            Color.rgb(255, 0, 0),
            Color.rgb(255, 255, 0),
            Color.rgb(0, 255, 0),
            Color.rgb(0, 255, 255),
            Color.rgb(0, 0, 255),
            Color.rgb(255, 0, 255),
            Color.rgb(255, 0, 0)
        )
        segmentColorAnim.setEvaluator(ArgbEvaluator())
        segmentColorAnim.addUpdateListener { animator ->
            colorDrawable.setStroke(lEdgeThickness, animator.animatedValue as Int)
        }
        segmentColorAnim.duration = lSpeed.toLong()
        segmentColorAnim.repeatCount = ValueAnimator.INFINITE
        // Unlike the button rainbow, REVERSE is set. The hue runs red to magenta to red, then back
        // the same way, so each one-way pass lasts lSpeed ms.
        segmentColorAnim.repeatMode = ValueAnimator.REVERSE
        segmentColorAnim.start()

        val ld = AnimatedLayerDrawable(layers.toTypedArray(), segmentColorAnim)

        ld.setLayerInset(0, 0, 0, 0, 0)

        return ld
    }

    /**
     * Page-wide highlight border on top of the page image or plain colour. The border drawable's
     * own background colours are 0, which is Color.TRANSPARENT, so the bottom layer stays visible.
     */
    private fun setBackgroundHighlightAnimatedBorder(pageBackground: BackgroundInfo): Drawable {
        val om1 = pageBackground.onePercent
        val layers = ArrayList<Drawable>()

        val lEdgeThickness =
            if (pageBackground.model.data.containsKey("kT")) (pageBackground.model.data["kT"]!!.toInt() * om1).toInt() else 1
        val lRadius =
            if (pageBackground.model.data.containsKey("kR")) (pageBackground.model.data["kR"]!!.toInt() * om1).toInt() else 0
        // Colour entries are parsed as hex only when the key is present. A missing key falls back
        // to opaque black.
        val animationColor1 = if(pageBackground.model.data.containsKey("kC"))
            pageBackground.model.data["kC"]!!.hexColorToInt()
        else
            Color.rgb(0, 0, 0)
        val animationColor2 = if(pageBackground.model.data.containsKey("kC2"))
            pageBackground.model.data["kC2"]!!.hexColorToInt()
        else
            Color.rgb(0, 0, 0)
        val lSpeed = (pageBackground.model.data["kS"] ?: "2000").toInt()

        var addedBg = false
        if (pageBackground.currentBackgroundImage.isNotEmpty()) {
            val bgDrawable = ToolUtil.getBackgroundDrawable(
                pageBackground.window?.context as Activity,
                pageBackground.currentBackgroundImage
            )
            if (bgDrawable != null) {
                layers.add(bgDrawable)
                addedBg = true
            }
        }
        if(!addedBg) {
            val bgGradient = getBackgroundGradient(pageBackground.backgroundColor, pageBackground.backgroundColor, 1)
            layers.add(bgGradient)
        }





        // The arguments are inset 0, the kS speed, both background colours 0 and gradient
        // direction 1. The V4 class receives the same values on API levels below 24.
        if (Build.VERSION.SDK_INT >= 24) {
            val animateBorderDrawable = HighlightBorderDrawable(
                lEdgeThickness.toFloat(),
                lRadius.toFloat(),
                animationColor1,
                animationColor2,
                0,
                lSpeed,
                0,
                0,
                1
            )
            layers.add(animateBorderDrawable)
        } else {
            layers.add(
                HighlightBorderDrawableV4(
                    lEdgeThickness.toFloat(),
                    lRadius.toFloat(),
                    animationColor1,
                    animationColor2,
                    0,
                    lSpeed,
                    0,
                    0,
                    1
                )
            )
        }

        // Layer order is the background image or colour first and the border second, so the border
        // is drawn on top.
        val ld = LayerDrawable(layers.toTypedArray())

        ld.setLayerInset(0, 0, 0, 0, 0)

        return ld
    }

    /**
     * Page-wide rainbow border over the page image or plain colour. It passes transparent centre
     * and edge colours, inset 0 and direction 1, so only the animated ring covers the background.
     */
    private fun setBackgroundRainbowAnimatedGradientBorder(pageBackground: BackgroundInfo): Drawable {
        val om1 = pageBackground.onePercent
        val layers = ArrayList<Drawable>()

        val lEdgeThickness = if(pageBackground.model.data.containsKey("kT")) (pageBackground.model.data["kT"]!!.toInt() * om1).toInt() else 1
        val lRadius = if(pageBackground.model.data.containsKey("kR")) (pageBackground.model.data["kR"]!!.toInt() * om1).toInt() else 0
        // The colour style is fixed to "Default" here, while the button version reads it from kP.
        val colorStyle = "Default"
        val animationSpeed = (pageBackground.model.data["kS"] ?: "2000").toInt()

        var addedBg = false
        if (pageBackground.currentBackgroundImage.isNotEmpty()) {
            val bgDrawable = ToolUtil.getBackgroundDrawable(
                pageBackground.window?.context as Activity,
                pageBackground.currentBackgroundImage
            )
            if (bgDrawable != null) {
                layers.add(bgDrawable)
                addedBg = true
            }
        }
        if(!addedBg) {
            val bgGradient = getBackgroundGradient(pageBackground.backgroundColor, pageBackground.backgroundColor, 1)
            layers.add(bgGradient)
        }



        if (Build.VERSION.SDK_INT >= 24) {
            val animateBorderDrawable = RainbowBorderDrawable(
                lEdgeThickness.toFloat(),
                lRadius.toFloat(),
                animationSpeed,
                0,
                0,
                0,
                1,
                colorStyle,
                true
            )
            layers.add(animateBorderDrawable)
        } else {
            layers.add(
                RainbowBorderDrawableV4(
                    lEdgeThickness.toFloat(),
                    lRadius.toFloat(),
                    animationSpeed,
                    0,
                    0,
                    0,
                    1,
                    colorStyle,
                    true
                )
            )
        }

        val ld = LayerDrawable(layers.toTypedArray())

        ld.setLayerInset(0, 0, 0, 0, 0)

        return ld
    }

    /**
     * Page version of the pulsating single-colour border. Thickness and radius scale by onePercent
     * only when their keys are present. The pulse target and the lSpeed / 2 half-cycle are worked
     * out as in the button version.
     */
    private fun createBackgroundPulsatingColorBorder(pageBackground: BackgroundInfo): Drawable {
        val om1 = pageBackground.onePercent

        val lEdgeThickness = if(pageBackground.model.data.containsKey("kT")) (pageBackground.model.data["kT"]!!.toInt() * om1).toInt() else 1
        val lRadius = if(pageBackground.model.data.containsKey("kR")) (pageBackground.model.data["kR"]!!.toInt() * om1).toInt() else 0
        val lColor = if(pageBackground.model.data.containsKey("kC"))
            pageBackground.model.data["kC"]!!.hexColorToInt()
        else Color.rgb(0, 0, 0)
        val lSpeed = (pageBackground.model.data["kS"] ?: "2000").toInt()
        val lPulsation = pageBackground.model.data["kP"] ?: "Gentle"

        // Only "Heavy" and "Normal" change the multiplier. Any other kP value, or none, gives 1.3.
        val lPulsationMutltiplier = when {
            lPulsation == "Heavy" -> 1.6
            lPulsation == "Normal" -> 1.45
            else -> 1.3
        }

        val layers = ArrayList<Drawable>()

        var addedBg = false
        if (pageBackground.currentBackgroundImage.isNotEmpty()) {
            val bgDrawable = ToolUtil.getBackgroundDrawable(
                pageBackground.window?.context as Activity,
                pageBackground.currentBackgroundImage
            )
            if (bgDrawable != null) {
                layers.add(bgDrawable)
                addedBg = true
            }
        }
        if(!addedBg) {
            val bgGradient = getBackgroundGradient(pageBackground.backgroundColor, pageBackground.backgroundColor, 1)
            layers.add(bgGradient)
        }



        val colorDrawable = GradientDrawable()
        // The stroke is set before the animator runs, so the ring has a width and colour from the
        // start. The listener later only changes its colour.
        colorDrawable.setStroke(lEdgeThickness, lColor)
        if (lRadius > 0) {
            colorDrawable.cornerRadius = lRadius.toFloat()
        }
        layers.add(colorDrawable)

        val segmentColorAnim = ValueAnimator()

        segmentColorAnim.setIntValues(
            lColor,
            Color.rgb(
                min(
                    255,
                    (((lColor shr 16) and 0xff).toDouble() * lPulsationMutltiplier).toInt()
                ),
                min(
                    255,
                    (((lColor shr 8) and 0xff).toDouble() * lPulsationMutltiplier).toInt()
                ),
                min(
                    255,
                    ((lColor and 0xff).toDouble() * lPulsationMutltiplier).toInt()
                )
            )
        )
        segmentColorAnim.setEvaluator(ArgbEvaluator())
        segmentColorAnim.addUpdateListener { animator ->
            colorDrawable.setStroke(lEdgeThickness, animator.animatedValue as Int)
        }
        segmentColorAnim.duration = (lSpeed / 2).toLong()
        segmentColorAnim.repeatCount = ValueAnimator.INFINITE
        segmentColorAnim.repeatMode = ValueAnimator.REVERSE
        segmentColorAnim.start()

        val ld = AnimatedLayerDrawable(layers.toTypedArray(), segmentColorAnim)

        // Only the bottom layer gets an explicit zero inset. The border layer covers the full
        // bounds as well.
        ld.setLayerInset(0, 0, 0, 0, 0)


        return ld
    }

    /**
     * Page version of the two-colour border. The layers, parsing and defaults match the pulsating
     * builder above, but the stroke swings between kC and kC2 instead of towards a brightened
     * copy.
     */
    private fun createBackgroundDoublePulsatingColorBorder(pageBackground: BackgroundInfo): Drawable {
        val om1 =pageBackground.onePercent

        val lEdgeThickness = if(pageBackground.model.data.containsKey("kT")) (pageBackground.model.data["kT"]!!.toInt() * om1).toInt() else 1
        val lRadius = if(pageBackground.model.data.containsKey("kR")) (pageBackground.model.data["kR"]!!.toInt() * om1).toInt() else 0
        val lColor = if(pageBackground.model.data.containsKey("kC"))
            pageBackground.model.data["kC"]!!.hexColorToInt()
        else Color.rgb(0, 0, 0)
        val lColor2 = if(pageBackground.model.data.containsKey("kC2"))
            pageBackground.model.data["kC2"]!!.hexColorToInt()
        else Color.rgb(0, 0, 0)
        val lSpeed = (pageBackground.model.data["kS"] ?: "2000").toInt()

        val layers = ArrayList<Drawable>()


        var addedBg = false
        if (pageBackground.currentBackgroundImage.isNotEmpty()) {
            val bgDrawable = ToolUtil.getBackgroundDrawable(
                pageBackground.window?.context as Activity,
                pageBackground.currentBackgroundImage
            )
            if (bgDrawable != null) {
                layers.add(bgDrawable)
                addedBg = true
            }
        }
        if(!addedBg) {
            val bgGradient = getBackgroundGradient(pageBackground.backgroundColor, pageBackground.backgroundColor, 1)
            layers.add(bgGradient)
        }



        val colorDrawable = GradientDrawable()
        colorDrawable.setStroke(lEdgeThickness, lColor)
        if (lRadius > 0) {
            colorDrawable.cornerRadius = lRadius.toFloat()
        }
        layers.add(colorDrawable)

        val segmentColorAnim = ValueAnimator()

        // If kC and kC2 are equal, or both missing and so black, the colour never visibly changes
        // even though the animator keeps running.
        segmentColorAnim.setIntValues(lColor, lColor2)
        segmentColorAnim.setEvaluator(ArgbEvaluator())
        segmentColorAnim.addUpdateListener { animator ->
            colorDrawable.setStroke(lEdgeThickness, animator.animatedValue as Int)
        }
        // With REVERSE, each colour-to-colour leg takes lSpeed / 2 ms. For example, kS = 3000
        // gives 1500 ms each way and a 3 s full cycle.
        segmentColorAnim.duration = (lSpeed / 2).toLong()
        segmentColorAnim.repeatCount = ValueAnimator.INFINITE
        segmentColorAnim.repeatMode = ValueAnimator.REVERSE
        segmentColorAnim.start()

        val ld = AnimatedLayerDrawable(layers.toTypedArray(), segmentColorAnim)

        ld.setLayerInset(0, 0, 0, 0, 0)

        return ld
    }


}
