/*
 * Records HLS streams into .ts files under a storage folder read from shared preferences, as a
 * service that can be started with intents or bound to. Intents and bound clients both go through
 * startRecording, which adds a RecordingTask to a concurrent map, puts the service in the
 * foreground and hands the task to a pool of four threads. Each task creates a file with a unique
 * name, then either polls a live playlist and appends new segments until it is stopped, or fetches
 * a catchup playlist once. Stopping only clears a task's running flag; the worker thread then
 * removes the task from the map and refreshes the notification, and when the map is empty the
 * service leaves the foreground and stops itself. State changes reach the UI through an optional
 * callback that runs on the worker threads.
 */
package at.minodor.castlauncher

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.graphics.Color
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Service für Hintergrund-Aufnahmen von Live-Sendern und Catchup-Sendungen.
 * 
 * Unterstützt mehrere parallele Aufnahmen.
 * Speichert am konfigurierten USB-Speicherort.
 */
class RecordingService : Service() {
    
    companion object {
        private const val TAG = "RecordingService"
        /**
         * NOTIFICATION_ID is used by both startForeground and notify, so both always update the
         * same notification.
         */
        private const val NOTIFICATION_ID = 1001
        private const val CHANNEL_ID = "recording_channel"
        
        /**
         * Only these three actions are handled; any other action, or the null intent delivered
         * after a sticky restart, does nothing.
         */
        const val ACTION_START_RECORDING = "at.minodor.castlauncher.START_RECORDING"
        const val ACTION_STOP_RECORDING = "at.minodor.castlauncher.STOP_RECORDING"
        const val ACTION_STOP_ALL = "at.minodor.castlauncher.STOP_ALL"
        
        /**
         * Only ACTION_START_RECORDING reads these extras, except EXTRA_RECORDING_ID, which also
         * picks the recording for ACTION_STOP_RECORDING.
         */
        const val EXTRA_RECORDING_ID = "recording_id"
        const val EXTRA_CHANNEL_NAME = "channel_name"
        const val EXTRA_STREAM_URL = "stream_url"
        const val EXTRA_PROGRAM_TITLE = "program_title"
        const val EXTRA_IS_CATCHUP = "is_catchup"
        const val EXTRA_CATCHUP_START = "catchup_start"
        const val EXTRA_CATCHUP_END = "catchup_end"
    }
    
    // Aktive Recordings
    private val activeRecordings = ConcurrentHashMap<String, RecordingTask>()
    
    // Executor für Downloads
    private lateinit var executor: ExecutorService
    
    // Speicherort (aus Prefs)
    private var recordingPath: String? = null
    
    // Binder für Activity-Kommunikation
    private val binder = RecordingBinder()
    
    // Callback für UI-Updates
    var onRecordingStateChanged: ((String, RecordingState) -> Unit)? = null
    
    /**
     * Bound clients get the service instance itself, so they can call its public methods and set
     * onRecordingStateChanged directly.
     */
    inner class RecordingBinder : Binder() {
        fun getService(): RecordingService = this@RecordingService
    }
    
