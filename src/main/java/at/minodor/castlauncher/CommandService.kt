/*
 * Keeps a foreground service alive that, every 15 seconds, launches one background poll against a
 * configurable server. Each poll identifies the device by a MAC-based id, registers it at two
 * endpoints, pulls and applies device configuration, then fetches at most one pending command.
 * Commands are acknowledged first and then dispatched to handlers that write flags into the shared
 * "castlauncher_prefs" file, start activities, run shell commands or schedule a process restart.
 * Scheduling stays on the main looper, while all network and shell work runs in a coroutine on the
 * IO dispatcher, which reads baseUrl as it was set at creation and first start.
 */
package at.minodor.castlauncher

import android.app.AlarmManager
import android.app.DownloadManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Background Service that polls the server for remote commands.
 */
class CommandService : Service() {

    /**
     * Keys below name the "castlauncher_prefs" entries that pollDeviceConfig fills with the
     * server's configuration, and which later polls compare against.
     */
    companion object {
        private const val TAG = "CommandService"
        /**
         * Period between poll launches, not between poll ends: pollCommands returns as soon as its
         * coroutine is launched, and a launch that finds the previous poll still active is
         * dropped, not queued.
         */
        private const val POLL_INTERVAL_MS = 15000L
        private const val DEFAULT_BASE_URL = "https://cast.example"
        private const val KEY_SERVER_ROOM_ID = "server_room_id"
        private const val KEY_SERVER_DEVICE_NAME = "server_device_name"
        private const val KEY_SERVER_LOCATION = "server_location"
        /**
         * Holds the last applied configVersion, which defaults to 0 when nothing was stored yet.
         */
        private const val KEY_CONFIG_VERSION = "server_config_version"

        /**
         * Any exception from the start call is only logged, so a refused start leaves the service
         * stopped until the next call. On Android 8 and later, onStartCommand promotes the service
         * to foreground, which startForegroundService requires.
         */
        fun start(context: Context) {
            val intent = Intent(context, CommandService::class.java)
            try {
                // From Android 8 on, a service started from the background (after boot) must be a
                // foreground service
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }
            } catch (e: Exception) {
                Log.w(TAG, "Could not start CommandService: ${e.message}")
            }
        }

