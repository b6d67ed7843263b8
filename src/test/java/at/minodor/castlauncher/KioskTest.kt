package at.minodor.castlauncher

import android.accessibilityservice.AccessibilityService
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class KioskTest : StubServerTest() {

    private fun makeDeviceOwner() {
        shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setDeviceOwner(ComponentName(app, KioskAdminReceiver::class.java))
    }

    @Test
    fun kioskModeDecidesWhichKeysMainActivityBlocks() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fun keyDown(keyCode: Int) = activity.onKeyDown(keyCode, KeyEvent(KeyEvent.ACTION_DOWN, keyCode))

        KioskManager.setEnabled(app, true)
        assertTrue(keyDown(KeyEvent.KEYCODE_HOME))
        assertTrue(keyDown(KeyEvent.KEYCODE_ALL_APPS))
        KioskManager.setEnabled(app, false)
        assertFalse(keyDown(KeyEvent.KEYCODE_ALL_APPS))
        assertFalse(KioskManager.shouldBlockKey(activity, KeyEvent.KEYCODE_HOME))
    }

    @Test
    fun lockTaskFollowsKioskModeAsDeviceOwner() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val activityManager = app.getSystemService(ActivityManager::class.java)

        // Without device owner, kiosk mode allows no lock task
        KioskManager.setEnabled(app, true)
        KioskManager.applyKioskMode(activity)
        KioskManager.startLockTaskIfPending(activity)
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, activityManager.lockTaskModeState)

        makeDeviceOwner()
        KioskManager.applyKioskMode(activity)
        KioskManager.startLockTaskIfPending(activity)
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, activityManager.lockTaskModeState)
        assertArrayEquals(arrayOf(app.packageName),
            app.getSystemService(DevicePolicyManager::class.java).getLockTaskPackages(ComponentName(app, KioskAdminReceiver::class.java)))

        KioskManager.setEnabled(app, false)
        KioskManager.applyKioskMode(activity)
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, activityManager.lockTaskModeState)
    }

    @Test
    fun secureSettingsPermissionIsGrantedOnlyAsDeviceOwner() {
        val dpm = app.getSystemService(DevicePolicyManager::class.java)
        makeDeviceOwner()
        KioskManager.grantSecureSettingsPermission(app)
        assertEquals(
            DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED,
            dpm.getPermissionGrantState(ComponentName(app, KioskAdminReceiver::class.java), app.packageName, android.Manifest.permission.WRITE_SECURE_SETTINGS)
        )
    }

    private fun windowOf(packageName: String) = AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply {
        this.packageName = packageName
    }

    @Test
    fun accessibilityServiceSendsUserBackFromLaunchersAndBlockedApps() {
        val service = Robolectric.setupService(KioskAccessibilityService::class.java)

        // A launcher only in kiosk mode or with HOME disabled
        service.onAccessibilityEvent(windowOf("com.google.android.tvlauncher"))
        assertNull(shadowOf(app).nextStartedActivity)
        KioskManager.setEnabled(app, true)
        service.onAccessibilityEvent(windowOf("com.google.android.tvlauncher"))
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        // Server-blocked apps always, even where allowed otherwise
        KioskManager.setEnabled(app, false)
        prefs.edit().putStringSet("server_blocked_apps", setOf("com.google.android.youtube")).commit()
        service.onAccessibilityEvent(windowOf("com.google.android.youtube"))
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        // Hidden apps are backed out of; other apps are left alone
        prefs.edit().putStringSet(KEY_HIDDEN_APPS, setOf("com.netflix.ninja")).commit()
        service.onAccessibilityEvent(windowOf("com.netflix.ninja"))
        service.onAccessibilityEvent(windowOf("org.example.mediathek"))
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(service).globalActionsPerformed)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun accessibilityServiceConsumesBlockedKeys() {
        val service = Robolectric.setupService(KioskAccessibilityService::class.java)
        // The system calls the protected onKeyEvent; so does this test, by reflection
        val onKeyEvent = KioskAccessibilityService::class.java.getDeclaredMethod("onKeyEvent", KeyEvent::class.java).apply { isAccessible = true }
        fun filter(event: KeyEvent) = onKeyEvent.invoke(service, event) as Boolean
        fun consumed(keyCode: Int) = filter(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))

        assertTrue(consumed(KeyEvent.KEYCODE_MENU))
        assertFalse(consumed(KeyEvent.KEYCODE_HOME))
        prefs.edit().putBoolean(KEY_HOME_DISABLED, true).commit()
        assertTrue(consumed(KeyEvent.KEYCODE_HOME))

        assertTrue(consumed(KeyEvent.KEYCODE_SEARCH))
        prefs.edit().putBoolean(KEY_VOICE_CONTROL_DISABLED, false).commit()
        assertFalse(consumed(KeyEvent.KEYCODE_SEARCH))

        assertTrue(consumed(KeyEvent.KEYCODE_F1))
        prefs.edit().putStringSet(KEY_HIDDEN_APPS, emptySet()).commit()
        assertFalse(consumed(KeyEvent.KEYCODE_F1))
        assertFalse(filter(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU)))
    }
}
