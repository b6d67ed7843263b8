/*
 * Handles two broadcast actions. SET_CONFIG copies any of the string extras castName, room,
 * customerFolder and m3uUrl into preferences and forwards kioskMode to KioskManager.setEnabled.
 * SET_DEFAULT_LAUNCHER only calls KioskManager.setAsDefaultLauncher and logs its result. Each
 * extra is optional and applied on its own.
 */
package at.minodor.castlauncher

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * BroadcastReceiver für Remote-Konfiguration
 * 
 * Actions:
 * - at.minodor.castlauncher.SET_CONFIG: Setzt Konfigurationswerte
 * - at.minodor.castlauncher.SET_DEFAULT_LAUNCHER: Setzt als System-Launcher
 * 
 * Extras für SET_CONFIG:
 * - castName (String): Cast-Name
 * - room (String): Raum/Standort
 * - customerFolder (String): Kundenordner
 * - m3uUrl (String): M3U-Playlist URL
 * - kioskMode (Boolean): Kiosk-Modus
 */
class ConfigReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "ConfigReceiver"
        
        /**
         * Senders must use exactly these action strings; anything else reaches the else branch and
         * is only logged.
         */
        const val ACTION_SET_CONFIG = "at.minodor.castlauncher.SET_CONFIG"
        const val ACTION_SET_DEFAULT_LAUNCHER = "at.minodor.castlauncher.SET_DEFAULT_LAUNCHER"
        
        // Prefs Keys
        const val KEY_CAST_NAME = "cast_name"
        /**
         * The customer_folder and m3u_url keys are inline literals below, so renaming one means
         * editing the string in place.
         */
        const val KEY_ROOM = "room_id"
    }

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            ACTION_SET_CONFIG -> {
                Log.i(TAG, "Received config update broadcast")
                
                val prefs = getPrefs(context)
                val editor = prefs.edit()
                
                // Any supplied extra sets this flag. kioskMode alone sets it too, even though that
                // path writes through KioskManager rather than this editor.
                var updated = false
                
                // Cast-Name
                intent.getStringExtra("castName")?.let { value ->
                    Log.i(TAG, "Setting castName: $value")
                    editor.putString(KEY_CAST_NAME, value)
                    updated = true
                }
                
                // Raum
                intent.getStringExtra("room")?.let { value ->
                    Log.i(TAG, "Setting room: $value")
                    editor.putString(KEY_ROOM, value)
                    updated = true
                }
                
                // Kunden-Ordner
                intent.getStringExtra("customerFolder")?.let { value ->
                    Log.i(TAG, "Setting customerFolder: $value")
                    editor.putString("customer_folder", value)
                    updated = true
                }
                
                // M3U URL
                intent.getStringExtra("m3uUrl")?.let { value ->
                    Log.i(TAG, "Setting m3uUrl: $value")
                    editor.putString("m3u_url", value)
                    updated = true
                }
                
                // Kiosk Mode
                if (intent.hasExtra("kioskMode")) {
                    val value = intent.getBooleanExtra("kioskMode", false)
                    Log.i(TAG, "Setting kioskMode: $value")
                    KioskManager.setEnabled(context, value)
                    updated = true
                }
                
                // Edits are applied only if something was supplied; with no extras nothing is
                // written and a warning is logged.
                if (updated) {
                    editor.apply()
                    Log.i(TAG, "Config updated successfully")
                } else {
                    Log.w(TAG, "No config values provided in broadcast")
                }
            }
            
            ACTION_SET_DEFAULT_LAUNCHER -> {
                Log.i(TAG, "Received SET_DEFAULT_LAUNCHER broadcast")
                // The result is only logged and is not returned to the sender.
                val result = KioskManager.setAsDefaultLauncher(context)
                Log.i(TAG, "Set default launcher result: $result")
            }
            
            else -> {
                Log.w(TAG, "Unknown action: ${intent.action}")
            }
        }
    }
}