        /**
         * Builds a TLS context from a TrustManagerFactory initialised with a null KeyStore, which
         * in JSSE means the platform's default trust store. It then installs that context as the
         * process-wide default socket factory for HttpsURLConnection objects created afterwards. A
         * failure here is only logged, and the previous default stays in place.
         */
        fun trustAllCertificates() {
            try {
                val tmf = javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm())
                tmf.init(null as java.security.KeyStore?)
                val sc = javax.net.ssl.SSLContext.getInstance("TLS")
                sc.init(null, tmf.trustManagers, java.security.SecureRandom())
                javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(sc.socketFactory)
            } catch (e: Exception) {
                Log.e(TAG, "SSL trust error: ${e.message}")
            }
        }
    }

    /**
     * Only scheduling runs on this main-looper handler; the network work itself is moved to the IO
     * dispatcher in pollCommands.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Touched only on the main thread. It stops pollRunnable from reposting after onDestroy and
     * keeps a second start request from posting a second polling loop.
     */
    private var isRunning = false
    /**
     * Prefix of every request URL. It is set on the main thread and read by the IO coroutines.
     */
    private var baseUrl = DEFAULT_BASE_URL
    /**
     * Last launched poll, kept so pollCommands can tell whether the previous one is still running.
     */
    private var pollJob: Job? = null
    
    /**
     * Reposts itself after each call, so exactly one pending copy exists while isRunning stays
     * true.
     */
    private val pollRunnable = object : Runnable {
        override fun run() {
            if (isRunning) {
                pollCommands()
                handler.postDelayed(this, POLL_INTERVAL_MS)
            }
        }
    }
    
    /**
     * Binding is not supported; the service is only started.
     */
    override fun onBind(intent: Intent?): IBinder? = null
    
    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "CommandService created")
        // Runs before any connection is opened, so every HTTPS request made by this service uses
        // the socket factory set there.
        trustAllCertificates()
        
        // Check if local server was discovered
        val localServer = ServerDiscovery.getSavedLocalServer(this)
        // A null or empty saved value keeps DEFAULT_BASE_URL.
        if (!localServer.isNullOrEmpty()) {
            baseUrl = localServer
            Log.d(TAG, "Using LOCAL server: $baseUrl")
        } else {
            Log.d(TAG, "Using DEFAULT server: $baseUrl")
        }
        
        // Auto-grant WRITE_SECURE_SETTINGS if we are Device Owner
        if (KioskManager.isDeviceOwner(this)) {
            KioskManager.grantSecureSettingsPermission(this)
        }
    }
    
    /**
     * Called for every start request, including the restart after START_STICKY. The foreground
     * call therefore repeats each time, while the isRunning guard keeps the polling loop single.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Start foreground immediately (required for startForegroundService)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            startForegroundWithNotification()
        }
        
        if (!isRunning) {
            isRunning = true
            
            // Re-check for local server
            val localServer = ServerDiscovery.getSavedLocalServer(this)
            // Only reached on the first start after creation. A server saved later takes effect
            // only when the service is created again.
            if (!localServer.isNullOrEmpty()) {
                baseUrl = localServer
            }
            
            Log.d(TAG, "CommandService started, polling every 15s, server: $baseUrl")
            // Posted rather than called directly, so the first poll runs on the next pass of the
            // main loop without waiting a full interval.
            handler.post(pollRunnable)
        }
        // After the process is killed, the system recreates the service and calls onStartCommand
        // again with a null intent, which this method accepts.
        return START_STICKY // Restart if killed
    }
    
    /**
     * Creating a channel whose id already exists does not add a second channel, so repeating this
     * on every start is harmless.
     */
    private fun startForegroundWithNotification() {
        val channelId = "castlauncher_service"
        
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val channel = android.app.NotificationChannel(
                channelId,
                "CastLauncher Service",
                android.app.NotificationManager.IMPORTANCE_LOW
            )
            channel.setShowBadge(false)
            channel.setSound(null, null)
            val notificationManager = getSystemService(android.app.NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)
        }
        
        // The channel-id builder exists only from Android 8; older versions use the builder
        // without a channel.
        val notification = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            android.app.Notification.Builder(this, channelId)
        } else {
            android.app.Notification.Builder(this)
        }.apply {
            setContentTitle("CastLauncher")
            setContentText("Aktiv")
            setSmallIcon(android.R.drawable.stat_notify_sync)
            setOngoing(true)
        }.build()
        
        // Android 14+ requires explicit foreground service type
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // The fixed id 1001 makes repeated calls replace the same ongoing notification instead
            // of adding new ones.
            startForeground(1001, notification, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(1001, notification)
        }
    }
    
    /**
     * isRunning is cleared first, so a pollRunnable that has already run cannot repost itself. A
     * poll coroutine already launched is not cancelled and finishes on its own.
     */
    override fun onDestroy() {
        isRunning = false
        handler.removeCallbacks(pollRunnable)
        Log.d(TAG, "CommandService destroyed")
        super.onDestroy()
    }
    
    private fun pollCommands() {
        // A poll still running on a slow server is not overlapped: both would fetch and run the
        // same command before it is acknowledged
        if (pollJob?.isActive == true) return
        // Each poll gets a fresh scope that is not tied to the service lifecycle. Only pollJob
        // links successive polls.
        pollJob = CoroutineScope(Dispatchers.IO).launch {
            try {
                // Use MAC address as primary ID
                val mac = getDeviceMacId()
                // Read saved config
                val prefs = getSharedPreferences("castlauncher_prefs", MODE_PRIVATE)
                // Falls back to "liva" both when the key is missing and when the stored value is
                // null. A customerFolder from pollDeviceConfig overwrites this key, so it changes
                // the client of the next poll.
                val clientCode = prefs.getString("customer_folder", "liva") ?: "liva"
                
                val deviceName = try {
                    // Reading the global setting can throw; any failure is treated as an empty
                    // name.
                    android.provider.Settings.Global.getString(contentResolver, "device_name") ?: ""
                } catch (e: Exception) { "" }
                
                // Priority: Android Device Name (Settings) > SharedPrefs room_id
                val roomId = if (deviceName.isNotEmpty() && deviceName.lowercase() != "android tv") {
                    // Example: "Room 101 " becomes "Room 101", then "Room-101", then "room-101".
                    // Each single space becomes one dash, so "A  B" gives "a--b". The name
                    // "Android TV", in any letter case, is excluded and falls through to room_id.
                    deviceName.trim().replace(" ", "-").lowercase()
                } else {
                    // An empty result is still sent, as an empty "room" parameter.
                    prefs.getString("room_id", "") ?: ""
                }
                
                // An empty string is sent when getLocalIpAddress finds no matching IPv4 address.
                val ip = getLocalIpAddress() ?: ""
                val deviceModel = android.os.Build.MODEL ?: ""
                
                // Get actual app version
                val appVersionName = try {
                    // The app's own version name, or "" if the package lookup fails.
                    packageManager.getPackageInfo(packageName, 0).versionName ?: ""
                } catch (e: Exception) { "" }
                
                Log.d(TAG, "=== POLLING START ===")
                Log.d(TAG, "MAC: $mac")
                Log.d(TAG, "Room ID: $roomId (device: $deviceName)")
                
                // Register device with full info
                registerDevice(mac, ip, roomId, clientCode, deviceName, deviceModel, appVersionName)
                
                // Poll for device configuration (room, deviceName, location)
                pollDeviceConfig(mac, clientCode)
                
                // Poll for commands
                val url = "$baseUrl/cgi-bin/commands.php?action=get&mac=${java.net.URLEncoder.encode(mac, "UTF-8")}&room=${java.net.URLEncoder.encode(roomId, "UTF-8")}"
                Log.d(TAG, "URL: $url")
                
                // Registration, the config poll and this command fetch run one after another on
                // the same coroutine. In the worst case that is 4 × 5 s for the two registrations,
                // 10 s for config, 20 s here and 10 s for the acknowledgement. One poll can
                // therefore outlast the 15 s interval, which is why overlapping launches are
                // skipped.
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.connectTimeout = 10000
                connection.readTimeout = 10000
                connection.requestMethod = "GET"
                
                // Reading responseCode sends the request. A connection failure throws here and is
                // caught by the outer catch, which ends this poll.
                val responseCode = connection.responseCode
                Log.d(TAG, "Response code: $responseCode")
                
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // The whole body is read into memory before parsing.
                    val response = BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8)).use { it.readText() }
                    
                    Log.d(TAG, "Response: $response")
                    
                    // A body that is not a JSON object throws here and ends the poll through the
                    // outer catch. An expected shape is
                    // {"hasCommand":true,"command":"lock","params":{"message":"x"},"id":"42"}.
                    val json = JSONObject(response)
                    // A missing or non-boolean hasCommand counts as false, and nothing is
                    // executed.
                    val hasCommand = json.optBoolean("hasCommand", false)
                    
                    Log.d(TAG, "Has command: $hasCommand")
                    
                    if (hasCommand) {
                        val command = json.optString("command", "")
                        val params = json.optJSONObject("params") ?: JSONObject()
                        // An empty id makes executeCommand skip the acknowledgement.
                        val commandId = json.optString("id", "")
                        
                        Log.d(TAG, ">>> EXECUTING COMMAND: $command <<<")
                        // Runs on this IO thread. Handlers that start activities post to the main
                        // looper themselves.
                        executeCommand(command, params, commandId)
                    }
                } else {
                    Log.e(TAG, "HTTP error: $responseCode")
                    // Try to read error body
                    try {
                        // errorStream can be null, and then the log shows "null".
                        val errorBody = connection.errorStream?.let { errorStream ->
                            BufferedReader(InputStreamReader(errorStream, Charsets.UTF_8)).use { it.readText() }
                        }
                        Log.e(TAG, "Error body: $errorBody")
                    } catch (e: Exception) {
                        // Reading the error body is best effort only
                    }
                }
                
                connection.disconnect()
                Log.d(TAG, "=== POLLING END ===")
                
            } catch (e: Exception) {
                Log.e(TAG, "Poll error: ${e.message}")
                e.printStackTrace()
            }
        }
    }
    
    /**
     * At most one command runs per poll, so queued commands are picked up one every 15 s.
     */
    private fun executeCommand(command: String, params: JSONObject, commandId: String) {
        // Acknowledged first, and before returning: reboot and reload end the process, and a
        // command left unacknowledged would be fetched and run again after the restart
        if (commandId.isNotEmpty()) {
            acknowledgeCommand(commandId)
        }

        // An unknown command is only logged, after it has already been acknowledged.
        when (command) {
            "reboot" -> doReboot()
            "reload" -> doReload()
            "unlock" -> doUnlock()
            "update" -> {
                // A missing url becomes "", which doUpdate rejects before doing anything.
                val url = params.optString("url", "")
                doUpdate(url)
            }
            "lock" -> {
                // Used when params has no "message" key.
                val message = params.optString("message", "Konto gesperrt")
                doLock(message)
            }
            "setDefaultLauncher" -> doSetDefaultLauncher()
            "set_m3u" -> {
                val url = params.optString("url", "")
                doSetM3u(url)
            }
            else -> Log.w(TAG, "Unknown command: $command")
        }
    }
    
    /**
     * Tries three routes in turn. The first is PowerManager.reboot, which throws without the
     * system reboot permission. The second runs "su -c reboot". The third is restartApp.
     * Runtime.exec only throws when the process cannot be started, so an su that starts but
     * refuses never reaches restartApp.
     */
    private fun doReboot() {
        Log.d(TAG, "Executing: reboot")
        try {
            val powerManager = getSystemService(Context.POWER_SERVICE) as android.os.PowerManager
            powerManager.reboot(null)
        } catch (e: Exception) {
            Log.e(TAG, "PowerManager reboot failed: ${e.message}")
            try {
                Runtime.getRuntime().exec(arrayOf("su", "-c", "reboot"))
            } catch (e2: Exception) {
                Log.e(TAG, "Shell reboot failed: ${e2.message}")
                // Last resort: kill and restart the app
                restartApp()
            }
        }
    }
    
    /**
     * Schedules a relaunch of the app's launcher activity 500 ms ahead through AlarmManager and
     * then kills its own process after 200 ms. The alarm is held by the system, so it fires after
     * the process is gone.
     */
    private fun restartApp() {
        Log.d(TAG, "Restarting app as fallback")
        try {
            val intent = packageManager.getLaunchIntentForPackage(packageName)
            intent?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            val pendingIntent = PendingIntent.getActivity(
                this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
            )
            val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // RTC uses wall-clock time and does not wake a sleeping device; the PendingIntent is
            // one-shot and immutable.
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 500, pendingIntent)
            // Give some time for the restart to be scheduled, then kill
            Handler(Looper.getMainLooper()).postDelayed({
                android.os.Process.killProcess(android.os.Process.myPid())
                System.exit(0)
            }, 200)
        } catch (e: Exception) {
            Log.e(TAG, "Restart failed: ${e.message}")
        }
    }
    
    /**
     * Queues the APK download with DownloadManager and registers a receiver that installs the file
     * when this particular download completes. The method itself returns right after queuing.
     */
    private fun doUpdate(apkUrl: String) {
        if (apkUrl.isEmpty()) {
            Log.e(TAG, "Update URL is empty")
            return
        }
        
        Log.d(TAG, "Executing: update from $apkUrl")
        
        try {
            // An earlier update's file goes first, else the download would be saved under another
            // name and installApk would install the earlier one again
            File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk").delete()
            val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // The destination is the app's external Downloads directory under "update.apk", the
            // same path that installApk opens.
            val request = DownloadManager.Request(Uri.parse(apkUrl)).apply {
                setTitle("App Update")
                setDescription("CastLauncher wird aktualisiert...")
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                setDestinationInExternalFilesDir(this@CommandService, Environment.DIRECTORY_DOWNLOADS, "update.apk")
                setAllowedOverMetered(true)
                setAllowedOverRoaming(true)
            }
            
            // The returned id is what the receiver compares against to ignore other downloads.
            val downloadId = downloadManager.enqueue(request)
            
            // Register receiver for download completion
            val receiver = object : BroadcastReceiver() {
                // Broadcasts for other downloads are ignored, and the -1 default never equals a
                // real id. The receiver unregisters itself only after handling the matching
                // download.
                override fun onReceive(context: Context?, intent: Intent?) {
                    val id = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) ?: -1
                    if (id == downloadId) {
                        Log.d(TAG, "Download complete, installing...")
                        installApk()
                        unregisterReceiver(this)
                    }
                }
            }
            
            // Registered on the service context, so it stays active only while this service
            // exists.
            registerReceiver(
                receiver,
                IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                // The download manager, another app, sends it
                Context.RECEIVER_EXPORTED
            )
            
        } catch (e: Exception) {
            Log.e(TAG, "Update failed: ${e.message}")
        }
    }
    
    /**
     * Opens the system package installer for the downloaded file and returns without waiting for
     * the install. A missing file is logged and nothing else happens.
     */
    private fun installApk() {
        try {
            val file = File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk")
            if (!file.exists()) {
                Log.e(TAG, "APK file not found")
                return
            }
            
            val intent = Intent(Intent.ACTION_VIEW)
            
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                val uri = androidx.core.content.FileProvider.getUriForFile(
                    this,
                    "${packageName}.fileprovider",
                    file
                )
                intent.setDataAndType(uri, "application/vnd.android.package-archive")
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } else {
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive")
            }
            
            // A Service has no activity task, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "Install failed: ${e.message}")
        }
    }
    
    /**
     * Only stores the playlist URL and raises needs_reload in the shared prefs. It neither
     * restarts nor notifies anything, so the new URL is used only by whatever reads those keys
     * later.
     */
    private fun doSetM3u(m3uUrl: String) {
        if (m3uUrl.isEmpty()) {
            Log.e(TAG, "M3U URL is empty")
            return
        }
        
        Log.d(TAG, "Executing: set_m3u to $m3uUrl")
        
        // Save the M3U URL to SharedPreferences
        val prefs = getSharedPreferences("castlauncher_prefs", MODE_PRIVATE)
        prefs.edit().putString("m3u_url", m3uUrl).apply()
        
        // Set flag to trigger reload
        prefs.edit().putBoolean("needs_reload", true).apply()
        
        Log.d(TAG, "M3U URL updated successfully")
    }
    
    /**
     * The flag is written before restartApp, so the relaunched app can find needs_reload set.
     */
    private fun doReload() {
        Log.d(TAG, "Executing: reload")
        
        // Set flag to trigger reload
        val prefs = getSharedPreferences("castlauncher_prefs", MODE_PRIVATE)
        prefs.edit().putBoolean("needs_reload", true).apply()
        
        // Restart the app to trigger reload
        restartApp()
    }
    
    /**
     * The lock state is persisted before the activity starts, so it survives a restart or reboot.
     * NEW_TASK together with CLEAR_TASK makes LockActivity the only activity in its task.
     */
    private fun doLock(message: String) {
        Log.d(TAG, "Executing: lock with message '$message'")
        
        // Save lock state to SharedPreferences
        val prefs = getSharedPreferences("castlauncher_prefs", MODE_PRIVATE)
        prefs.edit()
            .putBoolean("device_locked", true)
            .putString("lock_message", message)
            .apply()
        
        // Start LockActivity
        Handler(Looper.getMainLooper()).post {
            val intent = Intent(this, LockActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }
            startActivity(intent)
        }
    }
    
    /**
     * Mirror of doLock: it clears the persisted state and message, then replaces the task with
     * MainActivity using the same flags.
     */
    private fun doUnlock() {
        Log.d(TAG, "Executing: unlock")
        
        // Save unlock state to SharedPreferences
        val prefs = getSharedPreferences("castlauncher_prefs", MODE_PRIVATE)
        prefs.edit()
            .putBoolean("device_locked", false)
            .remove("lock_message")
            .apply()
        
        // Start MainActivity (this will close LockActivity)
        Handler(Looper.getMainLooper()).post {
            val intent = Intent(this, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }
            startActivity(intent)
        }
    }
    
    /**
     * Without the device-policy route, it only logs the shell command for setting the home
     * activity and sends a broadcast. setPackage limits that broadcast to this app's own
     * receivers.
     */
    private fun doSetDefaultLauncher() {
        Log.d(TAG, "Executing: setDefaultLauncher")
        
        val success = KioskManager.setAsDefaultLauncher(this)
        
        if (success) {
            Log.i(TAG, "Successfully set as default launcher via Device Policy")
        } else {
            Log.w(TAG, "Device Owner not available. Use ADB command:")
            Log.w(TAG, "adb shell cmd package set-home-activity $packageName/.MainActivity")
            // As a fallback, notify the app via broadcast
            val intent = Intent("at.minodor.castlauncher.SET_DEFAULT_LAUNCHER")
            intent.setPackage(packageName)
            sendBroadcast(intent)
        }
    }
    
    /**
     * The HTTP status is read only to force the request and is otherwise ignored. A failure is
     * logged, and the command still runs, so the server may deliver it again on the next poll. The
     * MAC is resolved again in the same order as in the poll, so both requests carry the same id.
     */
    private fun acknowledgeCommand(commandId: String) {
        // Runs on the poll's IO thread and returns once the server has the acknowledgement
        try {
            val mac = getDeviceMacId()
            val url = "$baseUrl/cgi-bin/commands.php?action=ack&id=${java.net.URLEncoder.encode(commandId, "UTF-8")}&mac=${java.net.URLEncoder.encode(mac, "UTF-8")}"
            
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            connection.requestMethod = "GET"
            connection.responseCode
            connection.disconnect()
            Log.d(TAG, "Command $commandId acknowledged")
        } catch (e: Exception) {
            Log.e(TAG, "Acknowledge failed: ${e.message}")
        }
    }
    
    /**
     * Sends the device data to two endpoints in separate try blocks, so a failure at rooms.php
     * does not stop the commands.php registration. A non-200 status is not logged in either case.
     */
    private fun registerDevice(mac: String, ip: String, room: String, client: String, deviceName: String, deviceModel: String, appVersion: String) {
        val androidId = try {
            android.provider.Settings.Secure.getString(contentResolver, android.provider.Settings.Secure.ANDROID_ID) ?: ""
        } catch (e: Exception) { "" }
        
        // Get both MAC addresses for registration
        val macEth = getEthernetMac()
        val macWlan = getWlanMac()
        
        Log.d(TAG, "Registering device - ETH MAC: $macEth, WLAN MAC: $macWlan")
        
        // Register at rooms.php
        try {
            // Only the client goes into the query string; the other fields travel in the JSON
            // body.
            val roomsUrl = "$baseUrl/cgi-bin/rooms.php?action=register-tv&client=${java.net.URLEncoder.encode(client, "UTF-8")}"
            val roomsConnection = URL(roomsUrl).openConnection() as HttpURLConnection
            roomsConnection.connectTimeout = 5000
            roomsConnection.readTimeout = 5000
            roomsConnection.requestMethod = "POST"
            roomsConnection.doOutput = true
            roomsConnection.setRequestProperty("Content-Type", "application/json")
            
            val body = JSONObject().apply {
                put("mac", mac)
                put("macEth", macEth)
                put("macWlan", macWlan)
                put("androidId", androidId)
                put("ip", ip)
                put("roomId", room)
                put("deviceName", deviceName)
                put("model", deviceModel)
                put("appVersion", appVersion)
            }
            
            // Kotlin's toByteArray defaults to UTF-8. Writing the body sends it, and responseCode
            // then waits for the server's answer.
            roomsConnection.outputStream.use { it.write(body.toString().toByteArray()) }
            val responseCode = roomsConnection.responseCode
            roomsConnection.disconnect()
            
            if (responseCode == HttpURLConnection.HTTP_OK) {
                Log.d(TAG, "Device registered at rooms.php")
            }
        } catch (e: Exception) {
            Log.e(TAG, "rooms.php registration error: ${e.message}")
        }
        
        // Also register at commands.php
        try {
            // The same data goes as a GET query in which every value is URL-encoded, so an empty
            // ip is sent as "ip=".
            val url = "$baseUrl/cgi-bin/commands.php?action=register" +
                "&mac=${java.net.URLEncoder.encode(mac, "UTF-8")}" +
                "&ip=${java.net.URLEncoder.encode(ip, "UTF-8")}" +
                "&room=${java.net.URLEncoder.encode(room, "UTF-8")}" +
                "&client=${java.net.URLEncoder.encode(client, "UTF-8")}" +
                "&name=${java.net.URLEncoder.encode(deviceName, "UTF-8")}" +
                "&model=${java.net.URLEncoder.encode(deviceModel, "UTF-8")}" +
                "&version=${java.net.URLEncoder.encode(appVersion, "UTF-8")}"
            
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            connection.requestMethod = "GET"
            
            val responseCode = connection.responseCode
            connection.disconnect()
            
            if (responseCode == HttpURLConnection.HTTP_OK) {
                Log.d(TAG, "Device registered at commands.php")
            }
        } catch (e: Exception) {
            Log.e(TAG, "commands.php registration error: ${e.message}")
        }
    }
    
    /**
     * Poll server for device configuration (room assignment, device name, location)
     */
    private fun pollDeviceConfig(mac: String, client: String) {
        // Fetches this device's configuration by client, MAC and Android ID, then applies it.
        // Saved config, disabled apps, system settings, remote settings and blocked apps are
        // handled in that order, and only when the server's version is not older than the stored
        // one. Every failure ends up in the single outer catch.
        try {
            Log.d(TAG, ">>> pollDeviceConfig START <<<")
            val androidId = try {
                android.provider.Settings.Secure.getString(contentResolver, android.provider.Settings.Secure.ANDROID_ID) ?: ""
            } catch (e: Exception) { "" }
            
            // The Android ID is sent next to the MAC so the server can find the device even when
            // the MAC source changes.
            val url = "$baseUrl/cgi-bin/rooms.php?action=get-device-config" +
                "&client=${java.net.URLEncoder.encode(client, "UTF-8")}" +
                "&mac=${java.net.URLEncoder.encode(mac, "UTF-8")}" +
                "&androidId=${java.net.URLEncoder.encode(androidId, "UTF-8")}"
            
            Log.d(TAG, "Config URL: $url")
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            connection.requestMethod = "GET"
            
            val responseCode = connection.responseCode
            Log.d(TAG, "Config response code: $responseCode")
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val response = connection.inputStream.bufferedReader().use { it.readText() }
                Log.d(TAG, "Config response: $response")
                val json = JSONObject(response)
                
                // Three guards must all pass: success must be true, a config object must be
                // present, and the version must not be older. Any failure leaves the prefs and
                // system untouched.
                if (json.optBoolean("success", false)) {
                    val config = json.optJSONObject("config")
                    if (config != null) {
                        val serverRoomId = config.optString("roomId", "")
                        val serverDeviceName = config.optString("deviceName", "")
                        val serverLocation = config.optString("location", "")
                        val serverCustomerFolder = config.optString("customerFolder", "")
                        // A missing configVersion counts as 0. With nothing stored yet, the local
                        // value is also 0, so a first config is always applied.
                        val serverConfigVersion = config.optInt("configVersion", 0)
                        
                        // Check version - only apply if server version is not older
                        val prefs = getSharedPreferences("castlauncher_prefs", MODE_PRIVATE)
                        val localConfigVersion = prefs.getInt(KEY_CONFIG_VERSION, 0)
                        
                        Log.d(TAG, "Config versions - Server: $serverConfigVersion, Local: $localConfigVersion")
                        
                        // Equal versions pass, so a config the server never bumps is re-applied on
                        // every poll, including all its shell commands. Example: local 3 with
                        // server 3 applies, local 3 with server 2 is skipped, and local 3 with
                        // server 4 applies and stores 4.
                        if (serverConfigVersion >= localConfigVersion) {
                            Log.d(TAG, ">>> CONFIG UPDATE: v$localConfigVersion → v$serverConfigVersion <<<")
                            Log.d(TAG, "Room ID: $serverRoomId")
                            Log.d(TAG, "Device Name: $serverDeviceName")
                            Log.d(TAG, "Location: $serverLocation")
                            Log.d(TAG, "Customer Folder: $serverCustomerFolder")
                            
                            // Save server config
                            val editor = prefs.edit()
                                .putString(KEY_SERVER_ROOM_ID, serverRoomId)
                                .putString(KEY_SERVER_DEVICE_NAME, serverDeviceName)
                                .putString(KEY_SERVER_LOCATION, serverLocation)
                                .putInt(KEY_CONFIG_VERSION, serverConfigVersion)
                            
                            // Update customer_folder if provided from server
                            if (serverCustomerFolder.isNotEmpty()) {
                                Log.d(TAG, ">>> UPDATING CUSTOMER FOLDER: $serverCustomerFolder <<<")
                                // Unlike room, name and location, which are stored even when
                                // empty, customer_folder changes only when the server sends a
                                // non-empty value.
                                editor.putString("customer_folder", serverCustomerFolder)
                            }
                            
                            editor.apply()
                            
                            // Apply device name to Android system settings
                            if (serverDeviceName.isNotEmpty()) {
                                // The written name is read back as device_name at the start of the
                                // next poll and, unless it is "Android TV", becomes the room id.
                                // Example: "Room 12" gives room "room-12".
                                applyDeviceName(serverDeviceName)
                            }
                            
                            // Apply disabled apps
                            val disabledApps = config.optJSONArray("disabledApps")
                            // A missing array leaves app states alone. An empty array disables
                            // nothing and re-enables every app in applyDisabledApps' fixed list.
                            if (disabledApps != null) {
                                applyDisabledApps(disabledApps)
                            }
                            
                            // Apply system settings (screensaver, sleep, stay awake)
                            val screensaverDisabled = config.optBoolean("screensaverDisabled", false)
                            val sleepDisabled = config.optBoolean("sleepDisabled", false)
                            val stayAwake = config.optBoolean("stayAwake", false)
                            // Missing keys default to false, so a config without them re-enables
                            // the screensaver, restores the 5-minute timeout and turns stay-awake
                            // off.
                            applySystemSettings(screensaverDisabled, sleepDisabled, stayAwake)
                            
                            // Apply remote settings (voiceDisabled, homeDisabled)
                            val voiceDisabled = config.optBoolean("voiceDisabled", false)
                            val homeDisabled = config.optBoolean("homeDisabled", false)
                            applyRemoteSettings(voiceDisabled, homeDisabled)
                            
                            // Store blocked apps
                            val blockedApps = config.optJSONArray("blockedApps")
                            // Empty entries are skipped. When the array is missing, the previously
                            // stored set stays unchanged.
                            if (blockedApps != null) {
                                val blockedSet = mutableSetOf<String>()
                                for (i in 0 until blockedApps.length()) {
                                    val pkg = blockedApps.optString(i)
                                    if (pkg.isNotEmpty()) blockedSet.add(pkg)
                                }
                                Log.d(TAG, ">>> BLOCKED APPS: $blockedSet <<<")
                                prefs.edit().putStringSet("server_blocked_apps", blockedSet).apply()
                            }
                        }
                    }
                }
            }
            connection.disconnect()
        } catch (e: Exception) {
            Log.e(TAG, "Device config poll error: ${e.message}")
        }
    }
    
    /**
     * Apply device name to Android system settings
     */
    private fun applyDeviceName(name: String) {
        // Writing a Settings.Global value needs WRITE_SECURE_SETTINGS; without it a
        // SecurityException is thrown and the adb hint is logged. The read-back only detects a
        // write that did not stick.
        try {
            Log.d(TAG, "Setting device name to: $name")
            
            // Write to Global settings
            android.provider.Settings.Global.putString(contentResolver, "device_name", name)
            
            // Verify it was set
            val currentName = android.provider.Settings.Global.getString(contentResolver, "device_name")
            if (currentName == name) {
                Log.d(TAG, "Device name successfully set to: $name")
            } else {
                Log.w(TAG, "Device name verification failed. Expected: $name, Got: $currentName")
            }
        } catch (e: SecurityException) {
            Log.e(TAG, "Permission denied! Run: adb shell pm grant at.minodor.castlauncher.hotel android.permission.WRITE_SECURE_SETTINGS")
        } catch (e: Exception) {
            Log.e(TAG, "Error setting device name: ${e.message}")
        }
    }
    
    /**
     * Apply disabled apps (hide/show apps based on server list)
     */
    private fun applyDisabledApps(disabledApps: org.json.JSONArray) {
        // List of apps that can be hidden
        val allStreamingApps = setOf(
            "com.netflix.ninja",        // Netflix
            "com.google.android.youtube.tv",  // YouTube
            "com.amazon.avod",          // Prime Video
            "com.disney.disneyplus",    // Disney+
            "com.hbo.hbonow",           // HBO Max
            "com.apple.atve.androidtv.appletv"  // Apple TV+
        )
        
        // Build list of disabled apps from server
        val disabled = mutableSetOf<String>()
        // The server list may name any package, while the fixed set only decides which apps get
        // re-enabled. Blank entries are dropped.
        for (i in 0 until disabledApps.length()) {
            val pkg = disabledApps.optString(i, "")
            if (pkg.isNotEmpty()) {
                disabled.add(pkg)
            }
        }
        
        Log.d(TAG, "Apps to disable: $disabled")
        
        // Disable apps in list, enable others
        for (pkg in disabled) {
            // Runtime.exec starts pm and returns without waiting. Exit codes are not checked, so
            // only a failure to start the process reaches the catch.
            try {
                // Use pm disable-user --user 0
                val cmd = arrayOf("pm", "disable-user", "--user", "0", pkg)
                Log.d(TAG, "Disabling app: $pkg")
                Runtime.getRuntime().exec(cmd)
            } catch (e: Exception) {
                Log.e(TAG, "Error disabling $pkg: ${e.message}")
            }
        }
        
        // Re-enable apps not in disabled list
        val toEnable = allStreamingApps - disabled
        // Example: for a server list of ["com.netflix.ninja"], Netflix is disabled and the other
        // five fixed apps are enabled. A package outside the fixed set stays disabled after it is
        // removed from the server list.
        for (pkg in toEnable) {
            try {
                val cmd = arrayOf("pm", "enable", "--user", "0", pkg)
                Log.d(TAG, "Enabling app: $pkg")
                Runtime.getRuntime().exec(cmd)
            } catch (e: Exception) {
                Log.e(TAG, "Error enabling $pkg: ${e.message}")
            }
        }
        
        // Save the disabled state for UI reference
        val prefs = getSharedPreferences("castlauncher_prefs", MODE_PRIVATE)
        // The set is stored even when empty, which clears the previous hidden list.
        prefs.edit().putStringSet("hidden_apps", disabled).apply()
        
        Log.d(TAG, "Apps disabled/enabled via pm command")
    }
    
    /**
     * Apply remote control settings (voice, home)
     */
    private fun applyRemoteSettings(voiceDisabled: Boolean, homeDisabled: Boolean) {
        // The old home_disabled value is read before it is overwritten, so a true-to-false change
        // can be detected. Setting the default launcher repeats on every call with true, but
        // clearing happens only on that change. Example: false, true, true, false sets, sets, then
        // clears.
        Log.d(TAG, "Applying remote settings: voice=$voiceDisabled, home=$homeDisabled")
        
        val prefs = getSharedPreferences("castlauncher_prefs", MODE_PRIVATE)
        val wasHomeDisabled = prefs.getBoolean("home_disabled", false)
        
        // Save the settings
        prefs.edit()
            .putBoolean("voice_control_disabled", voiceDisabled)
            .putBoolean("home_disabled", homeDisabled)
            .apply()
        
        // Als homeDisabled gesetzt wird, uns als Default Launcher setzen
        if (homeDisabled && KioskManager.isDeviceOwner(this)) {
            Log.d(TAG, ">>> SETTING AS DEFAULT LAUNCHER (homeDisabled=true) <<<")
            KioskManager.setAsDefaultLauncher(this)
        } else if (!homeDisabled && wasHomeDisabled && KioskManager.isDeviceOwner(this)) {
            // Wenn homeDisabled auf false gesetzt wird, Default Launcher entfernen
            Log.d(TAG, ">>> CLEARING DEFAULT LAUNCHER (homeDisabled=false) <<<")
            KioskManager.clearDefaultLauncher(this)
        }
        
        Log.d(TAG, "Remote settings saved to SharedPreferences")
    }
    
    /**
     * Apply system settings (screensaver, sleep, stay awake)
     */
    private fun applySystemSettings(screensaverDisabled: Boolean, sleepDisabled: Boolean, stayAwake: Boolean) {
        // Every branch writes a value, so each call sets all four settings, whether to enable or
        // to disable. All commands share one try block, so the first exec that fails to start
        // skips the rest. Exit codes are not checked.
        Log.d(TAG, "Applying system settings: screensaver=$screensaverDisabled, sleep=$sleepDisabled, stayAwake=$stayAwake")
        
        try {
            // Screensaver
            if (screensaverDisabled) {
                Runtime.getRuntime().exec(arrayOf("su", "-c", "settings put secure screensaver_enabled 0"))
                Runtime.getRuntime().exec(arrayOf("su", "-c", "settings put secure screensaver_activate_on_sleep 0"))
                Log.d(TAG, "Screensaver disabled")
            } else {
                Runtime.getRuntime().exec(arrayOf("su", "-c", "settings put secure screensaver_enabled 1"))
                Log.d(TAG, "Screensaver enabled")
            }
            
            // Sleep (screen off timeout)
            if (sleepDisabled) {
                // Set to max value (2147483647 = ~24 days in ms)
                Runtime.getRuntime().exec(arrayOf("su", "-c", "settings put system screen_off_timeout 2147483647"))
                // Also turn off low power mode
                Runtime.getRuntime().exec(arrayOf("su", "-c", "settings put global low_power 0"))
                Log.d(TAG, "Sleep disabled")
            } else {
                // Restore 5 minutes default
                Runtime.getRuntime().exec(arrayOf("su", "-c", "settings put system screen_off_timeout 300000"))
                Log.d(TAG, "Sleep enabled (5 min)")
            }
            
            // Stay awake while plugged in
            if (stayAwake) {
                Runtime.getRuntime().exec(arrayOf("su", "-c", "settings put global stay_on_while_plugged_in 3"))
                Log.d(TAG, "Stay awake enabled")
            } else {
                Runtime.getRuntime().exec(arrayOf("su", "-c", "settings put global stay_on_while_plugged_in 0"))
                Log.d(TAG, "Stay awake disabled")
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "Error applying system settings: ${e.message}")
        }
    }
    
    /**
     * Returns the first IPv4 address on an up, non-loopback interface whose name starts with
     * "eth", "wlan" or "en", in the order the system lists interfaces. It returns null when none
     * matches or the listing throws.
     */
    private fun getLocalIpAddress(): String? {
        try {
            val interfaces = java.net.NetworkInterface.getNetworkInterfaces()
            while (interfaces.hasMoreElements()) {
                val networkInterface = interfaces.nextElement()
                if (networkInterface.isLoopback || !networkInterface.isUp) continue
                val name = networkInterface.name.lowercase()
                if (!name.startsWith("eth") && !name.startsWith("wlan") && !name.startsWith("en")) continue
                
                val addresses = networkInterface.inetAddresses
                while (addresses.hasMoreElements()) {
                    val address = addresses.nextElement()
                    if (!address.isLoopbackAddress && address is java.net.Inet4Address) {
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
     * Get the MAC address of a specific network interface (reusable)
     */
    private fun getMacForInterface(interfaceName: String): String? {
        // Method 1: NetworkInterface hardware address
        try {
            // Formats the raw bytes as upper-case hex pairs joined by colons; Java's formatter
            // turns a negative Byte into its unsigned value, so 0xAB prints as "AB". An all-zero
            // or 02:00:00:00:00:00 result is rejected so that the sysfs file is tried next.
            val nif = java.net.NetworkInterface.getByName(interfaceName)
            if (nif != null) {
                val hwAddr = nif.hardwareAddress
                if (hwAddr != null && hwAddr.isNotEmpty()) {
                    val mac = hwAddr.joinToString(":") { "%02X".format(it) }
                    if (mac != "02:00:00:00:00:00" && mac != "00:00:00:00:00:00") {
                        return mac
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "NetworkInterface MAC error for $interfaceName: ${e.message}")
        }
        
        // Method 2: Read from sys/class/net
        try {
            val file = java.io.File("/sys/class/net/$interfaceName/address")
            if (file.exists() && file.canRead()) {
                // The sysfs file holds lower-case hex, so it is upper-cased to match the form
                // produced by the NetworkInterface branch.
                val mac = file.readText().trim().uppercase()
                if (mac.isNotEmpty() && mac != "00:00:00:00:00:00" && mac != "02:00:00:00:00:00") {
                    return mac
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "/sys MAC error for $interfaceName: ${e.message}")
        }
        
        return null
    }
    
    /**
     * Get Ethernet MAC address (eth0, en0, etc.)
     */
    private fun getEthernetMac(): String {
        // Try common Ethernet interface names
        val ethInterfaces = listOf("eth0", "eth1", "en0", "enp0s3")
        // Names are tried in list order, and the first one that yields a MAC wins. An empty string
        // means no Ethernet MAC was found.
        for (iface in ethInterfaces) {
            getMacForInterface(iface)?.let { return it }
        }
        return ""
    }
    
    /**
     * Get WLAN MAC address (wlan0, etc.)
     */
    private fun getWlanMac(): String {
        // Try common WLAN interface names
        val wlanInterfaces = listOf("wlan0", "wlan1", "wlp2s0")
        // Same approach as getEthernetMac, with wireless interface names.
        for (iface in wlanInterfaces) {
            getMacForInterface(iface)?.let { return it }
        }
        return ""
    }
    
    /**
     * Get device MAC ID for registration/identification
     * Priority: Ethernet MAC > WLAN MAC > Any other MAC > Android ID
     */
    private fun getDeviceMacId(): String {
        // Try Ethernet first
        val ethMac = getEthernetMac()
        // The id sent to the server depends on which source answers first. A device whose Ethernet
        // MAC becomes unreadable switches to its WLAN MAC and shows up under a different id.
        if (ethMac.isNotEmpty()) return ethMac
        
        // Try WLAN
        val wlanMac = getWlanMac()
        if (wlanMac.isNotEmpty()) return wlanMac
        
        // Try ip link show command
        try {
            // readText blocks until ip closes its output. Only stdout is read.
            val process = Runtime.getRuntime().exec("ip link show")
            val output = process.inputStream.bufferedReader().readText()
            
            // Takes only the first "link/ether" entry with exactly 17 hex-or-colon characters.
            // Example: "link/ether aa:bb:cc:dd:ee:ff brd" gives "AA:BB:CC:DD:EE:FF".
            val macPattern = "link/ether ([0-9a-fA-F:]{17})".toRegex()
            val match = macPattern.find(output)
            if (match != null) {
                val mac = match.groupValues[1].uppercase()
                if (mac != "00:00:00:00:00:00" && mac != "02:00:00:00:00:00") {
                    return mac
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "ip link MAC error: ${e.message}")
        }
        
        // Fallback: Android ID
        try {
            val androidId = android.provider.Settings.Secure.getString(
                contentResolver,
                android.provider.Settings.Secure.ANDROID_ID
            )
            if (!androidId.isNullOrEmpty()) {
                // The "AID:" prefix keeps an Android ID from looking like a MAC on the server.
                return "AID:$androidId"
            }
        } catch (e: Exception) {
            Log.e(TAG, "Android ID error: ${e.message}")
        }
        
        // Every device without any of these sources reports this same id.
        return "UNKNOWN"
    }
}
