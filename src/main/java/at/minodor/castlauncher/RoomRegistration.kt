package at.minodor.castlauncher

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Registers this device with the server the app uses: the saved local server, else
 * registration_server. Blocking.
 */
object RoomRegistration {

    private const val TAG = "RoomRegistration"

    fun register(context: Context): Boolean {
        val prefs = getPrefs(context)
        val server = ServerDiscovery.getSavedLocalServer(context)?.takeIf { it.isNotEmpty() }
            ?: prefs.getString(KEY_REGISTRATION_SERVER, DEFAULT_REGISTRATION_SERVER)
            ?: DEFAULT_REGISTRATION_SERVER
        val customerFolder = prefs.getString(KEY_CUSTOMER_FOLDER, DEFAULT_CUSTOMER_FOLDER) ?: DEFAULT_CUSTOMER_FOLDER

        return try {
            val url = "${server.trimEnd('/')}/cgi-bin/rooms.php?action=register-tv&client=${URLEncoder.encode(customerFolder, "UTF-8")}"
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")

            val body = JSONObject().apply {
                put("androidId", Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "")
                put("roomId", prefs.getString(KEY_ROOM_ID, DEFAULT_ROOM_ID) ?: DEFAULT_ROOM_ID)
                put("deviceName", Settings.Global.getString(context.contentResolver, Settings.Global.DEVICE_NAME) ?: Build.MODEL)
                put("model", Build.MODEL)
                put("appVersion", BuildConfig.VERSION_NAME)
                put("customerFolder", customerFolder)
            }
            connection.outputStream.use { it.write(body.toString().toByteArray()) }

            val responseCode = connection.responseCode
            connection.disconnect()
            Log.d(TAG, "register-tv at $server: HTTP $responseCode")
            responseCode == HttpURLConnection.HTTP_OK
        } catch (e: Exception) {
            Log.e(TAG, "Registration failed: ${e.message}")
            false
        }
    }
}
