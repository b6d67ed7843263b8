/*
 * Fetches a JSON config from a server, copies its color entries into one SharedPreferences file
 * and its wifi entries into another, and returns the cached colors as parsed color ints. The
 * getters return server values only after loadConfigFromServer has stored them. Before that, and
 * for any stored text that fails to parse, each getter falls back to its built-in default. The
 * loader and getColor share the PREFS_NAME file and the KEY_* names, so both sides must change
 * together.
 */
package at.minodor.castlauncher

import android.content.Context
import android.graphics.Color
import android.util.Log

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

object ConfigManager {

    private const val PREFS_NAME = "config_cache"
    /**
     * This file holds the wifi_* keys, kept apart from the color cache in PREFS_NAME.
     */
    private const val MAIN_PREFS_NAME = "castlauncher_prefs"
    private const val TAG = "ConfigManager"

    // Default Colors (Dark Theme)
    private const val DEFAULT_BG = "#0d1117"
    private const val DEFAULT_FG = "#c9d1d9"
    private const val DEFAULT_MUTED = "#8b949e"
    private const val DEFAULT_CARD = "#161b22"
    private const val DEFAULT_LINE = "#21262d"
    private const val DEFAULT_ACCENT = "#58a6ff"
    /**
     * The defaults apply when the JSON lacks an entry and again when a stored value fails to
     * parse.
     */
    private const val DEFAULT_CLOCK = "#b30000"

    // Color Keys
    private const val KEY_BG_COLOR = "color_background"
    private const val KEY_FG_COLOR = "color_foreground"
    private const val KEY_MUTED_COLOR = "color_muted"
    private const val KEY_CARD_COLOR = "color_card"
    private const val KEY_LINE_COLOR = "color_line"
    private const val KEY_ACCENT_COLOR = "color_accent"
    private const val KEY_CLOCK_COLOR = "color_clock"

