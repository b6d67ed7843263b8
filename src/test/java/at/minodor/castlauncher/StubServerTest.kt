/*
 * Gives Robolectric tests a running stub server. startStub runs before each test and stopStub
 * after it, so every test gets its own stub and has the settings written before it launches
 * anything. waitFor lets a test block until background work has been posted back and run on the
 * main looper.
 */
package at.minodor.castlauncher

import android.app.Application
import android.os.Looper
import at.minodor.castlauncher.stubs.CastServerStub
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the stub cast server for each test and points the app's settings at it, as a device set
 * up for the demo customer; resets the process-wide EPG and preload state.
 */
@RunWith(RobolectricTestRunner::class)
abstract class StubServerTest {

    lateinit var stub: CastServerStub
    val app: Application get() = RuntimeEnvironment.getApplication()
    val prefs get() = getPrefs(app)

    @Before
    fun startStub() {
        stub = CastServerStub().start()
        // Both hold state for the whole process, so without these resets one test's EPG or
        // preloaded channels would carry into the next test.
        EpgManager.clearCache()
        ChannelPreloader.reset()
        // The settings are committed before the test body runs, so an activity the test launches
        // reads this stub's address.
        prefs.edit()
            .putString(KEY_LOCAL_SERVER, stub.url)
            .putString(KEY_REGISTRATION_SERVER, stub.url)
            .putString(KEY_M3U_URL, "${stub.url}/kunden/demo/playlist.m3u")
            .putString(KEY_CUSTOMER_FOLDER, "kunden/demo")
            .putString(KEY_ROOM_ID, "zimmer-101")
            .putBoolean(SetupActivity.KEY_SETUP_COMPLETED, true)
            .commit()
    }

    @After
    fun stopStub() {
        stub.stop()
    }

    /** Runs the main looper's due tasks until the condition holds; background threads run meanwhile. */
    fun waitFor(what: String, timeoutMs: Long = 10000, condition: () -> Boolean) {
        // The condition is tested before each round. With the default 10000 ms and 20 ms sleeps
        // that is at most about 500 rounds, after which check throws IllegalStateException naming
        // what was awaited.
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
