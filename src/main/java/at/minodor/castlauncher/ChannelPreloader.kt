/*
 * Downloads the channel list for the customer folder stored in the shared preferences on a
 * background thread, turns it into a flat cache file, and then asks EpgManager to load the guide.
 * The saved local server from ServerDiscovery is tried first and the registration server second.
 * An atomic flag lets only one run happen at a time, and a timestamp adds a cooldown after a
 * successful cache write. Callers invoke preload and may read isLoading; onPreloadComplete fires
 * when a run that was actually started finishes.
 */
package at.minodor.castlauncher

import android.content.Context
import android.util.Log
import java.io.File
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

object ChannelPreloader {
    
    private const val TAG = "ChannelPreloader"
    /**
     * Preference keys; when a key is absent, the matching default is used.
     */
    private const val KEY_CUSTOMER_FOLDER = "customer_folder"
    private const val KEY_REGISTRATION_SERVER = "registration_server"
    private const val DEFAULT_CUSTOMER_FOLDER = "kunden/default"
    private const val DEFAULT_REGISTRATION_SERVER = "https://registration.example"
    
    /**
     * The flag is claimed with getAndSet, so checking and claiming are one step: if two calls
     * race, only the one that sees false goes on.
     */
    private val isPreloading = AtomicBoolean(false)
    /**
     * This is set only after a cache file has been written, so failed or empty downloads do not
     * start the cooldown.
     */
    private var lastPreloadTime: Long = 0
    /**
     * 5 × 60 × 1000 = 300,000 ms. For example, a success at t=1,000,000 and a call at t=1,200,000
     * gives a difference of 200,000, which is below 300,000, so the call is skipped.
     */
    private const val PRELOAD_COOLDOWN_MS = 5 * 60 * 1000L
    
    /**
     * Invoked from the worker thread, not the caller's thread, after every started run, whether or
     * not the channels were cached.
     */
    var onPreloadComplete: (() -> Unit)? = null
    
