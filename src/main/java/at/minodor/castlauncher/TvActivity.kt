package at.minodor.castlauncher

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.IBinder
import android.provider.DocumentsContract
import android.util.Log
import android.view.KeyEvent
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.PlayerView
import java.io.File
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * Live TV: the channel list (preloaded cache or M3U playlist), playback with zapping, the channel
 * and EPG dialogs, the catchup screens and recording of the current channel.
 *
 * Keys: channel/D-pad up and down zap, OK opens the channel list, Info the EPG of the current
 * channel, D-pad left its catchup list, Guide the timeline, Record (or red) starts and stops a
 * recording.
 */
@androidx.annotation.OptIn(UnstableApi::class)
class TvActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "TvActivity"
        private const val REQUEST_CODE_CATCHUP = 9002
    }

    val colorScheme: ColorScheme by lazy { ColorScheme.getCurrent(this) }
    val focusColor: Int get() = colorScheme.accent

    // Indexed by position in the channel dialog, so it is replaced as a whole, never changed
    var channels: List<Channel> = emptyList()
        private set

    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    private lateinit var playerView: PlayerView
    private lateinit var txtOverlayChannel: TextView
    private var player: ExoPlayer? = null
    private lateinit var mediaSourceFactory: HlsMediaSource.Factory

    private var currentIndex = -1
    private var currentUrl = ""
    private var currentTitle = ""
    // Start and end of the catchup programme being watched; 0 while live
    private var catchupStart = 0L
    private var catchupEnd = 0L

    private var recordingService: RecordingService? = null
    private var recordingId: String? = null

    // Comes on the preloader's thread
    private val preloadComplete: () -> Unit = { runOnUiThread { if (!isDestroyed) loadChannels() } }
    private val recordingStateChanged: (String, RecordingState) -> Unit = { id, state -> runOnUiThread { showRecordingState(id, state) } }

    private val recordingConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            recordingService = (binder as? RecordingService.RecordingBinder)?.getService()?.apply {
                onRecordingStateChanged = recordingStateChanged
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            recordingService = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tv)

        playerView = findViewById(R.id.playerView)
        txtOverlayChannel = findViewById(R.id.txtOverlayChannel)

        initPlayer()
        // Flags 0: connects whenever a recording has started the service
        bindService(Intent(this, RecordingService::class.java), recordingConnection, 0)

        EpgManager.init(this)
        ChannelPreloader.onPreloadComplete = preloadComplete
        ChannelPreloader.preload(this)
        loadChannels()
    }

    private fun initPlayer() {
        val preferredAudioLang = getPrefs(this).getString(KEY_PREFERRED_AUDIO_LANGUAGE, DEFAULT_AUDIO_LANGUAGE) ?: DEFAULT_AUDIO_LANGUAGE

        val httpDataSourceFactory = DefaultHttpDataSource.Factory()
            .setConnectTimeoutMs(10000)
            .setReadTimeoutMs(10000)
            .setAllowCrossProtocolRedirects(true)
        // Playlists go through the AC-3 filter
        mediaSourceFactory = HlsMediaSource.Factory(DataSource.Factory {
            FilteringPlaylistDataSource(httpDataSourceFactory.createDataSource())
        })

        val trackSelector = DefaultTrackSelector(this).apply {
            setParameters(buildUponParameters().setPreferredAudioLanguage(preferredAudioLang))
        }

        player = ExoPlayer.Builder(this, IptvRenderersFactory(this, DefaultAudioSink.Builder(this).build()))
            .setTrackSelector(trackSelector)
            .build()
            .apply {
                addListener(object : Player.Listener {
                    override fun onPlayerErrorChanged(error: PlaybackException?) {
                        error?.let { Log.e(TAG, "Playback error: ${it.message}") }
                    }
                })
            }
        playerView.player = player
        playerView.useController = false
    }

    private fun loadChannels() {
        val cached = readChannelCache()
        if (cached.isNotEmpty()) {
            showChannels(cached)
            return
        }

        val m3uUrl = getPrefs(this).getString(KEY_M3U_URL, DEFAULT_M3U_URL) ?: DEFAULT_M3U_URL
        scope.launch {
            val playlist = withContext(Dispatchers.IO) {
                try {
                    URL(m3uUrl).readText()
                } catch (e: Exception) {
                    Log.e(TAG, "M3U load failed: ${e.message}")
                    ""
                }
            }
            showChannels(parseM3u(playlist))
        }
    }

    /**
     * The channels that ChannelPreloader cached, with the fields it writes ("" meaning none).
     */
    private fun readChannelCache(): List<Channel> {
        val cacheFile = File(filesDir, "channels_cache.json")
        if (!cacheFile.exists()) return emptyList()
        return try {
            val cache = JSONArray(cacheFile.readText())
            (0 until cache.length()).map { i ->
                val ch = cache.getJSONObject(i)
                fun text(key: String) = ch.optString(key, "").ifEmpty { null }
                Channel(
                    name = ch.optString("name", ""),
                    url = ch.optString("url", ""),
                    group = text("group"),
                    logo = text("logo"),
                    isRadio = ch.optBoolean("isRadio", false),
                    tvgId = text("tvgId"),
                    catchupMode = text("catchupMode"),
                    catchupDays = ch.optInt("catchupDays", 0),
                    catchupSource = text("catchupSource"),
                    mediathekUrl = text("mediathekUrl")
                )
            }
        } catch (e: Exception) {
            Log.e(TAG, "Channel cache unreadable: ${e.message}")
            emptyList()
        }
    }

    /**
     * Each #EXTINF line with its attributes and, after the comma, the name; the URL is the next
     * line that is no tag.
     */
    private fun parseM3u(playlist: String): List<Channel> {
        val result = mutableListOf<Channel>()
        var extinf: String? = null
        for (rawLine in playlist.lines()) {
            val line = rawLine.trim()
            if (line.startsWith("#EXTINF")) {
                extinf = line
            } else if (line.isNotEmpty() && !line.startsWith("#") && extinf != null) {
                val info = extinf
                fun attr(name: String) = Regex("(?:^|\\s)$name=\"([^\"]*)\"").find(info)?.groupValues?.get(1)?.ifEmpty { null }
                result.add(
                    Channel(
                        // The name follows the comma after the last quoted attribute
                        name = info.substring(info.lastIndexOf('"') + 1).substringAfter(",").trim(),
                        url = line,
                        group = attr("group-title"),
                        logo = attr("tvg-logo"),
                        isRadio = attr("radio") == "true",
                        tvgId = attr("tvg-id"),
                        catchupMode = attr("catchup"),
                        catchupDays = attr("catchup-days")?.toIntOrNull() ?: 0,
                        catchupSource = attr("catchup-source")
                    )
                )
                extinf = null
            }
        }
        return result
    }

    private fun showChannels(list: List<Channel>) {
        if (list.isEmpty()) {
            if (channels.isEmpty()) Toast.makeText(this, "Keine Sender gefunden", Toast.LENGTH_LONG).show()
            return
        }
        // A reload keeps the channel that is playing
        val playingUrl = channels.getOrNull(currentIndex)?.url
        channels = list
        currentIndex = list.indexOfFirst { it.url == playingUrl }
        if (currentIndex < 0) playChannel(0)
    }

    private fun playChannel(index: Int) {
        val channel = channels.getOrNull(index) ?: return
        currentIndex = index
        play(channel.url, channel.name)
    }

    private fun play(url: String, title: String, start: Long = 0, end: Long = 0) {
        val player = player ?: return
        currentUrl = url
        currentTitle = title
        catchupStart = start
        catchupEnd = end

        player.setMediaSource(mediaSourceFactory.createMediaSource(MediaItem.fromUri(url)))
        player.prepare()
        player.playWhenReady = true
        showOverlay()
    }

    private fun zap(step: Int) {
        if (channels.isEmpty()) return
        playChannel(Math.floorMod(currentIndex + step, channels.size))
    }

    private fun showOverlay() {
        txtOverlayChannel.text = if (recordingId != null) "⏺ $currentTitle" else currentTitle
    }

    fun adjustColorAlpha(color: Int, factor: Float): Int =
        Color.argb((Color.alpha(color) * factor).roundToInt(), Color.red(color), Color.green(color), Color.blue(color))

    private fun showChannelList() {
        if (channels.isEmpty()) return
        val view = layoutInflater.inflate(R.layout.dialog_channel_list, null)
        val listChannels = view.findViewById<ListView>(R.id.listChannels)
        val epgNow = EpgManager.getAllCurrentPrograms(channels.mapNotNull { it.tvgId })
        listChannels.adapter = ChannelListAdapter(this, epgNow, R.layout.dialog_channel_item, R.id.txtDialogChannelName, channels)
        listChannels.onItemSelectedListener = ChannelListSelectionListener(listChannels, this)

        val dialog = AlertDialog.Builder(this).setTitle("Sender").setView(view).create()
        listChannels.setOnItemClickListener { _, _, position, _ ->
            dialog.dismiss()
            playChannel(position)
        }
        dialog.setOnKeyListener { _, keyCode, event -> clickSelectedOnOk(listChannels, keyCode, event) }
        dialog.show()
        listChannels.setSelection(currentIndex.coerceAtLeast(0))
    }

    private fun showEpgDialog() {
        val channel = channels.getOrNull(currentIndex) ?: return
        val programs = EpgManager.getProgramsForChannel(channel.tvgId).sortedWith(EpgListDescendingComparator())
        if (programs.isEmpty()) {
            Toast.makeText(this, "Kein EPG vorhanden", Toast.LENGTH_SHORT).show()
            return
        }
        val view = layoutInflater.inflate(R.layout.dialog_epg_list, null)
        val listEpg = view.findViewById<ListView>(R.id.listEpg)
        listEpg.adapter = EpgListAdapter(
            this, programs, channel,
            SimpleDateFormat("EEE dd.MM", Locale.GERMAN), SimpleDateFormat("HH:mm", Locale.GERMAN),
            R.layout.dialog_epg_item, R.id.txtEpgTitle
        )
        listEpg.onItemSelectedListener = EpgSelectionListener(listEpg, this)

        val dialog = AlertDialog.Builder(this).setTitle(channel.name).setView(view).create()
        listEpg.setOnItemClickListener { _, _, position, _ ->
            dialog.dismiss()
            playProgram(channel, programs[position])
        }
        dialog.setOnKeyListener { _, keyCode, event -> clickSelectedOnOk(listEpg, keyCode, event) }
        dialog.show()
        listEpg.setSelection(programs.indexOfFirst { it.isCurrentlyPlaying() }.coerceAtLeast(0))
    }

    // The rows are focusable, so the list itself does not click the selected row on OK
    private fun clickSelectedOnOk(list: ListView, keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER || list.selectedItemPosition < 0) return false
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
            list.performItemClick(list.selectedView, list.selectedItemPosition, list.selectedItemId)
        }
        return true
    }

    private fun playProgram(channel: Channel, program: EpgProgram) {
        if (program.isCurrentlyPlaying()) {
            play(channel.url, channel.name)
        } else if (CatchupHelper.isProgramInCatchupWindow(program, channel)) {
            val url = CatchupHelper.buildCatchupUrl(channel, program.startTime, program.endTime)
            if (url != null) {
                play(url, "${channel.name} - ${program.title}", program.startTime, program.endTime)
            } else {
                Toast.makeText(this, "Catchup URL Fehler", Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(this, "Catchup nicht verfügbar", Toast.LENGTH_SHORT).show()
        }
    }

    private fun openCatchupList() {
        val channel = channels.getOrNull(currentIndex) ?: return
        val intent = Intent(this, EpgSelectActivity::class.java).apply {
            putExtra("channel_name", channel.name)
            putExtra("channel_url", channel.url)
            putExtra("channel_group", channel.group)
            putExtra("channel_logo", channel.logo)
            putExtra("channel_tvg_id", channel.tvgId)
            putExtra("channel_catchup_mode", channel.catchupMode)
            putExtra("channel_catchup_days", channel.catchupDays)
            putExtra("scroll_to_past", true)
        }
        startActivityForResult(intent, REQUEST_CODE_CATCHUP)
    }

    private fun openTimeline() {
        val intent = Intent(this, TimelineGridActivity::class.java).apply {
            putStringArrayListExtra("CHANNEL_NAMES", ArrayList(channels.map { it.name }))
            putStringArrayListExtra("CHANNEL_LOGOS", ArrayList(channels.map { it.logo ?: "" }))
            putStringArrayListExtra("CHANNEL_TVG_IDS", ArrayList(channels.map { it.tvgId ?: "" }))
            putStringArrayListExtra("CHANNEL_CATCHUP_MODES", ArrayList(channels.map { it.catchupMode ?: "" }))
            putExtra("CHANNEL_CATCHUP_DAYS", channels.map { it.catchupDays }.toIntArray())
            putStringArrayListExtra("CHANNEL_URLS", ArrayList(channels.map { it.url }))
        }
        startActivityForResult(intent, REQUEST_CODE_CATCHUP)
    }

    private fun toggleRecording() {
        val runningId = recordingId
        if (runningId != null) {
            recordingId = null
            startService(Intent(this, RecordingService::class.java).apply {
                action = RecordingService.ACTION_STOP_RECORDING
                putExtra(RecordingService.EXTRA_RECORDING_ID, runningId)
            })
            showOverlay()
            return
        }

        // RecordingService needs a folder: ask for one first
        if (getPrefs(this).getString(KEY_RECORDING_PATH, null) == null) {
            startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_CODE_RECORDING_PATH)
            return
        }

        val channel = channels.getOrNull(currentIndex) ?: return
        val id = UUID.randomUUID().toString()
        recordingId = id
        startService(Intent(this, RecordingService::class.java).apply {
            action = RecordingService.ACTION_START_RECORDING
            putExtra(RecordingService.EXTRA_RECORDING_ID, id)
            putExtra(RecordingService.EXTRA_CHANNEL_NAME, channel.name)
            putExtra(RecordingService.EXTRA_STREAM_URL, currentUrl)
            putExtra(RecordingService.EXTRA_PROGRAM_TITLE, currentTitle)
            putExtra(RecordingService.EXTRA_IS_CATCHUP, catchupStart > 0)
            putExtra(RecordingService.EXTRA_CATCHUP_START, catchupStart)
            putExtra(RecordingService.EXTRA_CATCHUP_END, catchupEnd)
        })
        showOverlay()
    }

    private fun showRecordingState(id: String, state: RecordingState) {
        val message = when (state) {
            RecordingState.Recording -> "⏺ Aufnahme läuft"
            RecordingState.Completed -> "Aufnahme gespeichert"
            is RecordingState.Error -> "Aufnahme fehlgeschlagen: ${state.message}"
        }
        if (state != RecordingState.Recording && id == recordingId) recordingId = null
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        showOverlay()
    }

    /**
     * A folder of the document tree as a file path: "primary:Aufnahmen" lies on the shared
     * storage, "1A2B-3C4D:TV" on that volume under /storage.
     */
    private fun folderPath(treeUri: Uri): String {
        val documentId = DocumentsContract.getTreeDocumentId(treeUri)
        val volume = documentId.substringBefore(':')
        val root = if (volume == "primary") Environment.getExternalStorageDirectory() else File("/storage/$volume")
        return File(root, documentId.substringAfter(':', "")).absolutePath
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != RESULT_OK || data == null) return

        when (requestCode) {
            REQUEST_CODE_CATCHUP -> {
                val url = data.getStringExtra("catchup_url") ?: return
                val title = data.getStringExtra("program_title") ?: ""
                if (data.getBooleanExtra("is_catchup", false)) {
                    play(url, title, data.getLongExtra("catchup_start_time", 0), data.getLongExtra("catchup_end_time", 0))
                } else {
                    play(url, title)
                }
            }
            REQUEST_CODE_RECORDING_PATH -> {
                val treeUri = data.data ?: return
                getPrefs(this).edit().putString(KEY_RECORDING_PATH, folderPath(treeUri)).apply()
                toggleRecording()
            }
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_DPAD_UP -> zap(-1)
                KeyEvent.KEYCODE_CHANNEL_DOWN, KeyEvent.KEYCODE_DPAD_DOWN -> zap(1)
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> showChannelList()
                KeyEvent.KEYCODE_INFO -> showEpgDialog()
                KeyEvent.KEYCODE_DPAD_LEFT -> openCatchupList()
                KeyEvent.KEYCODE_GUIDE -> openTimeline()
                KeyEvent.KEYCODE_MEDIA_RECORD, KeyEvent.KEYCODE_PROG_RED -> toggleRecording()
                else -> return super.dispatchKeyEvent(event)
            }
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onDestroy() {
        // A newer TvActivity may have set its own already
        if (ChannelPreloader.onPreloadComplete === preloadComplete) ChannelPreloader.onPreloadComplete = null
        recordingService?.takeIf { it.onRecordingStateChanged === recordingStateChanged }?.onRecordingStateChanged = null
        unbindService(recordingConnection)
        player?.release()
        player = null
        scope.cancel()
        super.onDestroy()
    }
}
