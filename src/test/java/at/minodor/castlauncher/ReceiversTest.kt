/*
 * Sends broadcasts to the app's receivers under plain Robolectric, without the stub server, and
 * checks what they start, store in preferences or register as preferred home activity. broadcast
 * idles the main looper after sending so each receiver has run before the assertions, and
 * preferredHomeActivities reads back the persistent preferred activities set for this package.
 */
package at.minodor.castlauncher

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReceiversTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = getPrefs(app)

    private fun broadcast(intent: Intent) {
        // sendBroadcast only queues delivery; idling the main looper runs the receivers.
        app.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun preferredHomeActivities(): List<ComponentName> {
        val activities = mutableListOf<ComponentName>()
        // The filter list is filled as well but discarded; only the components are compared.
        shadowOf(app.packageManager).getPersistentPreferredActivities(mutableListOf<IntentFilter>(), activities, app.packageName)
        return activities
    }

    @Test
    fun bootStartsCommandServiceThenMainActivity() {
        broadcast(Intent(Intent.ACTION_BOOT_COMPLETED))

        assertEquals(CommandService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        val main = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component?.className)
        // NEW_TASK is needed because the activity is started from a receiver, which has no
        // activity task of its own.
        assertTrue(main.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun setConfigStoresTheGivenValues() {
        // A value stored beforehand that the broadcast does not carry must survive, so the
        // receiver updates only the extras it gets.
        prefs.edit().putString(KEY_M3U_URL, "http://tv.example/alt.m3u").commit()
        broadcast(Intent(ConfigReceiver.ACTION_SET_CONFIG).setPackage(app.packageName)
            .putExtra("castName", "101 Küche").putExtra("room", "101-kueche")
            .putExtra("customerFolder", "kunden/demo").putExtra("kioskMode", true))

        assertEquals("101 Küche", prefs.getString("cast_name", null))
        assertEquals("101-kueche", prefs.getString(KEY_ROOM_ID, null))
        assertEquals("kunden/demo", prefs.getString(KEY_CUSTOMER_FOLDER, null))
        assertTrue(prefs.getBoolean(KEY_KIOSK_MODE, false))
        // Values that are not sent stay
        assertEquals("http://tv.example/alt.m3u", prefs.getString(KEY_M3U_URL, null))
    }

    @Test
    fun setDefaultLauncherNeedsDeviceOwner() {
        // setPackage makes the broadcast explicit for this app.
        val launcherIntent = Intent(ConfigReceiver.ACTION_SET_DEFAULT_LAUNCHER).setPackage(app.packageName)
        broadcast(launcherIntent)
        // Without device owner the broadcast sets no preferred home activity.
        assertTrue(preferredHomeActivities().isEmpty())

        shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setDeviceOwner(ComponentName(app, KioskAdminReceiver::class.java))
        broadcast(launcherIntent)
        assertEquals(listOf(ComponentName(app, MainActivity::class.java)), preferredHomeActivities())

        // Called directly rather than by broadcast, it removes the entry again.
        KioskManager.clearDefaultLauncher(app)
        assertTrue(preferredHomeActivities().isEmpty())
    }
}
