package at.minodor.castlauncher

import android.app.DownloadManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Environment
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import java.net.URL
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog

class CommandServiceTest : StubServerTest() {

    private lateinit var service: ServiceController<CommandService>

    @Before
    fun startService() {
        service = Robolectric.buildService(CommandService::class.java).create().startCommand(0, 1)
        // The first poll, with nothing queued yet; each later one comes 15 s after the one before
        shadowOf(Looper.getMainLooper()).idle()
        waitFor("first poll") { stub.requestsTo("/cgi-bin/commands.php").any { it.query["action"] == "get" } }
    }

    @After
    fun stopService() {
        service.destroy()
    }

    /** Moves the clock on, poll by poll, until the condition holds: the service skips a poll due while the one before still runs. */
    private fun pollUntil(what: String, condition: () -> Boolean) =
        waitFor(what) { condition() || false.also { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15)) } }

    private fun commandPolls() = stub.requestsTo("/cgi-bin/commands.php").count { it.query["action"] == "get" }

    /**
     * Queues a command for this room and polls until a poll fetched it, then waits for its
     * acknowledgement (sent before it runs) and until it is [done]. The clock stays once the
     * command is fetched, so the restart that reload schedules is left unrun: it would end the
     * test's process.
     */
    private fun run(command: String, params: JSONObject = JSONObject(), done: () -> Boolean) {
        stub.queueCommand("zimmer-101", command, params)
        val polled = commandPolls()
        pollUntil("a poll of $command") { stub.pendingCommands() == 0 || commandPolls() > polled }
        waitFor("acknowledgement of $command") { stub.pendingCommands() == 0 }
        waitFor(command, condition = done)
    }

    private fun configPolls() = stub.requestsTo("/cgi-bin/rooms.php").count { it.query["action"] == "get-device-config" }

    private fun mac() = stub.requestsTo("/cgi-bin/commands.php").first { it.query["action"] == "register" }.query.getValue("mac")

    @Test
    fun registersPollsDeviceConfigAndRunsCommands() {
        run("set_m3u", JSONObject().put("url", "${stub.url}/kunden/demo/other.m3u")) { prefs.getBoolean("needs_reload", false) }
        assertEquals("${stub.url}/kunden/demo/other.m3u", prefs.getString(KEY_M3U_URL, null))
        assertTrue(prefs.getBoolean("needs_reload", false))
        assertEquals(setOf("rooms.php", "commands.php"), stub.registeredDevices.map { it.getString("source") }.toSet())

        stub.setDeviceConfig(mac(), JSONObject()
            .put("roomId", "201").put("deviceName", "Zimmer 201").put("location", "2. Stock")
            .put("customerFolder", "kunden/demo").put("configVersion", 3)
            .put("blockedApps", JSONArray().put("com.example.blocked"))
            .put("voiceDisabled", false).put("homeDisabled", false))
        pollUntil("device config") { prefs.getStringSet("server_blocked_apps", null) != null }

        assertEquals("201", prefs.getString("server_room_id", null))
        assertEquals("2. Stock", prefs.getString("server_location", null))
        assertEquals("Zimmer 201", Settings.Global.getString(app.contentResolver, "device_name"))
        assertEquals(setOf("com.example.blocked"), prefs.getStringSet("server_blocked_apps", null))
        assertFalse(prefs.getBoolean(KEY_VOICE_CONTROL_DISABLED, true))
    }

    @Test
    fun olderDeviceConfigIsNotApplied() {
        prefs.edit().putInt("server_config_version", 5).commit()
        run("set_m3u", JSONObject().put("url", "${stub.url}/kunden/demo/playlist.m3u")) { prefs.getBoolean("needs_reload", false) }
        stub.setDeviceConfig(mac(), JSONObject().put("roomId", "201").put("configVersion", 4))
        val polled = configPolls()
        pollUntil("config poll") { configPolls() > polled }
        waitFor("command poll after it") { commandPolls() > polled }  // each poll asks for the config, then for commands
        assertFalse(prefs.contains("server_room_id"))
    }

    @Test
    fun rebootAndReload() {
        val powerManager = app.getSystemService(Context.POWER_SERVICE) as PowerManager
        run("reboot") { shadowOf(powerManager).timesRebooted == 1 }

        // Reload restarts the app: it sets an alarm, then queues the kill of the process 200 ms on.
        // The test waits until the kill is queued, so no later test's clock can run it.
        prefs.edit().putBoolean("needs_reload", false).commit()
        run("reload") {
            prefs.getBoolean("needs_reload", false) &&
                shadowOf(Looper.getMainLooper()).nextScheduledTaskTime.toMillis() <= SystemClock.uptimeMillis() + 200
        }
    }

    @Test
    fun lockAndUnlock() {
        run("lock", JSONObject().put("message", "Bitte an der Rezeption melden")) { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(LockActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        assertTrue(prefs.getBoolean("device_locked", false))
        assertEquals("Bitte an der Rezeption melden", prefs.getString("lock_message", null))

        run("unlock") { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        assertFalse(prefs.getBoolean("device_locked", true))
    }

    @Test
    fun setDefaultLauncherAsDeviceOwnerElseAsksThroughBroadcast() {
        run("setDefaultLauncher") { ShadowLog.getLogsForTag("ConfigReceiver").any { it.msg == "Set default launcher result: false" } }
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == ConfigReceiver.ACTION_SET_DEFAULT_LAUNCHER })

        shadowOf(app.getSystemService(android.app.admin.DevicePolicyManager::class.java))
            .setDeviceOwner(ComponentName(app, KioskAdminReceiver::class.java))
        val activities = mutableListOf<ComponentName>()
        run("setDefaultLauncher") {
            activities.clear()
            shadowOf(app.packageManager).getPersistentPreferredActivities(mutableListOf<IntentFilter>(), activities, app.packageName)
            activities.isNotEmpty()
        }
        assertEquals(listOf(ComponentName(app, MainActivity::class.java)), activities)
    }

    @Test
    fun updateDownloadsThenInstallsThroughFileProvider() {
        // An earlier update's file goes, so that the download takes its name
        val apk = java.io.File(service.get().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk")
        apk.writeText("earlier update")
        val downloadManager = app.getSystemService(DownloadManager::class.java)
        run("update", JSONObject().put("url", "${stub.url}/update/castlauncher.apk")) {
            shadowOf(app).registeredReceivers.any { it.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE) }
        }
        assertEquals(1, shadowOf(downloadManager).requestCount)
        assertFalse(apk.exists())
        val downloadId = (0L..9L).first { shadowOf(downloadManager).getRequest(it) != null }
        assertEquals("${stub.url}/update/castlauncher.apk", shadowOf(shadowOf(downloadManager).getRequest(downloadId)).uri.toString())

        // What the download manager does: the file, then its broadcast
        apk.writeBytes(URL("${stub.url}/update/castlauncher.apk").readBytes())
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadId))
        shadowOf(Looper.getMainLooper()).idle()

        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content://at.minodor.castlauncher.fileprovider/downloads/update.apk", install.dataString)
        assertEquals("application/vnd.android.package-archive", install.type)
    }
}
