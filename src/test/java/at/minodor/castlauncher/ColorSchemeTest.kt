package at.minodor.castlauncher

import android.graphics.Color
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ColorSchemeTest : StubServerTest() {

    @Test
    fun serverColoursOverrideTheSavedScheme() {
        ColorScheme.save(app, ColorScheme.LIGHT)
        assertEquals(ColorScheme.LIGHT, ColorScheme.getCurrent(app))

        prefs.edit().putString("server_color_background", "#102030").putString("server_color_accent", "#ff8800").commit()
        val server = ColorScheme.getCurrent(app)
        assertEquals(Color.parseColor("#102030"), server.background)
        assertEquals(Color.parseColor("#ff8800"), server.buttonSuccess)
        assertEquals(Color.parseColor("#c9d1d9"), server.foreground)

        prefs.edit().putString("server_color_foreground", "kein-farbwert").commit()
        assertEquals(ColorScheme.LIGHT, ColorScheme.getCurrent(app))
    }

    @Test
    fun configManagerStoresConfigColoursWithDefaults() {
        assertTrue(runBlocking { ConfigManager.loadConfigFromServer(app, stub.url, "demo", "") })
        assertEquals(Color.parseColor("#33cc66"), ConfigManager.getClockColor(app))
        assertEquals(Color.parseColor("#304050"), ConfigManager.getLineColor(app))
        assertEquals("WPA2", prefs.getString("wifi_auth", null))

        val cache = app.getSharedPreferences("config_cache", 0)
        cache.edit().putString("color_accent", "kein-farbwert").remove("color_muted").commit()
        assertEquals(Color.parseColor("#58a6ff"), ConfigManager.getAccentColor(app))
        assertEquals(Color.parseColor("#8b949e"), ConfigManager.getMutedColor(app))

        assertFalse(runBlocking { ConfigManager.loadConfigFromServer(app, stub.url, "unbekannt", "") })
    }
}
