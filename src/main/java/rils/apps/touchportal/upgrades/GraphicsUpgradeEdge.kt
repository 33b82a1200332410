/*
 * Builds Android Drawables that draw borders, either behind a whole screen from a BackgroundInfo
 * or around one button from a string map. For screens, createBackground picks a builder by the
 * model's option id. Each builder stacks a background layer (an image from ToolUtil or a flat
 * colour) under a stroked GradientDrawable in a LayerDrawable. Sides of a border are hidden by
 * giving the stroke layer negative insets, which pushes those edges outside the drawable's bounds.
 * Some screen variants also recolour the action bar and navigation bar to match. Button shapes
 * size their margin, stroke and corner radius as percentages of buttonSizeInfo.lowest().
 */
package rils.apps.touchportal.upgrades

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import kotlin.math.max
import rils.apps.touchportal.ButtonSizeInfo
import rils.apps.touchportal.ToolUtil
import rils.apps.touchportal.extensions.hexColorToInt
import rils.apps.touchportal.upgrades.base.BackgroundInfo

object GraphicsUpgradeEdge {
    const val GUID=101
    /**
     * KEY_BORDER_SIZE is a per-line multiplier used by option 5, while KEY_BORDER_SIZE_OPTION6 is
     * a percentage string scaled by onePercent in options 6 and 9.
     */
    const val KEY_BORDER_SIZE="kCC"
    const val KEY_BORDER_COLOR="kBC"
    const val KEY_BORDER_TYPE="kRC"
    const val KEY_ROWSIZE="KEY_ROWSIZE"
    const val KEY_COLUMNSIZE="KEY_COLUMNSIZE"
    const val KEY_BUTTON_BG_COLOR="kBBGC"
    const val KEY_BORDER_SIZE_OPTION6="kBS"

    /**
     * Option 5: the stroke width is the row or column count times the border size, so a border
     * grows with the number of lines in the grid.
     */
    private fun createBackgroundColumnRowBorders(info: BackgroundInfo):Drawable{
        val rows=info.model.data[KEY_ROWSIZE] as Int
        val columns=info.model.data[KEY_COLUMNSIZE] as Int
        val type=info.model.data[KEY_BORDER_TYPE] as String
        val borderColor=if(info.model.data.containsKey(KEY_BORDER_COLOR)){
            (info.model.data[KEY_BORDER_COLOR] as String).hexColorToInt()
        }else{
            Color.rgb(255,255,255)
        }
        // The size may be stored as a number or as text; toString followed by parseInt accepts
        // both, and a missing key gives 1.
        val borderSize=info.model.data[KEY_BORDER_SIZE]?:1
        val strokeAsSize=Integer.parseInt(borderSize.toString())

        val arrayBorder=ArrayList<Drawable>()
        var isBg=false
        // Layer 0 is the image when it loads, otherwise a flat colour; layer 1 is always the
        // stroked shape, and the setLayerInset(1, ...) calls below rely on that index.
        if(info.currentBackgroundImage.isNotEmpty()){
            val bgDrawable=ToolUtil.getBackgroundDrawable(info.window?.context as Activity, info.currentBackgroundImage)
            if(bgDrawable!=null){
                arrayBorder.add(bgDrawable)
                isBg=true
            }
        }
        if(!isBg){
            arrayBorder.add(getBackgroundGradient(info.backgroundColor,
                info.backgroundColor, 1))
        }

        val gradientBackground=GradientDrawable()

        arrayBorder.add(gradientBackground)

        val layerDrawable=LayerDrawable(arrayBorder.toTypedArray())

        // Each case strokes all sides, then gives negative insets to the sides to hide. For
        // example, "Columns Right" with 3 columns and size 2 strokes 6 px and insets left, top and
        // bottom by -6, so only the right edge stays in bounds. A type that matches no case leaves
        // layer 1 without a stroke.
        when(type){
            "Columns Right"->{
                gradientBackground.setStroke(columns*strokeAsSize,borderColor)
                layerDrawable.setLayerInset(1,
                    -(columns*strokeAsSize),-(columns*strokeAsSize),0,-(columns*strokeAsSize))
            }
            "Columns Left"->{
                gradientBackground.setStroke(columns*strokeAsSize,borderColor)

                layerDrawable.setLayerInset(1,
                    0,-(columns*strokeAsSize),-(columns*strokeAsSize),-(columns*strokeAsSize))
            }
            "Columns Left & Right"->{
                gradientBackground.setStroke(columns*strokeAsSize,borderColor)
                layerDrawable.setLayerInset(1,
                    0,-(columns*strokeAsSize),0,-(columns*strokeAsSize))
            }
            "Rows Bottom"->{
                gradientBackground.setStroke(rows*strokeAsSize,borderColor)

                layerDrawable.setLayerInset(1,
                    -(rows*strokeAsSize),-(rows*strokeAsSize),-(rows*strokeAsSize),0)
            }
            "Rows Top"->{
                gradientBackground.setStroke(rows*strokeAsSize,borderColor)
                layerDrawable.setLayerInset(1,
                    -(rows*strokeAsSize),0,-(rows*strokeAsSize),-(rows*strokeAsSize))
            }
            "Rows Top & Bottom"->{
                gradientBackground.setStroke(rows*strokeAsSize,borderColor)
                layerDrawable.setLayerInset(1,
                    -(rows*strokeAsSize),0,-(rows*strokeAsSize),0)
            }
        }

        return layerDrawable
    }

