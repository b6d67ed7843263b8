/*
 * Opens AdminActivity and TvSettingsActivity over the preferences the test base provides and
 * checks what their views show, what save and close or cancel write, and what they start. Save
 * paths finish the screen, store the edited values and set needs_reload; the other paths finish
 * without storing anything.
 */
package at.minodor.castlauncher

import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SettingsScreensTest : StubServerTest() {

    @Test
    fun adminStoresM3uAndLiveTvMode() {
        val admin = Robolectric.buildActivity(AdminActivity::class.java).setup().get()
        assertEquals("Version 12.1.8-private", admin.findViewById<TextView>(R.id.txtAppVersion).text.toString())
        // The M3U field is pre-filled from the stored URL in the stub's customer folder.
        assertEquals("${stub.url}/kunden/demo/playlist.m3u", admin.findViewById<EditText>(R.id.edtAdminM3uUrl).text.toString())
        assertTrue(admin.findViewById<RadioButton>(R.id.rbLiveInternal).isChecked)

        // The surrounding spaces must be trimmed before the URL is stored.
        admin.findViewById<EditText>(R.id.edtAdminM3uUrl).setText(" http://tv.example/neu.m3u ")
        admin.findViewById<RadioButton>(R.id.rbLiveDreamplayer).isChecked = true
        admin.findViewById<Button>(R.id.btnSaveAdmin).performClick()

        assertTrue(admin.isFinishing)
        assertEquals("http://tv.example/neu.m3u", prefs.getString(KEY_M3U_URL, null))
        assertEquals(MODE_LIVE_TV_DREAMPLAYER, prefs.getInt(KEY_LIVE_TV_MODE, -1))
        assertTrue(prefs.getBoolean("needs_reload", false))
    }

    @Test
    fun adminClosesWithoutStoringAndOpensSetup() {
        val admin = Robolectric.buildActivity(AdminActivity::class.java).setup().get()
        admin.findViewById<EditText>(R.id.edtAdminM3uUrl).setText("http://tv.example/neu.m3u")
        admin.findViewById<Button>(R.id.btnCloseAdmin).performClick()
        assertTrue(admin.isFinishing)
        assertEquals("${stub.url}/kunden/demo/playlist.m3u", prefs.getString(KEY_M3U_URL, null))

        // The Setup button is found by its label among touchable views and still works while the
        // admin screen is finishing.
        val setupButton = admin.window.decorView.touchables.filterIsInstance<Button>().single { it.text == "Setup" }
        setupButton.performClick()
        val setup = shadowOf(app).nextStartedActivity
        assertEquals(SetupActivity::class.java.name, setup.component?.className)
        // The extra tells SetupActivity it was opened from the admin screen.
        assertTrue(setup.getBooleanExtra(SetupActivity.EXTRA_FROM_ADMIN, false))
    }

    @Test
    fun tvSettingsStoreEachSetting() {
        // Stored before the activity starts, so the screen must show them on creation.
        prefs.edit().putString(KEY_PREFERRED_AUDIO_LANGUAGE, "eng").putInt(KEY_AUDIO_OUTPUT_MODE, AUDIO_OUTPUT_PASSTHROUGH).commit()
        val settings = Robolectric.buildActivity(TvSettingsActivity::class.java).setup().get()
        val language = settings.findViewById<Spinner>(R.id.spinnerAudioLanguage)
        assertEquals("English", language.selectedItem)
        assertTrue(settings.findViewById<RadioButton>(R.id.rbPassthrough).isChecked)
        // No player mode is stored, so the VLC option is the checked default.
        assertTrue(settings.findViewById<RadioButton>(R.id.rbVlc).isChecked)

        settings.findViewById<EditText>(R.id.edtM3uUrl).setText("http://tv.example/neu.m3u")
        settings.findViewById<RadioButton>(R.id.rbExo).isChecked = true
        settings.findViewById<RadioButton>(R.id.rbStereo).isChecked = true
        // Position 2 of the language spinner is stored as the code "fra".
        language.setSelection(2)
        settings.findViewById<Button>(R.id.btnSaveSettings).performClick()

        assertTrue(settings.isFinishing)
        assertEquals("http://tv.example/neu.m3u", prefs.getString(KEY_M3U_URL, null))
        assertEquals(TV_PLAYER_EXO, prefs.getInt(KEY_TV_PLAYER_MODE, -1))
        assertEquals(AUDIO_OUTPUT_STEREO, prefs.getInt(KEY_AUDIO_OUTPUT_MODE, -1))
        assertEquals("fra", prefs.getString(KEY_PREFERRED_AUDIO_LANGUAGE, null))
        assertTrue(prefs.getBoolean("needs_reload", false))
    }

    @Test
    fun tvSettingsCancelKeepsTheStoredValues() {
        val settings = Robolectric.buildActivity(TvSettingsActivity::class.java).setup().get()
        settings.findViewById<RadioButton>(R.id.rbExo).isChecked = true
        settings.findViewById<Button>(R.id.btnCancelSettings).performClick()
        assertTrue(settings.isFinishing)
        // Cancel writes neither the player mode nor the reload flag, even after a radio button
        // changed.
        assertFalse(prefs.contains(KEY_TV_PLAYER_MODE))
        assertFalse(prefs.contains("needs_reload"))
    }
}