    override fun onBind(intent: Intent?): IBinder = binder
    
    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "RecordingService created")
        // At most four tasks download at once; later tasks wait in the pool's queue but are
        // already in activeRecordings, so they appear in the notification and in
        // getActiveRecordings before they write any data.
        executor = Executors.newFixedThreadPool(4)
        createNotificationChannel()
        
        // Speicherort laden
        val prefs = getSharedPreferences("castlauncher_prefs", MODE_PRIVATE)
        // The path is read once, at creation, so a later change in the preferences takes effect
        // only after the service is recreated; while it is null, every startRecording ends with an
        // Error state.
        recordingPath = prefs.getString("recording_usb_path", null)
    }
    
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START_RECORDING -> {
                val channelName = intent.getStringExtra(EXTRA_CHANNEL_NAME) ?: "Unknown"
                // Without a stream URL the command ends without recording and asks not to be
                // restarted; other extras fall back to defaults, and a missing id becomes a random
                // UUID.
                val streamUrl = intent.getStringExtra(EXTRA_STREAM_URL) ?: return START_NOT_STICKY
                val programTitle = intent.getStringExtra(EXTRA_PROGRAM_TITLE) ?: ""
                val recordingId = intent.getStringExtra(EXTRA_RECORDING_ID) ?: UUID.randomUUID().toString()
                val isCatchup = intent.getBooleanExtra(EXTRA_IS_CATCHUP, false)
                // Zero means unset; run treats the request as catchup only when both times are
                // positive.
                val catchupStart = intent.getLongExtra(EXTRA_CATCHUP_START, 0)
                val catchupEnd = intent.getLongExtra(EXTRA_CATCHUP_END, 0)
                
                startRecording(recordingId, channelName, streamUrl, programTitle, isCatchup, catchupStart, catchupEnd)
            }
            ACTION_STOP_RECORDING -> {
                val recordingId = intent.getStringExtra(EXTRA_RECORDING_ID)
                if (recordingId != null) {
                    stopRecording(recordingId)
                }
            }
            ACTION_STOP_ALL -> {
                stopAllRecordings()
            }
        }
        // START_STICKY lets the system recreate the killed service, passing a null intent that
        // triggers no action.
        return START_STICKY
    }
    
    private fun createNotificationChannel() {
        // Notification channels exist only from API 26; IMPORTANCE_LOW shows the notification
        // without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Aufnahmen",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Zeigt laufende Aufnahmen an"
                setShowBadge(false)
            }
            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)
        }
    }
    
    /**
     * The notification is rebuilt from the current map each time, queued tasks included; two tasks
     * on channels "A" and "B" give the title "Aufnahme läuft (2)" and the text "A, B".
     */
    private fun buildNotification(): Notification {
        val mainIntent = Intent(this, TvActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(
            this, 0, mainIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        
        val stopIntent = Intent(this, RecordingService::class.java).apply {
            action = ACTION_STOP_ALL
        }
        // Request code 1 keeps this PendingIntent separate from the activity one with code 0; the
        // action delivers ACTION_STOP_ALL to onStartCommand.
        val stopPendingIntent = PendingIntent.getService(
            this, 1, stopIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        
        val activeCount = activeRecordings.size
        val channelNames = activeRecordings.values.map { it.channelName }.joinToString(", ")
        
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Aufnahme läuft ($activeCount)")
            .setContentText(channelNames)
            .setSmallIcon(R.drawable.ic_record)
            .setColor(Color.RED)
            .setOngoing(true)
            .setContentIntent(pendingIntent)
            .addAction(R.drawable.ic_stop, "Alle stoppen", stopPendingIntent)
            .build()
    }
    
    /**
     * Called from startRecording and from each worker's finally block; with no tasks left it
     * removes the foreground notification and stops the service, otherwise it reposts the
     * notification.
     */
    private fun updateNotification() {
        if (activeRecordings.isEmpty()) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        } else {
            val notification = buildNotification()
            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager.notify(NOTIFICATION_ID, notification)
        }
    }
    
    /**
     * Startet eine neue Aufnahme.
     */
    fun startRecording(
        recordingId: String,
        channelName: String,
        streamUrl: String,
        programTitle: String,
        isCatchup: Boolean = false,
        catchupStart: Long = 0,
        catchupEnd: Long = 0
    ) {
        // The path is checked before the task is registered, so a failed start leaves no map entry
        // and no notification; here the callback runs on the caller's thread.
        if (recordingPath == null) {
            Log.e(TAG, "Kein USB-Speicherort konfiguriert!")
            onRecordingStateChanged?.invoke(recordingId, RecordingState.Error("Kein USB-Speicherort"))
            return
        }
        
        // A duplicate id is ignored without any callback, and the running task is left as it is.
        if (activeRecordings.containsKey(recordingId)) {
            Log.w(TAG, "Recording $recordingId läuft bereits")
            return
        }
        
        val task = RecordingTask(
            id = recordingId,
            channelName = channelName,
            streamUrl = streamUrl,
            programTitle = programTitle,
            isCatchup = isCatchup,
            catchupStart = catchupStart,
            catchupEnd = catchupEnd
        )
        
        // The task is registered before startForeground, so the first notification already counts
        // it.
        activeRecordings[recordingId] = task
        
        // Service als Foreground starten
        startForeground(NOTIFICATION_ID, buildNotification())
        
        // Aufnahme im Background starten
        executor.submit {
            // On a pool thread, Recording is reported when the task actually starts, Completed
            // when run returns normally (also after stop), and Error with the exception message
            // otherwise.
            try {
                onRecordingStateChanged?.invoke(recordingId, RecordingState.Recording)
                task.run()
                onRecordingStateChanged?.invoke(recordingId, RecordingState.Completed)
            } catch (e: Exception) {
                Log.e(TAG, "Recording error: ${e.message}", e)
                onRecordingStateChanged?.invoke(recordingId, RecordingState.Error(e.message ?: "Unbekannter Fehler"))
            } finally {
                // Removal sits in finally, so every ending, failures included, clears the entry
                // and may stop the service if it was the last one.
                activeRecordings.remove(recordingId)
                updateNotification()
            }
        }
        
        updateNotification()
        Log.d(TAG, "Recording gestartet: $recordingId - $channelName")
    }
    
    /**
     * Stoppt eine Aufnahme.
     */
    fun stopRecording(recordingId: String) {
        // This only signals the task; it sees the flag at its next check, so a segment download or
        // sleep in progress finishes first. Unknown ids are ignored but still logged.
        activeRecordings[recordingId]?.let { task ->
            task.stop()
        }
        Log.d(TAG, "Recording gestoppt: $recordingId")
    }
    
    /**
     * Stoppt alle Aufnahmen.
     */
    fun stopAllRecordings() {
        // A task still waiting in the pool is marked too; when it runs, it still creates its file
        // and then ends at its first isRunning check.
        activeRecordings.values.forEach { it.stop() }
        Log.d(TAG, "Alle Recordings gestoppt")
    }
    
    /**
     * Gibt aktive Aufnahmen zurück.
     */
    fun getActiveRecordings(): List<RecordingInfo> {
        // Each RecordingInfo takes bytesWritten as it is at this moment, while a worker may still
        // be adding to it.
        return activeRecordings.values.map {
            RecordingInfo(
                id = it.id,
                channelName = it.channelName,
                programTitle = it.programTitle,
                startTime = it.startTime,
                bytesWritten = it.bytesWritten
            )
        }
    }
    
    /**
     * Prüft ob ein bestimmter Kanal gerade aufgenommen wird.
     */
    fun isRecording(channelName: String): Boolean {
        // Requires the running flag as well, so a stopped task that is still finishing its current
        // segment no longer counts.
        return activeRecordings.values.any { it.channelName == channelName && it.isRunning.get() }
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // shutdownNow interrupts the workers, so a live task asleep between refreshes ends through
        // its InterruptedException branch; tasks still queued are dropped and get no callbacks.
        executor.shutdownNow()
        Log.d(TAG, "RecordingService destroyed")
    }
    
    /**
     * One playlist entry; duration comes from the preceding #EXTINF tag and is 0.0 when that tag
     * is missing or unparseable.
     */
    data class HlsSegment(val url: String, val duration: Double)
    
    /**
     * Einzelne Recording-Task.
     * Speichert in eine Datei mit Sendername und Datum im Namen.
     */
    inner class RecordingTask(
        val id: String,
        val channelName: String,
        val streamUrl: String,
        val programTitle: String,
        val isCatchup: Boolean,
        val catchupStart: Long,
        val catchupEnd: Long
    ) {
        /**
         * Starts true; stop sets it to false, and nothing sets it back.
         */
        val isRunning = AtomicBoolean(true)
        /**
         * Set when the task is created, which for a queued task is before downloading begins.
         */
        val startTime = System.currentTimeMillis()
        /**
         * Only downloadSegment on the worker thread updates this; other threads read it through
         * getActiveRecordings.
         */
        var bytesWritten = 0L
            private set
        
        // Für Live-Stream Segment-Tracking
        private val downloadedSegments = mutableSetOf<String>()
        
        fun stop() {
            isRunning.set(false)
        }
        
        fun run() {
            // Throwing here, or at the folder check, ends in the Error callback through the catch
            // in startRecording.
            val basePath = recordingPath ?: throw Exception("Kein Speicherort")
            
            // Speicherort muss existieren und beschreibbar sein
            val channelFolder = File(basePath)
            if (!channelFolder.exists() || !channelFolder.canWrite()) {
                throw Exception("USB nicht verfügbar oder nicht beschreibbar: $basePath")
            }
            
            // Datum + Uhrzeit als Dateiname (Format: yyyy-MM-dd_HH-mm)
            val dateFormat = SimpleDateFormat("yyyy-MM-dd_HH-mm", Locale.getDefault())
            val timestamp = dateFormat.format(Date())
            // Every character other than ASCII letters, digits, German umlauts, ß, underscore and
            // hyphen becomes an underscore: "Sport 1 HD" gives "Sport_1_HD".
            val safeChannelName = channelName.replace(Regex("[^a-zA-Z0-9äöüÄÖÜß_-]"), "_")
            val fileName = "${safeChannelName}_${timestamp}.ts"
            var outputFile = File(channelFolder, fileName)
            // A file of this name is taken (another recording of the channel in the same minute):
            // the next free one of ..._2.ts, ..._3.ts
            var copy = 1
            // createNewFile creates the file and fails if it already exists, so the loop moves
            // from X_<timestamp>.ts to X_<timestamp>_2.ts and onward until one is free.
            while (!outputFile.createNewFile()) outputFile = File(channelFolder, "${safeChannelName}_${timestamp}_${++copy}.ts")
            
            Log.d(TAG, "Recording to: ${outputFile.absolutePath}")
            
            // use closes the stream whether the download returns or throws; without both catchup
            // times set, a catchup request is recorded as a live stream.
            FileOutputStream(outputFile).use { fos ->
                if (isCatchup && catchupStart > 0 && catchupEnd > 0) {
                    // Catchup: Lade das ganze Programm
                    downloadCatchupProgram(streamUrl, fos)
                } else {
                    // Live: Lade Segmente kontinuierlich
                    downloadLiveStream(streamUrl, fos)
                }
            }
            
            // Integer division: 1500 bytes are logged as 1KB.
            Log.d(TAG, "Recording fertig: ${outputFile.name} (${bytesWritten / 1024}KB)")
        }
        
        /**
         * Lädt Live-Stream bis gestoppt wird.
         * Baut Segment-URLs relativ zur Playlist-URL.
         */
        private fun downloadLiveStream(m3u8Url: String, outputStream: OutputStream) {
            // One pass per playlist refresh, about two seconds apart, until stop() or an
            // interrupt.
            while (isRunning.get()) {
                try {
                    // Playlist laden
                    val playlist = URL(m3u8Url).openConnection().apply { connectTimeout = 10000; readTimeout = 30000 }.getInputStream().bufferedReader().use { it.readText() }
                    
                    // Segmente parsen
                    val segments = parseM3u8Segments(playlist, m3u8Url)
                    
                    for (segment in segments) {
                        // The flag is checked before each segment, so after stop() at most the
                        // segment already in progress is written.
                        if (!isRunning.get()) break
                        if (segment.url in downloadedSegments) continue
                        
                        try {
                            // A failed segment is logged and skipped and the loop goes on, so the
                            // file can have gaps.
                            downloadSegment(segment.url, outputStream)
                            downloadedSegments.add(segment.url)
                        } catch (e: Exception) {
                            Log.w(TAG, "Segment download failed: ${segment.url} - ${e.message}")
                        }
                    }
                    
                    // Warten bis nächste Playlist-Aktualisierung
                    Thread.sleep(2000)
                    
                } catch (e: InterruptedException) {
                    // The service is being destroyed (shutdownNow): the recording ends here
                    break
                } catch (e: Exception) {
                    // Any other error, such as an unreachable playlist, waits five seconds and
                    // retries while the task is still running.
                    Log.w(TAG, "Playlist refresh error: ${e.message}")
                    Thread.sleep(5000)
                }
            }
        }
        
        /**
         * Lädt eine Catchup-Sendung vollständig herunter.
         */
        private fun downloadCatchupProgram(m3u8Url: String, outputStream: OutputStream) {
            try {
                // Playlist laden
                val playlist = URL(m3u8Url).openConnection().apply { connectTimeout = 10000; readTimeout = 30000 }.getInputStream().bufferedReader().use { it.readText() }
                // The playlist is fetched only once and treated as the whole program.
                val segments = parseM3u8Segments(playlist, m3u8Url)
                
                Log.d(TAG, "Catchup: ${segments.size} Segments gefunden")
                
                var segmentIndex = 0
                for (segment in segments) {
                    // After stop() the loop ends and the method returns normally, so the worker
                    // reports Completed.
                    if (!isRunning.get()) break
                    
                    try {
                        downloadSegment(segment.url, outputStream)
                        // Counts only segments that downloaded, so the final count can be below
                        // segments.size.
                        segmentIndex++
                        
                        if (segmentIndex % 10 == 0) {
                            Log.d(TAG, "Catchup Progress: $segmentIndex/${segments.size}")
                        }
                    } catch (e: Exception) {
                        Log.w(TAG, "Segment download failed: ${segment.url}")
                    }
                }
                
                Log.d(TAG, "Catchup Download fertig: $segmentIndex Segments")
                
            } catch (e: Exception) {
                Log.e(TAG, "Catchup error: ${e.message}", e)
                // Rethrown so that playlist errors reach the Error callback; segment errors are
                // caught inside the loop and never get here.
                throw e
            }
        }
        
        /**
         * Lädt ein einzelnes Segment und schreibt es in den Output.
         */
        private fun downloadSegment(segmentUrl: String, outputStream: OutputStream) {
            val connection = URL(segmentUrl).openConnection()
            connection.connectTimeout = 10000
            connection.readTimeout = 30000
            
            // The segment is written once it is whole, so one that fails midway leaves nothing
            // behind to be appended again when it is retried.
            val segment = java.io.ByteArrayOutputStream()
            // Reads in 8 KiB chunks until read returns -1 at the end of the stream.
            connection.getInputStream().use { input ->
                val buffer = ByteArray(8192)
                var bytesRead: Int
                
                while (input.read(buffer).also { bytesRead = it } != -1) {
                    segment.write(buffer, 0, bytesRead)
                }
            }
            // The segment is only appended once the input has closed without error, so
            // bytesWritten grows by the whole segment or not at all.
            segment.writeTo(outputStream)
            bytesWritten += segment.size()
        }
        
        /**
         * Parst eine M3U8 Playlist und extrahiert Segment-URLs und Dauern.
         */
        private fun parseM3u8Segments(playlist: String, baseUrl: String): List<HlsSegment> {
            val segments = mutableListOf<HlsSegment>()
            var currentDuration = 0.0
            
            // Basis-URL für relative Pfade (alles bis zum letzten /)
            val basePath = baseUrl.substringBeforeLast("/") + "/"
            
            for (rawLine in playlist.lines()) {
                val line = rawLine.trim()
                when {
                    // From "#EXTINF:6.000000," this takes 6.0; the value is kept for the next URI
                    // line.
                    line.startsWith("#EXTINF:") -> {
                        // #EXTINF:6.000000,
                        currentDuration = line
                            .substringAfter("#EXTINF:")
                            .substringBefore(",")
                            .toDoubleOrNull() ?: 0.0
                    }
                    // Any line that is neither blank nor a tag is a URI; lines starting with
                    // "http" are used as they are, and others such as "seg1.ts" become basePath +
                    // line.
                    !line.startsWith("#") && line.isNotEmpty() -> {
                        // Segment-URL
                        val segmentUrl = if (line.startsWith("http")) {
                            line
                        } else {
                            basePath + line
                        }
                        
                        segments.add(HlsSegment(segmentUrl, currentDuration))
                        // Reset so that a URI without its own #EXTINF gets 0.0.
                        currentDuration = 0.0
                    }
                }
            }
            
            // Segments keep playlist order, which is the order they are appended to the file.
            return segments
        }
    }
}
