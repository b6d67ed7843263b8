/*
 * Finds which server the device should talk to by trying candidates in a fixed order and stopping
 * at the first that answers as a local server. discoverServer drives the search on the IO
 * dispatcher. It calls checkServer for a remembered address, then for a few host numbers on the
 * device's own IPv4 subnet, then for an mDNS name. If none answers, it falls back to a central
 * address that is never probed. Shared preferences hold the remembered local address, which
 * discovery writes whenever a subnet or mDNS probe succeeds. The public helpers read, set or clear
 * that same key, so the next search starts there.
 */
package at.minodor.castlauncher

import android.content.Context
import android.util.Log
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * Server Discovery Module
 *
 * Discovers servers on the local network.
 * Checks in order: saved local server, local subnet, mDNS hostname, central fallback
 */
object ServerDiscovery {

    private const val TAG = "ServerDiscovery"
    private const val DISCOVERY_PATH = "/cgi-bin/discovery.php"
    /**
     * Applied to both connect and read, in milliseconds, so one probe that connects but answers
     * slowly can last up to about twice this long.
     */
    private const val CONNECTION_TIMEOUT_MS = 2000
    private const val SERVICE_TYPE = "_http._tcp."

    /**
     * Outcome of a discovery; hotelName and features are filled only for a probed local server and
     * stay null for the central fallback.
     */
    data class DiscoveryResult(
        val serverUrl: String,
        val serverType: String,  // "local" or "central"
        val hotelName: String?,
        val features: ServerFeatures?
    )

    /**
     * Capability flags a local server reports; any flag missing from the response reads as false.
     */
    data class ServerFeatures(
        val adb: Boolean = false,
        val deviceOwner: Boolean = false,
        val localConfig: Boolean = false
    )

    /**
     * Discover server using multiple methods
     */
    suspend fun discoverServer(context: Context): DiscoveryResult = withContext(Dispatchers.IO) {
        val prefs = getPrefs(context)

        // 1. Check saved local server first
        val savedLocalServer = prefs.getString("local_server", null)
        /**
         * An empty saved value is treated like no value, so step 1 is skipped instead of probing a
         * bare path.
         */
        if (!savedLocalServer.isNullOrEmpty()) {
            Log.d(TAG, "Checking saved local server: $savedLocalServer")
            val result = checkServer(savedLocalServer)
            if (result != null) {
                Log.i(TAG, "✅ Saved local server is available: $savedLocalServer")
                return@withContext result
            }
            Log.w(TAG, "Saved local server not available, searching...")
        }

        // 2. Scan local subnet for common server IPs
        val localIp = getLocalIpAddress()
        if (localIp != null) {
            val subnet = localIp.substringBeforeLast(".")

            // Try common server IPs
            val commonIps = listOf(
                "$subnet.1",      // Common gateway
                "$subnet.5",
                "$subnet.2",
                "$subnet.10",
                "$subnet.100"
            )

            // Probes run one after another, so when no server is present this loop alone can take
            // several connect timeouts.
            for (ip in commonIps) {
                Log.d(TAG, "Checking local IP: $ip")
                val result = checkServer("http://$ip")
                if (result != null) {
                    Log.i(TAG, "✅ Found local server at: http://$ip")
                    // Remembered so the next discovery tries this address first in step 1.
                    prefs.edit().putString("local_server", "http://$ip").apply()
                    return@withContext result
                }
            }
        }

        // 3. Try mDNS hostname (castadmin.local); the blocking check runs apart, so the timeout
        // bounds the wait for it
        val mdnsCheck = CoroutineScope(Dispatchers.IO).async { checkServer("http://castadmin.local") }
        val mdnsResult = withTimeoutOrNull(3000) {
            mdnsCheck.await()
        }
        /**
         * Null here covers a timeout, a failed probe, or a host that is not a local server; all of
         * them fall through to the central server.
         */
        if (mdnsResult != null) {
            Log.i(TAG, "✅ Found server via mDNS: castadmin.local")
            prefs.edit().putString("local_server", "http://castadmin.local").apply()
            return@withContext mdnsResult
        }

        // 4. Fallback to central server
        val centralServer = prefs.getString("registration_server", "https://cast.example") ?: "https://cast.example"
        Log.i(TAG, "Using central server: $centralServer")

        return@withContext DiscoveryResult(
            serverUrl = centralServer,
            serverType = "central",
            hotelName = null,
            features = null
        )
    }

