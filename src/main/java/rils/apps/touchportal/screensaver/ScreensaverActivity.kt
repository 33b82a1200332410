/*
 * Shows a full-screen screensaver layout with hidden system bars, and closes itself when the
 * screensaver view is tapped. onCreate sets up the window and the immersive listener, onResume
 * applies the stored keep-screen-on preference, and focus changes reapply immersive mode.
 */
package rils.apps.touchportal.screensaver

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager

import rils.apps.touchportal.ImmersiveModeApi
import rils.apps.touchportal.R

class ScreensaverActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        // The screen is kept on from the start, and onResume may clear this again according to the
        // stored setting.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
            )
        setContentView(R.layout.screen_saver)
        ImmersiveModeApi.setupListener(this, window.decorView, true)

        val mainView = findViewById<LinearLayout>(R.id.screensaverView)

        mainView.setOnClickListener {
            finish()
        }
    }

    override fun onResume() {
        super.onResume()

        // WakeLock
        val isWakeLockOn = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
            "Settings_is_wake_lock_on",
            true
        )
        // The setting defaults to true when it was never saved; setFlags with 0 and the
        // keep-screen-on mask clears just that flag.
        if (isWakeLockOn) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.setFlags(0, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        // Immersive mode is reapplied each time the window gains focus, and nothing is done when
        // focus is lost.
        if (hasFocus) {
            ImmersiveModeApi.setImmersiveMode(this, window.decorView, true)
        }
    }

}
