package at.minodor.castlauncher

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.widget.TextView

/**
 * Shown instead of the portal while the device is locked (device_locked). No key leaves it; the
 * unlock command replaces it with MainActivity.
 */
class LockActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val scheme = ColorScheme.getCurrent(this)
        val message = getPrefs(this).getString("lock_message", null) ?: "Konto gesperrt"

        setContentView(TextView(this).apply {
            text = message
            textSize = 32f
            gravity = Gravity.CENTER
            setTextColor(scheme.foreground)
            setBackgroundColor(scheme.background)
        })
    }

    // Back, Home and every other key are consumed
    override fun dispatchKeyEvent(event: KeyEvent): Boolean = true
}
