package rils.apps.touchportal.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.util.AttributeSet
import android.util.Base64
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.RelativeLayout

class AnimationSurfaceView @JvmOverloads constructor(context: Context, attrs : AttributeSet? = null, defStyleAttr : Int = 0) : SurfaceView(context,attrs,defStyleAttr), SurfaceHolder.Callback  {

    var image: Bitmap? = null
    var isSetup = false

    var imageString = ""

    /**
     * Fits the image inside the surface while keeping its aspect ratio, and centres it along the
     * axis that has room left. Example: surface 1000x400, image 400x200. The width scale of 2.5
     * gives a height of 500, which is too tall, so the height scale of 2 gives 800x400 at x offset
     * 100.
     */
    private fun updateImageSettings(surfaceWidth: Int, surfaceHeight: Int, surfaceImageWidth: Int, surfaceImageHeight: Int) {
        if(surfaceImageWidth > surfaceImageHeight) {
            val surfaceScale = surfaceWidth.toFloat() / surfaceImageWidth
            if(surfaceImageHeight * surfaceScale <= surfaceHeight)
            {
                correctedWidth = surfaceWidth
                correctedHeight = (surfaceImageHeight * surfaceScale).toInt()
                correctedOffsetX = 0
                correctedOffsetY = (0.5 * (surfaceHeight - correctedHeight)).toInt()
            }
            else
            {
                val surfaceScale2 = surfaceHeight.toFloat() / surfaceImageHeight
                correctedWidth = (surfaceImageWidth * surfaceScale2).toInt()
                correctedHeight = surfaceHeight
                correctedOffsetX = (0.5 * (surfaceWidth - correctedWidth)).toInt()
                correctedOffsetY = 0
            }
        }
        else
        {
            val surfaceScale = surfaceHeight.toFloat() / surfaceImageHeight
            if(!((surfaceImageWidth * surfaceScale) > surfaceWidth))
            {
                correctedWidth = (surfaceImageWidth * surfaceScale).toInt()
                correctedHeight = surfaceHeight
                correctedOffsetX = (0.5 * (surfaceWidth - correctedWidth)).toInt()
                correctedOffsetY = 0
            }
            else
            {
                val surfaceScale2 = surfaceWidth.toFloat() / surfaceImageWidth
                correctedWidth = surfaceWidth
                correctedHeight = (surfaceImageHeight * surfaceScale2).toInt()
                correctedOffsetX = 0
                correctedOffsetY = (0.5 * (surfaceHeight - correctedHeight)).toInt()
            }
        }
    }

    /**
     * -1 means no size has been computed yet. updateImage checks for values below 1.
     */
    var correctedWidth = -1
    var correctedHeight = -1
    var correctedOffsetX = 0
    var correctedOffsetY = 0

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        image?.let {
            // The first frame that has an image recomputes the fit using the view's real size.
            if(!isSetup)
            {
                updateImageSettings(width, height, it.width, it.height)
                isSetup = true
                updateImage(imageString)
            }

            canvas?.drawBitmap(it,correctedOffsetX.toFloat(), correctedOffsetY.toFloat(),null)
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {

        // Without an image, a 128x128 square is assumed.
        updateImageSettings(
            width,
            height,
            image?.width ?: 128,
            image?.height ?: 128
        )
    }

    override fun surfaceChanged(
        holder: SurfaceHolder,
        format: Int,
        width: Int,
        height: Int
    ) {
        // These width and height parameters are the surface's new size and shadow the view's own.
        updateImageSettings(
            width,
            height,
            image?.width ?: 128,
            image?.height ?: 128
        )
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {

    }

    fun updateImage( base64: String)
    {
        imageString = base64
        // An empty string keeps the current image and only requests a redraw.
        if(imageString.isNotEmpty())
        {
            try {
                val imageAsBytes = Base64.decode(imageString, Base64.DEFAULT)
                // Malformed Base64 throws IllegalArgumentException. Undecodable bytes give a null
                // bitmap, and reading its size throws the NullPointerException caught below. In
                // either case the previous image is kept.
                val bitmap = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.size)


                // Before layout the view's width is 0, so the parent's size is used instead, or
                // else the bitmap's own size. A laid-out view fits each new image anew, so an
                // image of another shape is not stretched to the old one's size.
                if(correctedWidth < 1 || correctedHeight < 1 || width > 0) {
                    //just in case this was called before onDraw was
                    if (width == 0) {
                        //check to see if we can get the actual parent's width
                        if (parent != null && (parent as RelativeLayout).width > 0 && (parent as RelativeLayout).height > 0) {
                            correctedWidth = (parent as RelativeLayout).width
                            updateImageSettings(
                                (parent as RelativeLayout).width,
                                (parent as RelativeLayout).height,
                                bitmap.width,
                                bitmap.height
                            )
                        } else {
                            //if we can't, or it is not laid out yet, just use the size of the bitmap
                            correctedWidth = bitmap.width
                            correctedHeight = bitmap.height
                        }
                    } else {
                        updateImageSettings(width, height, bitmap.width, bitmap.height)
                    }
                }



                // The bitmap is scaled once here so onDraw can draw it unscaled, with filtering
                // off. A zero target size throws IllegalArgumentException.
                image = Bitmap.createScaledBitmap(bitmap,correctedWidth,correctedHeight,false)
            }
            catch (ex : IllegalArgumentException){
                Log.e("Animation layer", "error: ${ex.localizedMessage}")
            }
            catch (ex: NullPointerException)
            {
                Log.e("Animation layer", "null error: ${ex.localizedMessage}")
            }

            // The string is cleared whether or not decoding worked, so it is not held after this
            // call, but only once the first draw has fitted the image to the view's real size.
            if (isSetup) imageString = ""
        }


        invalidate()
    }
}