    /**
     * Option 9 draws a border on one side only. The size is a percentage, so "5" with onePercent
     * 10 gives a 50 px stroke.
     */
    private fun createBackgroundSingleBorder(info: BackgroundInfo):Drawable{
        val onePercentValue=info.onePercent
        val borderColor=(info.model.data[KEY_BORDER_COLOR]as String?)?:"#ffffff"
        val borderColorInt=borderColor.hexColorToInt()
        val borderSize=(info.model.data[KEY_BORDER_SIZE_OPTION6]as String).toFloat() *onePercentValue
        // A missing "kO" becomes the text "null", which matches no side, so all four edges are
        // pushed out of bounds.
        val orientation=info.model.data["kO"].toString()

        val arrayBorder= arrayListOf<Drawable>()
        var isBg=false
        if(info.currentBackgroundImage.isNotEmpty()){
            val bgDrawable=ToolUtil.getBackgroundDrawable(info.window?.context as Activity, info.currentBackgroundImage)
            if(bgDrawable!=null){
                arrayBorder.add(bgDrawable)
                isBg=true
            }
        }
        if(!isBg){
            arrayBorder.add(getBackgroundGradient(info.backgroundColor, info.backgroundColor, 1))
        }

        val gradientBackground=GradientDrawable()
        gradientBackground.setStroke(borderSize.toInt(),borderColorInt)
        arrayBorder.add(gradientBackground)

        val layerDrawable=LayerDrawable(arrayBorder.toTypedArray())
        // The border only shows on the chosen side; other sides are pushed outside the bounds
        val left=if(orientation=="Left") 0 else -(borderSize.toInt())
        val right=if(orientation=="Right") 0 else -(borderSize.toInt())
        val top=if(orientation=="Top") 0 else -(borderSize.toInt())
        val bottom=if(orientation=="Bottom") 0 else -(borderSize.toInt())
        layerDrawable.setLayerInset(0,0,0,0,0)
        layerDrawable.setLayerInset(1,left,top,right,bottom)
        // With a top border, the action bar takes the border colour so the bar and the border read
        // as one band.
        if(orientation=="Top"){
            info.supportActionBar?.setBackgroundDrawable(ColorDrawable(borderColorInt))
        }
        // setNavigationBarColor needs API 21. When the system bar sits at the bottom and the
        // border is at the top, the navigation bar takes the background colour instead of the
        // border colour.
        if(Build.VERSION.SDK_INT>20 && info.window!=null){
            if(ToolUtil.isSystemBarOnBottom(info.window!!.context)
                &&(orientation=="Top")){
                info.window!!.setNavigationBarColor(info.backgroundColor)
            }else{
                info.window!!.setNavigationBarColor(borderColorInt)
            }
        }
        return layerDrawable
    }

