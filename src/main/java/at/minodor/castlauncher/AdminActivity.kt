package at.minodor.castlauncher

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * Admin screen, opened from MainActivity with the digits 9-2-6-1: M3U URL and live TV mode, and
 * the way back into setup.
 */
class AdminActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin)

        val prefs = getPrefs(this)
        val scheme = ColorScheme.getCurrent(this)
        window.decorView.setBackgroundColor(scheme.background)

        val txtAppVersion = findViewById<TextView>(R.id.txtAppVersion)
        val edtM3uUrl = findViewById<EditText>(R.id.edtAdminM3uUrl)
        val rbLiveDreamplayer = findViewById<RadioButton>(R.id.rbLiveDreamplayer)
        val rbLiveInternal = findViewById<RadioButton>(R.id.rbLiveInternal)

        findViewById<TextView>(R.id.txtAdminTitle).setTextColor(scheme.foreground)
        findViewById<TextView>(R.id.txtAdminLiveTv).setTextColor(scheme.foreground)
        txtAppVersion.setTextColor(scheme.muted)
        edtM3uUrl.setTextColor(scheme.foreground)
        rbLiveDreamplayer.setTextColor(scheme.foreground)
        rbLiveInternal.setTextColor(scheme.foreground)

        txtAppVersion.text = "Version ${BuildConfig.VERSION_NAME}"
        edtM3uUrl.setText(prefs.getString(KEY_M3U_URL, DEFAULT_M3U_URL))
        if (prefs.getInt(KEY_LIVE_TV_MODE, MODE_LIVE_TV_INTERNAL) == MODE_LIVE_TV_DREAMPLAYER) {
            rbLiveDreamplayer.isChecked = true
        } else {
            rbLiveInternal.isChecked = true
        }

        findViewById<Button>(R.id.btnSaveAdmin).setOnClickListener {
            prefs.edit()
                .putString(KEY_M3U_URL, edtM3uUrl.text.toString().trim())
                .putInt(KEY_LIVE_TV_MODE, if (rbLiveDreamplayer.isChecked) MODE_LIVE_TV_DREAMPLAYER else MODE_LIVE_TV_INTERNAL)
                .putBoolean("needs_reload", true)
                .apply()
            finish()
        }
        findViewById<Button>(R.id.btnCloseAdmin).setOnClickListener { finish() }
    }

    // The layout's setup button (android:onClick)
    fun openSetup(view: View) {
        startActivity(Intent(this, SetupActivity::class.java).putExtra(SetupActivity.EXTRA_FROM_ADMIN, true))
    }
}
