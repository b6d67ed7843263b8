package at.minodor.castlauncher

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent

/**
 * Accessibility Service to detect and redirect from blocked apps.
 * Requires user to enable it in Android Settings > Accessibility.
 */
class KioskAccessibilityService : AccessibilityService() {

    companion object {
        private const val TAG = "KioskAccessibility"
        
        // Track if service is running for status checks
        private var isRunning = false
        
        fun isRunning(): Boolean = isRunning
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        Log.d(TAG, "Kiosk Accessibility Service connected")
        // The flag is process-wide in the companion object. It is cleared in onDestroy before
        // super runs.
        isRunning = true
        
        // Configure service to capture all events and filter key events
        val info = AccessibilityServiceInfo().apply {
            eventTypes = AccessibilityEvent.TYPES_ALL_MASK
            feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC
            flags = AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS or
                    AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS
            notificationTimeout = 100
        }
        // This replaces the service configuration at runtime. onKeyEvent is only called while
        // FLAG_REQUEST_FILTER_KEY_EVENTS stays set, and events of one type arrive at most once per
        // 100 ms.
        serviceInfo = info
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (event == null) return
        
        // Only handle window state changes (app launches)
        if (event.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        
        // Events without a package name cannot be matched, so they are ignored.
        val packageName = event.packageName?.toString() ?: return
        
        // Allow our own app and essential system components
        val allowedPackages = listOf(
            "at.minodor.castlauncher", // Our app
            "com.android.systemui", // System UI
            "com.android.settings", // Settings
            "com.android.tv.settings", // TV Settings
            "com.android.providers.settings", // Settings provider
            "com.android.permissioncontroller", // Permissions
            "com.google.android.permissioncontroller",
            "com.google.android.gms", // Google Play Services
            "com.google.android.apps.chromecast", // Google Cast
            "com.google.android.backdrop", // Screensaver
            "com.google.android.katniss", // Android TV Player (for casting)
            "com.google.android.videos", // Google TV (for casting)
            "com.google.android.youtube", // YouTube (for casting)
            "com.google.android.music", // Google Music (for casting)
            "com.android.providers.media", // Media provider
            "com.google.android.apps.mediashell", // Media shell
            "com.google.android.tungsten.setupwraith" // Chromecast setup
        )
        
        // Built-in launchers and launcher apps
        val launcherPackages = listOf(
            "com.google.android.tvlauncher", // Google TV Launcher
            "com.google.android.apps.tv.launcherx", // Android TV Launcher
            "com.google.android.tv", // Google TV
            "com.google.android.leanbacklauncher", // Leanback Launcher
            "com.android.launcher" // Generic launcher
        )
        
        // Read blocked apps list from server-controlled preferences
        val prefs = getSharedPreferences("castlauncher_prefs", Context.MODE_PRIVATE)
        val serverBlockedApps = prefs.getStringSet("server_blocked_apps", emptySet()) ?: emptySet()
        
        // Matching is by prefix, so a listed "com.android.launcher" also catches any package whose
        // name merely starts with it. The launcher and server-block checks run before the allow
        // list, so a server-blocked prefix still redirects even when that package is also allowed.
        val isLauncher = launcherPackages.any { packageName.startsWith(it) }
        
        val isBlockedByServer = serverBlockedApps.any { packageName.startsWith(it) }
        
        if (isLauncher || isBlockedByServer) {
            val currentKioskEnabled = prefs.getBoolean("kiosk_mode", false)
            val currentHomeDisabled = prefs.getBoolean("home_disabled", false)
            
            // Server-blocked apps are always blocked; launchers only in kiosk mode or with HOME disabled
            if (currentKioskEnabled || currentHomeDisabled || isBlockedByServer) {
                Log.d(TAG, "Blocked app detected ($packageName), returning to CastLauncher. isLauncher=$isLauncher, isBlockedByServer=$isBlockedByServer, kioskEnabled=$currentKioskEnabled, homeDisabled=$currentHomeDisabled")
                
                // Redirect back to our app
                returnToMainActivity()
                // Returning here skips the allow list and the hidden-app BACK press, so a
                // redirected window gets no second action.
                return
            }
        }
        
        // Check if app is in allowed list
        if (allowedPackages.any { packageName.startsWith(it) }) {
            return
        }
        
        // Read blocked apps (client-side blocked_apps represent hidden apps)
        // Note: Server-blocked apps are checked above with force-return behavior
        val hiddenApps = prefs.getStringSet("hidden_apps", emptySet()) ?: emptySet()
        
        // Check if this app is in the hidden apps list
        val isHidden = hiddenApps.any { packageName.startsWith(it) }
        
        if (isHidden) {
            Log.d(TAG, "Blocked app detected: $packageName - pressing BACK")
            // Hidden apps are only backed out of, not replaced with MainActivity. If BACK has
            // nothing to pop, the app may stay on screen.
            performGlobalAction(GLOBAL_ACTION_BACK)
        } else {
            Log.d(TAG, "App not in block list, allowing: $packageName")
        }
    }

    override fun onInterrupt() {
        Log.d(TAG, "Kiosk Accessibility Service interrupted")
    }

    override fun onDestroy() {
        isRunning = false
        Log.d(TAG, "Kiosk Accessibility Service destroyed")
        super.onDestroy()
    }
    
    override fun onKeyEvent(event: KeyEvent?): Boolean {
        if (event == null) return false
        
        // Only handle key down events
        if (event.action != KeyEvent.ACTION_DOWN) return false
        
        when (event.keyCode) {
            KeyEvent.KEYCODE_HOME -> {
                // Check if HOME button is disabled
                val prefs = getSharedPreferences("castlauncher_prefs", Context.MODE_PRIVATE)
                val homeDisabled = prefs.getBoolean("home_disabled", false)
                
                if (homeDisabled) {
                    Log.d(TAG, "HOME key blocked (disabled in settings)")
                    // Returning true keeps the key from reaching any app, including the system
                    // launcher.
                    return true // Consume the event
                }
            }
            
            KeyEvent.KEYCODE_APP_SWITCH, // Recent apps button
            KeyEvent.KEYCODE_MENU -> {
                // Always block these
                Log.d(TAG, "RECENT/MENU key blocked")
                return true
            }
            
            // Voice/Assistant keys
            KeyEvent.KEYCODE_SEARCH, // Search button
            KeyEvent.KEYCODE_ASSIST, // Google Assist
            KeyEvent.KEYCODE_VOICE_ASSIST -> { // Voice assistant
                val prefs = getSharedPreferences("castlauncher_prefs", Context.MODE_PRIVATE)
                // A missing preference counts as disabled, so voice keys are blocked until the
                // setting is explicitly false.
                val voiceDisabled = prefs.getBoolean("voice_control_disabled", true) // Default: disabled
                
                if (voiceDisabled) {
                    Log.d(TAG, "Voice key blocked (disabled in settings): ${event.keyCode}")
                    return true // Consume the event
                }
            }
            
            // Streaming service and app-specific buttons (often from remote controls)
            KeyEvent.KEYCODE_F1,
            KeyEvent.KEYCODE_F2,
            KeyEvent.KEYCODE_F3,
            KeyEvent.KEYCODE_F4,
            KeyEvent.KEYCODE_PROG_RED,
            KeyEvent.KEYCODE_PROG_GREEN,
            KeyEvent.KEYCODE_PROG_YELLOW,
            KeyEvent.KEYCODE_PROG_BLUE,
            262, 263, 264, 265, 266, 267, 268, 269, 270 -> {
                val prefs = getSharedPreferences("castlauncher_prefs", Context.MODE_PRIVATE)
                // A missing preference falls back to DEFAULT_HIDDEN_APPS, not to an empty set.
                val hiddenApps = prefs.getStringSet("hidden_apps", DEFAULT_HIDDEN_APPS) ?: DEFAULT_HIDDEN_APPS
                
                // If any streaming apps are blocked, block the key
                if (hiddenApps.isNotEmpty()) {
                    Log.d(TAG, "Streaming app button blocked: ${event.keyCode}")
                    return true // Consume the event
                }
            }
        }
        
        // Allow other keys to pass through
        return false
    }

    private fun returnToMainActivity() {
        try {
            // Launch our MainActivity using Intent with proper flags
            val intent = Intent(this, MainActivity::class.java).apply {
                // NEW_TASK is required because this starts from a Service context.
                // REORDER_TO_FRONT brings an existing MainActivity forward instead of stacking a
                // new one.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            }
            startActivity(intent)
            Log.d(TAG, "Returning to MainActivity with REORDER_TO_FRONT")
        } catch (e: Exception) {
            // A failed launch is only logged and not retried. The user stays in the blocked app
            // until the next window change.
            Log.e(TAG, "Error returning to MainActivity: ${e.message}")
        }
    }
}