    /**
     * Option 6 draws a full border on all four sides, with a default size of "1" percent, and
     * recolours both the action bar and the navigation bar with the border colour.
     */
    private fun createBackgroundWithBorder(info: BackgroundInfo):Drawable{
        val onePercentValue=info.onePercent
        val borderColor=(info.model.data[KEY_BORDER_COLOR]as String?)?:"#ffffff"
        val borderColorInt=borderColor.hexColorToInt()
        val borderSize=(info.model.data[KEY_BORDER_SIZE_OPTION6]as String?)?:"1"
        val borderSizeFloat=borderSize.toFloat()*onePercentValue.toFloat()

        val arrayBorder= arrayListOf<Drawable>()
        var isBg=false
        if(info.currentBackgroundImage.isNotEmpty()){
            val bgDrawable=ToolUtil.getBackgroundDrawable(info.window?.context as Activity, info.currentBackgroundImage)
            if(bgDrawable!=null){
                arrayBorder.add(bgDrawable)
                isBg=true
            }
        }
        if(!isBg){
            arrayBorder.add(getBackgroundGradient(info.backgroundColor, info.backgroundColor, 1))
        }

        val gradientBackground=GradientDrawable()
        gradientBackground.setStroke(borderSizeFloat.toInt(),borderColorInt)
        arrayBorder.add(gradientBackground)
        info.supportActionBar?.setBackgroundDrawable(ColorDrawable(borderColorInt))
        if(Build.VERSION.SDK_INT>20 && info.window!=null){
            info.window!!.setNavigationBarColor(borderColorInt)
        }
        val layerDrawable=LayerDrawable(arrayBorder.toTypedArray())
        return layerDrawable
    }

    // Direction: 1 = top to bottom, 2 = left to right, 3 = diagonal
    private fun getBackgroundGradient(backgroundColor: Int,
                                      backgroundEndColor: Int,
                                      backgroundDirection: Int): GradientDrawable {
        // Passing the same colour twice, as the screen builders do, gives a flat fill. A direction
        // other than 1 to 3 keeps GradientDrawable's default orientation.
        val background = GradientDrawable()
        background.cornerRadius = 0f
        background.colors = intArrayOf(backgroundColor, backgroundEndColor)

        when (backgroundDirection) {
            1 -> {background.orientation =
                GradientDrawable.Orientation.TOP_BOTTOM}
            2 -> {background.orientation = GradientDrawable.Orientation.LEFT_RIGHT}
            3 -> {background.orientation = GradientDrawable.Orientation.TL_BR}
        }
        return background
    }

    /**
     * Any option id other than 5, 6 or 9 returns null, so callers must handle the case where no
     * border applies.
     */
    fun createBackground(info: BackgroundInfo):Drawable?{
        when(info.model.optionId){
            5->{
                return createBackgroundColumnRowBorders(info)
            }
            6->{
                return createBackgroundWithBorder(info)
            }
            9->{
                return createBackgroundSingleBorder(info)
            }
        }
        return null
    }