    fun preload(context: Context) {
        // Calls that are skipped here or by the cooldown below return without invoking
        // onPreloadComplete.
        if (isPreloading.getAndSet(true)) {
            Log.d(TAG, "Preload already in progress, skipping")
            return
        }
        
        val now = System.currentTimeMillis()
        if (now - lastPreloadTime < PRELOAD_COOLDOWN_MS) {
            Log.d(TAG, "Preload skipped - recently loaded")
            // The flag was already claimed above, so it must be released here or every later call
            // would be skipped.
            isPreloading.set(false)
            return
        }
        
        Log.d(TAG, "Starting channel preload...")
        
        thread {
            try {
                val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                val customerFolder = prefs.getString(KEY_CUSTOMER_FOLDER, DEFAULT_CUSTOMER_FOLDER) ?: DEFAULT_CUSTOMER_FOLDER
                val registrationServer = prefs.getString(KEY_REGISTRATION_SERVER, DEFAULT_REGISTRATION_SERVER) ?: DEFAULT_REGISTRATION_SERVER
                
                Log.d(TAG, "Preloading for customer: $customerFolder")
                
                // Try LOCAL server first
                var channelsJson: String? = null
                val savedLocalServer = ServerDiscovery.getSavedLocalServer(context)
                if (!savedLocalServer.isNullOrEmpty()) {
                    // trimEnd drops trailing slashes, so a saved server ending in "/" does not
                    // produce "//" before the customer folder.
                    val localJsonUrl = "${savedLocalServer.trimEnd('/')}/$customerFolder/channels.json"
                    Log.d(TAG, "Trying local server: $localJsonUrl")
                    try {
                        val localUrl = URL(localJsonUrl)
                        val localConn = localUrl.openConnection()
                        // Short timeouts keep an unreachable local server from delaying the
                        // central fallback for long.
                        localConn.connectTimeout = 5000
                        localConn.readTimeout = 5000
                        channelsJson = localConn.getInputStream().bufferedReader(Charsets.UTF_8).use { it.readText() }
                        Log.d(TAG, "Loaded channels from LOCAL server (${channelsJson.length} bytes)")
                    } catch (e: Exception) {
                        Log.w(TAG, "Local server failed: ${e.message}")
                    }
                }
                
                // Fallback to central server
                if (channelsJson == null) {
                    // The customer folder is inserted into the query unencoded.
                    val jsonUrl = "$registrationServer/cgi-bin/channels.php?kunde=$customerFolder"
                    Log.d(TAG, "Trying central server: $jsonUrl")
                    try {
                        val centralUrl = URL(jsonUrl)
                        val centralConn = centralUrl.openConnection()
                        centralConn.connectTimeout = 10000
                        centralConn.readTimeout = 10000
                        channelsJson = centralConn.getInputStream().bufferedReader(Charsets.UTF_8).use { it.readText() }
                        Log.d(TAG, "Loaded channels from CENTRAL server (${channelsJson.length} bytes)")
                    } catch (e: Exception) {
                        Log.e(TAG, "Central server failed: ${e.message}")
                    }
                }
                
                // A blank or missing body skips parsing, but the EPG step below still runs.
                if (!channelsJson.isNullOrBlank()) {
                    try {
                        val json = JSONObject(channelsJson)
                        val channelsArray = json.optJSONArray("channels")
                        
                        // A missing or empty "channels" array leaves any earlier cache file as it
                        // was.
                        if (channelsArray != null && channelsArray.length() > 0) {
                            val cacheArray = JSONArray()
                            for (i in 0 until channelsArray.length()) {
                                // getJSONObject throws if an element is not an object, and the
                                // catch below then drops the whole batch, so no partial file is
                                // written.
                                val ch = channelsArray.getJSONObject(i)
                                val cacheObj = JSONObject().apply {
                                    put("name", ch.optString("name", ""))
                                    put("url", ch.optString("url", ""))
                                    put("group", ch.optString("group", ""))
                                    put("logo", ch.optString("logo", ""))
                                    put("isRadio", ch.optBoolean("radio", false))
                                    // The id is read from "tvg-id" first, then "tvgId", then an
                                    // empty string; catchup uses the same two-key fallback.
                                    put("tvgId", ch.optString("tvg-id", ch.optString("tvgId", "")))
                                    put("catchupMode", ch.optString("catchup", ch.optString("catchupMode", "")))
                                    put("catchupDays", ch.optInt("catchupDays", 0))
                                    put("catchupSource", ch.optString("catchupSource", ""))
                                    put("mediathekUrl", ch.optString("mediathekUrl", ""))
                                }
                                cacheArray.put(cacheObj)
                            }
                            
                            // The file is overwritten in full, in filesDir, on each successful
                            // run.
                            val cacheFile = File(context.filesDir, "channels_cache.json")
                            cacheFile.writeText(cacheArray.toString())
                            
                            lastPreloadTime = now
                            Log.d(TAG, "Successfully cached ${channelsArray.length()} channels to ${cacheFile.absolutePath}")
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Invalid channels JSON: ${e.message}")
                    }
                }
                
                // This runs whatever the channel outcome was.
                preloadEpg(context)
                
            } catch (e: Exception) {
                Log.e(TAG, "Preload error: ${e.message}")
            } finally {
                // The flag is cleared before the callback, so isLoading() already returns false
                // inside onPreloadComplete.
                isPreloading.set(false)
                onPreloadComplete?.invoke()
                Log.d(TAG, "Preload complete")
            }
        }
    }
    
    private fun preloadEpg(context: Context) {
        try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val customerFolder = prefs.getString(KEY_CUSTOMER_FOLDER, DEFAULT_CUSTOMER_FOLDER) ?: DEFAULT_CUSTOMER_FOLDER
            val registrationServer = prefs.getString(KEY_REGISTRATION_SERVER, DEFAULT_REGISTRATION_SERVER) ?: DEFAULT_REGISTRATION_SERVER
            // Unlike the channel request, this path sits directly under the registration server,
            // not under cgi-bin, and the local server is not tried.
            val epgUrl = "$registrationServer/$customerFolder/epg.xml"
            
            EpgManager.loadEpgFromUrl(epgUrl)
            // This is logged after loadEpgFromUrl returns; any exception it throws is caught below
            // and does not reach preload.
            Log.d(TAG, "EPG preload started for: $epgUrl")
        } catch (e: Exception) {
            Log.e(TAG, "EPG preload error: ${e.message}")
        }
    }
    
    fun isLoading(): Boolean = isPreloading.get()
    
    /**
     * Any real clock minus 0 is above the cooldown, so the next preload passes that check; a run
     * already in progress is not affected.
     */
    fun reset() {
        lastPreloadTime = 0
    }
}