    /**
     * Lädt config.json vom Server und speichert Farben und WiFi-Einstellungen.
     */
    suspend fun loadConfigFromServer(
        context: Context,
        baseUrl: String,
        customerFolder: String,
        token: String
    ): Boolean = withContext(Dispatchers.IO) {
        // Any failure (bad URL, timeout, non-JSON body, unparsable wifi value) lands in the catch
        // and yields false. Color edits already applied in this call stay stored.
        try {
            // Kundenordner normalisieren
            val cleanFolder = customerFolder.trim().trim('/').let {
                // For example, " acme/ " becomes "kunden/acme" and "kunden/acme" stays as it is.
                // An empty string or "Default" also stays as it is and later selects the root
                // config.json.
                if (it.isEmpty() || it.equals("default", true)) it
                else if (it.startsWith("kunden/")) it else "kunden/$it"
            }

            // Config-URL zusammenbauen
            val configUrl = if (cleanFolder.isEmpty() || cleanFolder.equals("default", true)) {
                "$baseUrl/config.json?t=$token&_=${System.currentTimeMillis()}"
            } else {
                "$baseUrl/$cleanFolder/config.json?t=$token&_=${System.currentTimeMillis()}"
            }

            // Token nicht ins Log schreiben
            Log.d(TAG, "Loading config from: ${configUrl.substringBefore('?')}")

            // The second query parameter carries the current time, so every request has a distinct
            // URL in addition to the no-cache header.
            val url = URL(configUrl)
            val connection = url.openConnection()
            connection.setRequestProperty("Cache-Control", "no-cache")
            // Both timeouts are 10 seconds, and expiry throws into the catch.
            connection.connectTimeout = 10000
            connection.readTimeout = 10000

            val reader = BufferedReader(
                InputStreamReader(connection.getInputStream(), Charsets.UTF_8)
            )
            // use closes the reader, and with it the connection's stream, even when reading
            // throws.
            val jsonString = reader.use { it.readText() }

            val json = JSONObject(jsonString)
            // optJSONObject returns null when "colors" is missing or not an object, which skips
            // the whole color block.
            val colors = json.optJSONObject("colors")

            // 1. Farben ins normale Cache schreiben (nur wenn "colors" da sind)
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val editor = prefs.edit()

            if (colors != null) {
                // A value present in the JSON is stored unchecked, so an invalid hex is only
                // caught later, when getColor parses it.
                editor.putString(KEY_BG_COLOR, colors.optString("background", DEFAULT_BG))
                editor.putString(KEY_FG_COLOR, colors.optString("foreground", DEFAULT_FG))
                editor.putString(KEY_MUTED_COLOR, colors.optString("muted", DEFAULT_MUTED))
                editor.putString(KEY_CARD_COLOR, colors.optString("card", DEFAULT_CARD))
                editor.putString(KEY_LINE_COLOR, colors.optString("line", DEFAULT_LINE))
                editor.putString(KEY_ACCENT_COLOR, colors.optString("accent", DEFAULT_ACCENT))
                editor.putString(KEY_CLOCK_COLOR, colors.optString("clockColor", DEFAULT_CLOCK))
                // last_update is written here but not read anywhere in this object.
                editor.putLong("last_update", System.currentTimeMillis())
                editor.apply()
                Log.d(TAG, "Config loaded successfully")
            }

            // 2. WiFi-Konfiguration verarbeiten
            val wifi = json.optJSONObject("wifi")
            if (wifi != null) {
                val mainPrefs = context.getSharedPreferences(MAIN_PREFS_NAME, Context.MODE_PRIVATE)
                val mainEdit = mainPrefs.edit()

                // Only keys present in the JSON overwrite earlier values. If getBoolean throws on
                // a non-boolean "hidden", control drops to the catch after the color edits were
                // applied.
                if (wifi.has("ssid")) mainEdit.putString("wifi_ssid", wifi.getString("ssid"))
                if (wifi.has("password")) mainEdit.putString("wifi_password", wifi.getString("password"))
                if (wifi.has("auth")) mainEdit.putString("wifi_auth", wifi.getString("auth"))
                if (wifi.has("hidden")) mainEdit.putBoolean("wifi_hidden", wifi.getBoolean("hidden"))

                mainEdit.apply()
                Log.d(TAG, "WiFi config loaded from server")
            }

            // Return true wenn irgendwas gefunden wurde
            return@withContext (colors != null || wifi != null)
        } catch (e: Exception) {
            Log.e(TAG, "Error loading config: ${e.message}", e)
            return@withContext false
        }
    }

    /**
     * The method reads the stored hex and uses default when the key is missing. If parsing throws,
     * the default is parsed instead, so every default must itself be a valid color string.
     */
    private fun getColor(context: Context, key: String, default: String): Int {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val hex = prefs.getString(key, default) ?: default
        return try {
            Color.parseColor(hex)
        } catch (e: Exception) {
            Color.parseColor(default)
        }
    }

    /**
     * Each getter pairs a key with its default. For example, before any load getBackgroundColor
     * returns DEFAULT_BG parsed to an int.
     */
    fun getBackgroundColor(context: Context) = getColor(context, KEY_BG_COLOR, DEFAULT_BG)
    fun getForegroundColor(context: Context) = getColor(context, KEY_FG_COLOR, DEFAULT_FG)
    fun getMutedColor(context: Context) = getColor(context, KEY_MUTED_COLOR, DEFAULT_MUTED)
    fun getCardColor(context: Context) = getColor(context, KEY_CARD_COLOR, DEFAULT_CARD)
    fun getLineColor(context: Context) = getColor(context, KEY_LINE_COLOR, DEFAULT_LINE)
    fun getAccentColor(context: Context) = getColor(context, KEY_ACCENT_COLOR, DEFAULT_ACCENT)
    fun getClockColor(context: Context) = getColor(context, KEY_CLOCK_COLOR, DEFAULT_CLOCK)
}
