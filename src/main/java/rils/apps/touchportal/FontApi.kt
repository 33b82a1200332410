/*
 * Maps a font family name to a bundled font resource through ResourcesCompat, which loads the
 * Typeface from the app's font resources. Names must match exactly, including case and spaces, and
 * any name not listed falls back to Typeface.DEFAULT.
 */
package rils.apps.touchportal

import android.content.Context
import android.graphics.Typeface

import androidx.core.content.res.ResourcesCompat

object FontApi {

    /**
     * ResourcesCompat.getFont is declared nullable, so this returns Typeface? even though the
     * fallback branch never yields null.
     */
    fun getFontTypeFace(context: Context, fontFamily: String) =
            when (fontFamily) {
                "Abril" -> ResourcesCompat.getFont(context, R.font.abrilfatfaceregular)
                "Crimson" -> ResourcesCompat.getFont(context, R.font.crimsontextregular)
                "Dancing" -> ResourcesCompat.getFont(context, R.font.dancingscriptbold)
                "Indie Flower" -> ResourcesCompat.getFont(context, R.font.indieflowerregular)
                "Open Sans" -> ResourcesCompat.getFont(context, R.font.opensanscondensedlight)
                "Quicksand" -> ResourcesCompat.getFont(context, R.font.quicksandregular)
                "Roboto Slab" -> ResourcesCompat.getFont(context, R.font.robotoslabregular)
                "Saira" -> ResourcesCompat.getFont(context, R.font.sairaextracondensedsemibold)
                "Shadows Into Light" ->
                    ResourcesCompat.getFont(context, R.font.shadowsintolightregular)
                "Syne Mono" -> ResourcesCompat.getFont(context, R.font.synemonoregular)

                else -> Typeface.DEFAULT
            }

}