    /**
     * Check if a server is available and get its info
     */
    private fun checkServer(baseUrl: String): DiscoveryResult? {
        // Any exception, such as a refused connection, a timeout or malformed JSON, is logged at
        // debug level and turned into null, so callers see null for every kind of failure.
        return try {
            val url = URL("$baseUrl$DISCOVERY_PATH")
            val connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = CONNECTION_TIMEOUT_MS
            connection.readTimeout = CONNECTION_TIMEOUT_MS
            connection.requestMethod = "GET"

            // Responses other than 200 skip parsing and yield null.
            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                val response = connection.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(response)

                // A result is built only when success is true and server.type equals local; a
                // central or unknown type yields null, so only local servers end the search.
                if (json.optBoolean("success", false)) {
                    val server = json.optJSONObject("server")
                    val serverType = server?.optString("type", "unknown") ?: "unknown"

                    if (serverType == "local") {
                        val features = server?.optJSONObject("features")
                        // hotelName uses optString without a fallback, so a missing field gives an
                        // empty string rather than null.
                        return DiscoveryResult(
                            serverUrl = baseUrl,
                            serverType = "local",
                            hotelName = server?.optString("hotelName"),
                            features = ServerFeatures(
                                adb = features?.optBoolean("adb", false) ?: false,
                                deviceOwner = features?.optBoolean("deviceOwner", false) ?: false,
                                localConfig = features?.optBoolean("localConfig", false) ?: false
                            )
                        )
                    }
                }
            }
            connection.disconnect()
            null
        } catch (e: Exception) {
            Log.d(TAG, "Server not available at $baseUrl: ${e.message}")
            null
        }
    }

    /**
     * Check if a port is open on a host
     */
    private fun isPortOpen(host: String, port: Int): Boolean {
        // Returns true only if a TCP connect completes within 500 ms; use closes the socket either
        // way.
        return try {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(host, port), 500)
                true
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Get the local IP address
     */
    private fun getLocalIpAddress(): String? {
        // Returns the first non-loopback IPv4 address on an up interface whose name starts with
        // eth, wlan or en. Interface order decides the pick when several qualify, and null is
        // returned when none qualifies or an error occurs.
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            while (interfaces.hasMoreElements()) {
                val networkInterface = interfaces.nextElement()

                // Skip loopback and down interfaces
                if (networkInterface.isLoopback || !networkInterface.isUp) continue

                // Only check Ethernet and Wi-Fi interfaces
                val name = networkInterface.name.lowercase()
                if (!name.startsWith("eth") && !name.startsWith("wlan") && !name.startsWith("en")) {
                    continue
                }

                val addresses = networkInterface.inetAddresses
                while (addresses.hasMoreElements()) {
                    val address = addresses.nextElement()

                    // Keeping only IPv4 ensures the dot-based subnet split in discoverServer gets
                    // a dotted address.
                    if (!address.isLoopbackAddress && address is Inet4Address) {
                        return address.hostAddress
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error getting IP address", e)
        }
        return null
    }

    /**
     * Clear saved local server
     */
    fun clearSavedServer(context: Context) {
        // With the key removed, the next discovery skips step 1 and scans again.
        getPrefs(context)
            .edit()
            .remove("local_server")
            .apply()
        Log.i(TAG, "Saved local server cleared")
    }

    /**
     * Get saved local server URL
     */
    fun getSavedLocalServer(context: Context): String? {
        // Reads the key that discovery writes; null when nothing has been saved.
        return getPrefs(context).getString("local_server", null)
    }

    /**
     * Set local server URL manually
     */
    fun setLocalServer(context: Context, serverUrl: String) {
        // Stored exactly as given, and later the discovery path is appended to it directly, so it
        // should be a scheme-and-host base URL like the ones discovery saves.
        getPrefs(context)
            .edit()
            .putString("local_server", serverUrl)
            .apply()
        Log.i(TAG, "Local server set to: $serverUrl")
    }
}
