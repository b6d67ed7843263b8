package at.minodor.castlauncher

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import android.view.KeyEvent

/**
 * Kiosk mode: the stored switch, lock task and the device-owner powers (default launcher,
 * permission grants) that go through KioskAdminReceiver.
 */
object KioskManager {

    private const val TAG = "KioskManager"

    // Keys that would leave the launcher while kiosk mode is on
    private val KIOSK_BLOCKED_KEYS = setOf(
        KeyEvent.KEYCODE_HOME,
        KeyEvent.KEYCODE_APP_SWITCH,
        KeyEvent.KEYCODE_MENU,
        KeyEvent.KEYCODE_SETTINGS,
        KeyEvent.KEYCODE_ALL_APPS
    )

    // Set by applyKioskMode, consumed by startLockTaskIfPending
    private var lockTaskPending = false

    private fun devicePolicyManager(context: Context) =
        context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager

    private fun adminComponent(context: Context) = ComponentName(context, KioskAdminReceiver::class.java)

    private fun isEnabled(context: Context) = getPrefs(context).getBoolean(KEY_KIOSK_MODE, false)

    fun setEnabled(context: Context, enabled: Boolean) {
        getPrefs(context).edit().putBoolean(KEY_KIOSK_MODE, enabled).apply()
        Log.d(TAG, "Kiosk mode ${if (enabled) "enabled" else "disabled"}")
    }

    fun isDeviceOwner(context: Context): Boolean =
        devicePolicyManager(context).isDeviceOwnerApp(context.packageName)

    /**
     * Makes MainActivity the persistent preferred HOME activity. Only a device owner may; false
     * otherwise.
     */
    fun setAsDefaultLauncher(context: Context): Boolean {
        if (!isDeviceOwner(context)) {
            Log.w(TAG, "Not device owner, cannot set default launcher")
            return false
        }
        val filter = IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_HOME)
            addCategory(Intent.CATEGORY_DEFAULT)
        }
        devicePolicyManager(context).addPersistentPreferredActivity(
            adminComponent(context),
            filter,
            ComponentName(context, MainActivity::class.java)
        )
        Log.i(TAG, "Default launcher set")
        return true
    }

    fun clearDefaultLauncher(context: Context) {
        if (!isDeviceOwner(context)) return
        devicePolicyManager(context).clearPackagePersistentPreferredActivities(adminComponent(context), context.packageName)
        Log.i(TAG, "Default launcher cleared")
    }

    fun grantSecureSettingsPermission(context: Context) {
        try {
            val granted = devicePolicyManager(context).setPermissionGrantState(
                adminComponent(context),
                context.packageName,
                Manifest.permission.WRITE_SECURE_SETTINGS,
                DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED
            )
            if (!granted) Log.w(TAG, "WRITE_SECURE_SETTINGS not granted")
        } catch (e: Exception) {
            Log.e(TAG, "Granting WRITE_SECURE_SETTINGS failed: ${e.message}")
        }
    }

    /**
     * Kiosk on (as device owner): this package may lock its task, and the lock is left pending for
     * startLockTaskIfPending. Kiosk off: a running lock task ends.
     */
    fun applyKioskMode(activity: Activity) {
        if (isEnabled(activity)) {
            if (isDeviceOwner(activity)) {
                devicePolicyManager(activity).setLockTaskPackages(adminComponent(activity), arrayOf(activity.packageName))
                lockTaskPending = true
            }
        } else {
            lockTaskPending = false
            val activityManager = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            if (activityManager.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE) {
                activity.stopLockTask()
            }
        }
    }

    fun startLockTaskIfPending(activity: Activity) {
        if (lockTaskPending) {
            lockTaskPending = false
            activity.startLockTask()
        }
    }

    fun shouldBlockKey(activity: Activity, keyCode: Int): Boolean =
        isEnabled(activity) && keyCode in KIOSK_BLOCKED_KEYS
}
