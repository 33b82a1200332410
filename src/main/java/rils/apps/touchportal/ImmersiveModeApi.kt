/*
 * Switches an activity's decor view between non-sticky immersive full-screen flags and a stable
 * layout that still draws behind the system bars. The current state lives in object-level fields
 * shared by every caller. Immersive mode applies only on API 19 and up, when the beta full-screen
 * preference is on and the pro upgrade is owned, unless a caller forces it. setupListener reacts
 * to bar visibility changes by showing or hiding the action bar, sliding the toolbar and
 * re-entering immersive mode after 3.5 seconds.
 */
package rils.apps.touchportal

import android.content.Context
import android.os.Build
import android.os.Handler
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils

import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager

import rils.apps.touchportal.inapp.InAppManager

object ImmersiveModeApi {
    private var mSlideUp: Animation? = null
    private var mSlideDown: Animation? = null

    /**
     * Set by setImmersiveMode and cleared when the listener sees every system UI flag cleared.
     */
    var isInImmersiveMode = false
    /**
     * Holds the isForced value from the last call to either setter, and the delayed re-entry reads
     * it at run time.
     */
    var isForced = false

    fun isEnabled(context: Context) =
            Build.VERSION.SDK_INT >= 19 &&
                    PreferenceManager.getDefaultSharedPreferences(context)
                            .getBoolean("Settings_beta_full_screen", false) &&
                    InAppManager.hasUpgradePro

    @Suppress("DEPRECATION")
    fun resetNonFullScreenMode(decorView: View) {
        // Keeps the layout flags so content stays sized as if the bars were hidden, but drops the
        // hide flags so the bars appear again. isInImmersiveMode is left unchanged.
        decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
    }

    @Suppress("DEPRECATION")
    fun setImmersiveMode(context: Context, decorView: View, isForced: Boolean) {
        this.isForced = isForced
        if (isEnabled(context) || isForced) {
            decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_IMMERSIVE or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
            isInImmersiveMode = true
        }
    }


    fun setupListener(context: Context, decorView: View, isForced: Boolean) {
        this.isForced = isForced
        if (isEnabled(context) || isForced) {

            // Animations are loaded once for the object's lifetime. The slide-up listener is set
            // on each call, so it redraws the activity of the latest call.
            if (mSlideUp == null) {
                mSlideUp = AnimationUtils.loadAnimation(context, R.anim.slide_up)
            }
            mSlideUp?.apply {
                    setAnimationListener(object : Animation.AnimationListener {
                        override fun onAnimationStart(p0: Animation?) {}

                        override fun onAnimationEnd(p0: Animation?) {
                            if (context is MainActivity) {
                                context.redrawButtonField()
                            }
                        }

                        override fun onAnimationRepeat(p0: Animation?) {}
                    })
            }

            if (mSlideDown == null) {
                mSlideDown = AnimationUtils.loadAnimation(context, R.anim.slide_down)
            }

            // Visibility 0 means no hide flag is set, so the bars are showing. A set FULLSCREEN
            // bit means the status bar is hidden again.
            decorView.setOnSystemUiVisibilityChangeListener { visibility ->
                if (visibility == 0) {
                    isInImmersiveMode = false
                    // Re-enter immersive mode a while after the system bars were revealed
                    Handler().postDelayed({
                        // Uses ImmersiveModeApi.isForced at the time it runs, not the argument
                        // captured by this listener, so a later setup call changes the outcome.
                        setImmersiveMode(context, decorView, ImmersiveModeApi.isForced)
                    }, 3500)

                    if (context is MainActivity) {
                        // Only MainActivity gets the toolbar animation, and the cast on the next
                        // statement throws ClassCastException unless context is an
                        // AppCompatActivity.
                        context.toolbar.startAnimation(mSlideDown)
                    }

                    (context as AppCompatActivity).supportActionBar?.show()
                }

                if (visibility and View.SYSTEM_UI_FLAG_FULLSCREEN != 0) {
                    (context as AppCompatActivity).supportActionBar?.hide()

                    if (context is MainActivity) {
                        // When this slide finishes, the listener set above asks MainActivity to
                        // redraw its button field.
                        context.toolbar.startAnimation(mSlideUp)
                    }
                }
            }
        }
    }
}
