/*
 * Defines a theme as a set of colour ints and picks the active one from the shared preferences.
 * getCurrent prefers colours stored under "server_color_*" keys and otherwise looks up a built-in
 * scheme by the name that save stored. Scheme names act as lookup keys, so they must stay unique
 * within ALL. Nothing is cached, so each call re-reads the preferences.
 */
package at.minodor.castlauncher

import android.content.Context
import android.graphics.Color
import android.util.Log

/**
 * The colour fields hold packed ARGB ints as returned by Color.parseColor.
 */
data class ColorScheme(
    val name: String,
    val background: Int,
    val foreground: Int,
    val muted: Int,
    val card: Int,
    val accent: Int,
    val buttonSuccess: Int,
    val buttonCancel: Int
) {
    companion object {
        /**
         * Stores the scheme's name, not its colours.
         */
        const val PREF_KEY = "color_scheme"

        val DARK_GITHUB = ColorScheme(
            name = "Dunkel (GitHub)",
            background = Color.parseColor("#0d1117"),
            foreground = Color.parseColor("#c9d1d9"),
            muted = Color.parseColor("#8b949e"),
            card = Color.parseColor("#161b22"),
            accent = Color.parseColor("#58a6ff"),
            buttonSuccess = Color.parseColor("#238636"),
            buttonCancel = Color.parseColor("#484f58")
        )

        val LIGHT = ColorScheme(
            name = "Hell",
            background = Color.parseColor("#ffffff"),
            foreground = Color.parseColor("#24292f"),
            muted = Color.parseColor("#57606a"),
            card = Color.parseColor("#f6f8fa"),
            accent = Color.parseColor("#0969da"),
            buttonSuccess = Color.parseColor("#1a7f37"),
            buttonCancel = Color.parseColor("#6e7781")
        )

        val RED_DARK = ColorScheme(
            name = "Rot (Dunkel)",
            background = Color.parseColor("#1a0d0d"),
            foreground = Color.parseColor("#ffd6d6"),
            muted = Color.parseColor("#ff9999"),
            card = Color.parseColor("#2d1414"),
            accent = Color.parseColor("#ff3333"),
            buttonSuccess = Color.parseColor("#cc0000"),
            buttonCancel = Color.parseColor("#5c3030")
        )

        val BLUE_DARK = ColorScheme(
            name = "Blau (Dunkel)",
            background = Color.parseColor("#0a0f1e"),
            foreground = Color.parseColor("#d4e1ff"),
            muted = Color.parseColor("#8fa9d9"),
            card = Color.parseColor("#141b2e"),
            accent = Color.parseColor("#4d94ff"),
            buttonSuccess = Color.parseColor("#1e5bbd"),
            buttonCancel = Color.parseColor("#3d4b66")
        )

        val GREEN_DARK = ColorScheme(
            name = "Grün (Dunkel)",
            background = Color.parseColor("#0d1a0d"),
            foreground = Color.parseColor("#d6ffd6"),
            muted = Color.parseColor("#99cc99"),
            card = Color.parseColor("#142d14"),
            accent = Color.parseColor("#33cc33"),
            buttonSuccess = Color.parseColor("#1e7a1e"),
            buttonCancel = Color.parseColor("#3d5c3d")
        )

        /**
         * getCurrent searches this list by name. A scheme left out of it cannot be restored, and
         * renaming one makes an earlier saved choice fall back to DARK_GITHUB.
         */
        val ALL: List<ColorScheme> = listOf(
            DARK_GITHUB, LIGHT, RED_DARK, BLUE_DARK, GREEN_DARK
        )

        fun getCurrent(context: Context): ColorScheme {
            // The app's preferences file, "castlauncher_prefs", which ChannelPreloader reads too.
            val prefs = context.getSharedPreferences("castlauncher_prefs", Context.MODE_PRIVATE)

            // Server-Farben haben Vorrang
            if (prefs.contains("server_color_background")) {
                // Only the presence of the background key switches to server colours; each other
                // key falls back on its own default when missing. The cancel colour is always
                // fixed.
                try {
                    return ColorScheme(
                        name = "Server (config.json)",
                        background = Color.parseColor(prefs.getString("server_color_background", "#0d1117")),
                        foreground = Color.parseColor(prefs.getString("server_color_foreground", "#c9d1d9")),
                        muted = Color.parseColor(prefs.getString("server_color_muted", "#8b949e")),
                        card = Color.parseColor(prefs.getString("server_color_card", "#161b22")),
                        accent = Color.parseColor(prefs.getString("server_color_accent", "#58a6ff")),
                        buttonSuccess = Color.parseColor(prefs.getString("server_color_accent", "#58a6ff")),
                        buttonCancel = Color.parseColor("#484f58")
                    )
                } catch (e: Exception) {
                    // Any value that fails to parse makes the whole server scheme be dropped for
                    // this call, and the static choice below is used instead.
                    Log.e("ColorScheme", "Failed to parse server colors", e)
                }
            }

            // Fallback: Statisches Schema
            val schemeName = prefs.getString(PREF_KEY, DARK_GITHUB.name) ?: DARK_GITHUB.name
            // If the saved name is unknown, for example from a removed scheme, the result is
            // DARK_GITHUB.
            return ALL.find { it.name == schemeName } ?: DARK_GITHUB
        }

        /**
         * Only the name is saved, and existing server colour keys are left in place; while
         * "server_color_background" exists, getCurrent keeps returning server colours and ignores
         * this choice.
         */
        fun save(context: Context, scheme: ColorScheme) {
            val prefs = context.getSharedPreferences("castlauncher_prefs", Context.MODE_PRIVATE)
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so a getCurrent call right after this already sees the new name.
            prefs.edit().putString(PREF_KEY, scheme.name).apply()
        }
    }
}
