/*
 * Drives MainActivity through Robolectric against the stub server and checks what the portal, its
 * JavaScript bridge and its key handling write to preferences and start as activities. launch runs
 * the full lifecycle, bridge pulls the object the page reaches as AndroidBox out of the shadowed
 * WebView, and nextStarted pops the next recorded activity intent, so each test must take intents
 * in the order they were started. Work the activity does in the background is awaited through
 * waitFor on preferences or stub requests, never assumed finished when launch returns.
 */
package at.minodor.castlauncher

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.view.KeyEvent
import android.webkit.WebView
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MainActivityTest : StubServerTest() {

    /**
     * setup() runs create, start and resume, so anything MainActivity triggers on resuming has
     * already begun when this returns.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Works only while the activity registers its interface under the name AndroidBox on the view
     * with id webView; the cast fails otherwise.
     */
    private fun bridge(activity: MainActivity) =
        shadowOf(activity.findViewById<WebView>(R.id.webView)).getJavascriptInterface("AndroidBox") as MainActivity.WebAppInterface

    /**
     * nextStartedActivity removes the intent it returns, so a second call yields the one started
     * after it, or null when none is left.
     */
    private fun nextStarted() = shadowOf(app).nextStartedActivity

    @Test
    fun portalLoadsCustomerPageWithServerConfig() {
        val activity = launch()
        val web = shadowOf(activity.findViewById<WebView>(R.id.webView))

        // Only the prefix is compared, so a query the activity appends to the customer page does
        // not fail the test.
        assertTrue(web.lastLoadedUrl.startsWith("${stub.url}/kunden/demo/index.html"))
        // The bridge's page stays on the portal's origin
        @Suppress("DEPRECATION")
        fun refused(url: String) = web.webViewClient.shouldOverrideUrlLoading(null, url)
        assertFalse(refused("${stub.url}/kunden/demo/info.html"))
        assertTrue(refused("https://elsewhere.example/kunden/demo/index.html"))
        // Server settings arrive asynchronously, so both keys must exist before their values are
        // compared.
        waitFor("server colours and wifi") { prefs.contains("server_color_background") && prefs.contains("wifi_ssid") }
        assertEquals(Color.parseColor("#102030"), ColorScheme.getCurrent(activity).background)
        assertEquals("Demo-Gast", prefs.getString("wifi_ssid", null))
        // The kiosk flag and the background image URL may be stored after the colours, hence a
        // separate wait.
        waitFor("kiosk setting and background image") {
            prefs.getBoolean(KEY_KIOSK_MODE, false) && prefs.getString("server_background_image", null) == "${stub.url}/kunden/demo/logo.png"
        }
    }

    @Test
    fun bridgeAnswersFromSettings() {
        val box = bridge(launch())
        // Without this wait the bridge could answer from defaults instead of the server's values.
        waitFor("server colours and wifi") { prefs.contains("server_color_clock") && prefs.contains("wifi_ssid") }

        val colors = JSONObject(box.getColorScheme())
        assertEquals("#33cc66", colors.getString("clockColor"))
        assertEquals("#FF8800", colors.getString("accent"))
        assertEquals("zimmer-101", box.getRoomId())
        assertEquals("Demo-Gast", JSONObject(box.getWifiConfig()).getString("ssid"))

        // saveTvSettings takes a JSON object string; reading it back through getTvSettings checks
        // that both keys keep their types, an int and a string.
        box.saveTvSettings("""{"codec_mode": 1, "preferred_audio_language": "eng"}""")
        val tv = JSONObject(box.getTvSettings())
        assertEquals(1, tv.getInt("codec_mode"))
        assertEquals("eng", tv.getString("preferred_audio_language"))

        // markForReload only sets a preference flag; nothing in this test reloads the page.
        box.markForReload()
        assertTrue(prefs.getBoolean("needs_reload", false))
        assertEquals("kunden/demo", JSONObject(box.getRegistrationDebugInfo()).getString("customerFolder"))
    }

    @Test
    fun bridgeListsAndOpensAppsButNotHiddenOnes() {
        val pm = shadowOf(app.packageManager)
        val launchers = mapOf(
            "org.example.mediathek" to Intent.CATEGORY_LAUNCHER,
            "org.example.tvonly" to Intent.CATEGORY_LEANBACK_LAUNCHER,
            "com.netflix.ninja" to Intent.CATEGORY_LAUNCHER
        )
        // Each package gets a main-action filter with its own category, so the listing has to
        // cover both launcher and leanback launcher entries.
        for ((pkg, category) in launchers) {
            val component = ComponentName(pkg, "$pkg.Main")
            pm.addActivityIfNotPresent(component)
            pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(category) })
        }
        val activity = launch()
        val box = bridge(activity)

        val apps = JSONArray(box.getInstalledApps())
        val packages = (0 until apps.length()).map { apps.getJSONObject(it).getString("package") }
        // Only two of the three packages come back, in exactly this order, so the listing both
        // drops a package and orders the rest.
        assertEquals(listOf("org.example.tvonly", "org.example.mediathek"), packages)
        // Only a non-empty string is required; the icon's content is not checked.
        assertTrue(box.getAppIconBase64("org.example.mediathek").isNotEmpty())

        for (pkg in packages) {
            // Opening each listed package must start an activity of that same package, one intent
            // per call.
            box.openApp(pkg)
            assertEquals(pkg, nextStarted().component?.packageName)
        }

        box.openLiveTv()
        // Live TV is started asynchronously, so the test peeks without consuming until an intent
        // appears.
        waitFor("live TV") { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(TvActivity::class.java.name, nextStarted().component?.className)

        // With the live TV mode switched, the same call must start the external player's activity
        // instead of TvActivity.
        prefs.edit().putInt(KEY_LIVE_TV_MODE, MODE_LIVE_TV_DREAMPLAYER).commit()
        box.openLiveTv()
        waitFor("external player") { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals("de.cyberdream.dreamepg.MainActivityTV", nextStarted().component?.className)

        box.openTvSettings()
        waitFor("TV settings") { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(TvSettingsActivity::class.java.name, nextStarted().component?.className)
    }

    @Test
    fun bridgeTriggersRegistration() {
        val box = bridge(launch())
        waitFor("start registration") { stub.requestsTo("/cgi-bin/rooms.php").isNotEmpty() }

        box.triggerRegistration()
        waitFor("second registration") { stub.requestsTo("/cgi-bin/rooms.php").size == 2 }
        val device = stub.registeredDevices.last { it.getString("source") == "rooms.php" }
        assertEquals("zimmer-101", device.getString("roomId"))
        assertEquals("kunden/demo", device.getString("client"))
    }

    @Test
    fun remoteKeysOpenAdminAndBlockLeavingKeys() {
        val activity = launch()
        // dispatchKeyEvent returns true when the activity consumes the key, which here means the
        // key is blocked.
        fun press(keyCode: Int) = activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))

        // These five digits in this order form the admin code that opens AdminActivity.
        listOf(KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_1).forEach { press(it) }
        assertEquals(AdminActivity::class.java.name, nextStarted().component?.className)

        for (key in listOf(KeyEvent.KEYCODE_HOME, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_SETTINGS, KeyEvent.KEYCODE_APP_SWITCH)) {
            assertTrue(press(key))
        }
        // Voice assist is consumed with the preferences the test base provides; once the
        // voice-control-disabled flag is written false it passes through.
        assertTrue(press(KeyEvent.KEYCODE_VOICE_ASSIST))
        prefs.edit().putBoolean(KEY_VOICE_CONTROL_DISABLED, false).commit()
        assertFalse(press(KeyEvent.KEYCODE_VOICE_ASSIST))

        // Colour keys while any app is hidden; streaming keys only for the hidden app's service
        prefs.edit().putStringSet(KEY_HIDDEN_APPS, setOf("com.google.android.youtube.tv")).commit()
        // With one hidden package the red key and keycode 263 are consumed while 262 passes; with
        // the set emptied, red passes again.
        assertTrue(press(KeyEvent.KEYCODE_PROG_RED))
        assertTrue(press(263))
        assertFalse(press(262))
        prefs.edit().putStringSet(KEY_HIDDEN_APPS, emptySet()).commit()
        assertFalse(press(KeyEvent.KEYCODE_PROG_RED))
    }

    @Test
    fun adminCodeIsResetByOtherDigits() {
        val activity = launch()
        // The digits never start with 5, and the last 2 breaks the 9-2-6 run, so no activity
        // starts and nextStarted returns null.
        listOf(KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_2)
            .forEach { activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, it)) }
        assertEquals(null, nextStarted())
    }

    @Test
    fun lockedDeviceShowsLockScreenInsteadOfPortal() {
        // The lock state is stored before the activity exists so that onCreate sees it.
        prefs.edit().putBoolean("device_locked", true).putString("lock_message", "Bitte an der Rezeption melden").commit()
        // Android ends an activity that finishes in onCreate without resuming it
        val main = Robolectric.buildActivity(MainActivity::class.java).create().get()

        // isFinishing shows MainActivity ended itself instead of showing the portal.
        assertTrue(main.isFinishing)
        val lockIntent = nextStarted()
        assertEquals(LockActivity::class.java.name, lockIntent.component?.className)

        val lock = Robolectric.buildActivity(LockActivity::class.java, lockIntent).setup().get()
        // The lock message is expected as the first child of the content view, a TextView.
        val message = lock.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as TextView
        assertEquals("Bitte an der Rezeption melden", message.text.toString())
        // Both down and up of Back are consumed and the lock screen keeps running, so Back cannot
        // leave it.
        assertTrue(lock.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertTrue(lock.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)))
        assertFalse(lock.isFinishing)
    }

    @Test
    fun firstStartOpensSetupUntilCompleted() {
        // Removing the completion flag makes this launch a first start.
        prefs.edit().remove(SetupActivity.KEY_SETUP_COMPLETED).commit()
        // Only create() runs because the activity finishes in onCreate, as in the lock test.
        val first = Robolectric.buildActivity(MainActivity::class.java).create().get()
        assertTrue(first.isFinishing)
        assertEquals(SetupActivity::class.java.name, nextStarted().component?.className)

        prefs.edit().putBoolean(SetupActivity.KEY_SETUP_COMPLETED, true).commit()
        // Once setup is marked complete, a full launch starts CommandService and then registers
        // the device with the stub without any bridge call.
        launch()
        assertEquals(CommandService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        waitFor("automatic registration") { stub.registeredDevices.any { it.getString("source") == "rooms.php" } }
    }
}