    fun getRectangleShapeWithBorder(graphicsUpgradeData:HashMap<String, String>, buttonSizeInfo: ButtonSizeInfo,
                                    isBackgroundTransparent:Boolean,
                                    backgroundColor:Int, backgroundEndColor:Int,
                                    backgroundDirection:Int):Drawable{
        val arrayDrawable = arrayListOf<Drawable>()

        var gradient:GradientDrawable?=null
        if (!isBackgroundTransparent) {
            gradient=getBackgroundGradient(backgroundColor, backgroundEndColor, backgroundDirection)
            arrayDrawable.add(gradient)
        }
        // Values are percentages of lowest(). With lowest 200, kM "5" gives a 10 px margin and kT
        // "3" gives 6 px. A present kT never yields less than 1 px, even for "0", while an absent
        // kT gives 0.
        val margin =
            graphicsUpgradeData["kM"]?.let { buttonSizeInfo.lowest()*.01F*it.toInt() }?.toInt() ?: 0
        val borderSize = graphicsUpgradeData["kT"]?.let {
            max(1, (buttonSizeInfo.lowest()*.01F*it.toInt()).toInt())
        } ?: 0
        // Color.parseColor throws IllegalArgumentException for text it cannot parse; a missing key
        // falls back to white.
        val borderColor = Color.parseColor(graphicsUpgradeData["kC"]
            ?: "#ffffff")
        val cornerRadius = graphicsUpgradeData["kR"]?.let {
            (buttonSizeInfo.lowest()*.01F*it.toInt())
        }?.toInt() ?: 0
        val shape=GradientDrawable()
        shape.setStroke(borderSize, borderColor)
        shape.setColor(Color.TRANSPARENT)
        if(cornerRadius>0) {
            shape.cornerRadius = cornerRadius.toFloat()
            // The fill gets the same radius so its corners do not show outside the rounded stroke.
            if(gradient!=null) {
                gradient.cornerRadius = cornerRadius.toFloat()
            }
        }
        arrayDrawable.add(shape)
        val layerDrawable=LayerDrawable(arrayDrawable.toTypedArray())
        // Layer indexes depend on transparency. With no fill, the shape is the only layer and sits
        // at index 0, so it gets the margin alone.
        val layerInset=(borderSize*.50).toInt()
        if(isBackgroundTransparent){
            layerDrawable.setLayerInset(0,
                margin, margin, margin, margin)
        }else{
            // The fill is shrunk by half the stroke so its edge ends under the stroke. A 6 px
            // border with a 10 px margin insets the fill by 13 and the shape by 10.
            layerDrawable.setLayerInset(0,
                layerInset+margin, layerInset+margin, layerInset+margin, layerInset+margin)
            layerDrawable.setLayerInset(1,
                margin, margin, margin, margin)
        }
        return layerDrawable
    }

    /**
     * Builds the button form of the single-side border: the margin applies only on the chosen
     * side, and the other stroke edges are pushed outside the bounds.
     */
    fun getSingleLineBorder(graphicsUpgradeData:HashMap<String, String>,
                            buttonSizeInfo: ButtonSizeInfo,
                            isBackgroundTransparent:Boolean,
                            backgroundColor: Int,
                            backgroundEndColor: Int,
                            backgroundDirection: Int):Drawable{
        val arrayDrawable=ArrayList<Drawable>()
        if(!isBackgroundTransparent) {
            val gradient=getBackgroundGradient(backgroundColor, backgroundEndColor, backgroundDirection)
            arrayDrawable.add(gradient)
        }
        val margin =
            graphicsUpgradeData["kM"]?.let { buttonSizeInfo.lowest()*.01F*it.toInt() }?.toInt() ?: 0
        val borderSize = graphicsUpgradeData["kT"]?.let {
            max(1, (buttonSizeInfo.lowest()*.01F*it.toInt()).toInt())
        } ?: 0
        val borderColor = Color.parseColor(graphicsUpgradeData["kC"]
            ?: "#ffffff")
        val shape=GradientDrawable()
        shape.setStroke(borderSize, borderColor)
        shape.setColor(Color.TRANSPARENT)
        arrayDrawable.add(shape)
        val layerDrawable=LayerDrawable(arrayDrawable.toTypedArray())
        val orientation=graphicsUpgradeData["kO"].toString()
        // With borderSize 4, margin 2 and "Bottom", the shape insets become (-4, -4, -4, 2),
        // leaving only the bottom stroke visible, 2 px in from the edge.
        val left=if(orientation=="Left") margin else -borderSize
        val right=if(orientation=="Right") margin else -borderSize
        val top=if(orientation=="Top") margin else -borderSize
        val bottom=if(orientation=="Bottom") margin else -borderSize
        if(isBackgroundTransparent){
            layerDrawable.setLayerInset(0,
                left, top, right, bottom)
        }else{
            // The fill sits one pixel further in than the shape on every side, giving (-3, -3, -3,
            // 3) in the example above.
            layerDrawable.setLayerInset(0,
                left+1,
                top+1,
                right+1,
                bottom+1)
            layerDrawable.setLayerInset(1,
                left,
                top,
                right,
                bottom)
        }
        return layerDrawable
    }

}
