/*
 * Plays one live channel full-screen with a Media3 ExoPlayer, lets a remote zap through a channel
 * list handed over in the launching intent, and briefly shows a logo and stream-info overlay.
 * onCreate reads the intent into the channel fields and allChannels, onStart builds the player and
 * plays channelUrl, and onStop releases it, so each visible period gets a fresh player. Key
 * presses move currentChannelIndex with wrap-around and go through playChannel, which also records
 * the channel that a later onStart replays. Player track and size events refresh the info panel,
 * and a main-thread handler hides the overlay 5 s after the latest show.
 */
package at.minodor.castlauncher

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.util.UnstableApi
import androidx.media3.common.util.Util
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.ui.PlayerView

import com.bumptech.glide.Glide

@androidx.annotation.OptIn(UnstableApi::class)
class PlayerActivity : AppCompatActivity() {

    /**
     * Null before onStart and after onStop; initPlayer and playChannel test it to tell whether a
     * live player exists.
     */
    private var exoPlayer: ExoPlayer? = null
    /**
     * Created together with the player in initPlayer and used only for HLS URLs; playChannel does
     * nothing while it is null.
     */
    private var hlsMediaSourceFactory: HlsMediaSource.Factory? = null
    private lateinit var playerView: PlayerView
    private lateinit var imgChannelLogo: ImageView
    private lateinit var layoutStreamInfo: LinearLayout
    private lateinit var txtResolution: TextView
    private lateinit var txtCodec: TextView
    private lateinit var txtAudioTrack: TextView

    private var channelName = ""
    private var channelUrl = ""
    private var channelLogo: String? = null
    /**
     * -1 means no position yet, so the first "next" lands on 0 and the first "previous" on the
     * last channel.
     */
    private var currentChannelIndex = -1
    /**
     * Filled once in onCreate from parallel intent lists and never changed afterwards; empty
     * disables zapping.
     */
    private var allChannels = ArrayList<Channel>()

    /**
     * Mirrors whether the overlay is shown, so toggleOverlay can pick hide or show without reading
     * view visibility.
     */
    private var overlayVisible = false
    /**
     * Bound to the main looper so the delayed hideOverlay runs on the UI thread that owns the
     * views.
     */
    private val overlayHandler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)

        enterFullscreen()

        playerView = findViewById(R.id.playerView)
        imgChannelLogo = findViewById(R.id.imgChannelLogo)
        layoutStreamInfo = findViewById(R.id.layoutStreamInfo)
        txtResolution = findViewById(R.id.txtResolution)
        txtCodec = findViewById(R.id.txtCodec)
        txtAudioTrack = findViewById(R.id.txtAudioTrack)

        // Missing extras become "" so the fields stay non-null; a blank URL is rejected later in
        // playChannel.
        channelName = intent.getStringExtra("channel_name") ?: ""
        channelUrl = intent.getStringExtra("channel_url") ?: ""
        channelLogo = intent.getStringExtra("channel_logo")
        currentChannelIndex = intent.getIntExtra("channel_index", -1)

        loadChannelLogo(channelLogo)

        // Senderliste mitbekommen
        val names = intent.getStringArrayListExtra("channel_names")
        val urls = intent.getStringArrayListExtra("channel_urls")
        val groups = intent.getStringArrayListExtra("channel_groups")
        if (names != null && urls != null) {
            // Iterates over names and reads urls at the same index; groups may be absent or
            // shorter, in which case getOrNull passes null.
            for (i in names.indices) {
                allChannels.add(Channel(names[i], urls[i], groups?.getOrNull(i)))
            }
            Toast.makeText(this,
                "${allChannels.size} Sender | ↑↓ Zappen",
                Toast.LENGTH_SHORT).show()
        }
    }

    override fun onStart() {
        super.onStart()
        initPlayer()
    }

    /**
     * Runs on every onStart; the full build only happens when no player exists, otherwise the
     * current channel is just reloaded.
     */
    private fun initPlayer() {
        if (exoPlayer != null) {
            playChannel(channelUrl, channelName)
            return
        }

        // Einstellungen laden
        val prefs = getPrefs(this)
        // Falls back to "deu" both when the key is missing and when the stored value is null.
        val preferredAudioLang = prefs.getString("preferred_audio_language", "deu") ?: "deu"

        // 1. DataSource mit großzügigen Timeouts
        val httpDataSourceFactory = DefaultHttpDataSource.Factory()
            .setConnectTimeoutMs(10000)
            .setReadTimeoutMs(10000)
            .setAllowCrossProtocolRedirects(true)
            .setUserAgent(Util.getUserAgent(this, "CastLauncher"))

        // 2. HLS MediaSource Factory
        hlsMediaSourceFactory = HlsMediaSource.Factory(httpDataSourceFactory)
            .setAllowChunklessPreparation(false)

        // 3. MediaSource Factory
        val mediaSourceFactory = DefaultMediaSourceFactory(httpDataSourceFactory)
            .setLoadErrorHandlingPolicy(DefaultLoadErrorHandlingPolicy(5))

        // 4. AudioSink konfigurieren
        val audioSink = DefaultAudioSink.Builder(this)
            .setEnableFloatOutput(false)
            .setEnableAudioTrackPlaybackParams(false)
            .build()

        // 5. RenderersFactory mit DefaultAudioSink und Decoder-Fallback
        val renderersFactory = object : DefaultRenderersFactory(this) {
            // Ignores the flags the renderers factory passes in and always returns the sink built
            // above, so float output and playback params stay disabled.
            override fun buildAudioSink(
                context: Context,
                enableFloatOutput: Boolean,
                enableAudioTrackPlaybackParams: Boolean
            ): AudioSink {
                return audioSink
            }
        }
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
            .setEnableDecoderFallback(true)

        // 6. TrackSelector mit bevorzugter Audio-Sprache
        val trackSelector = DefaultTrackSelector(this).apply {
            // Audio language preference for track selection; a stream without that language still
            // plays its other audio.
            setParameters(
                buildUponParameters()
                    .setPreferredAudioLanguage(preferredAudioLang)
                    .build()
            )
        }

        // 7. ExoPlayer mit optimierten Einstellungen
        exoPlayer = ExoPlayer.Builder(this, renderersFactory)
            .setMediaSourceFactory(mediaSourceFactory)
            .setTrackSelector(trackSelector)
            .build()
            .apply {
                playWhenReady = true
                repeatMode = Player.REPEAT_MODE_OFF
                videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT

                addListener(object : Player.Listener {
                    // Also called with null when an error is cleared; the let skips the toast in
                    // that case.
                    override fun onPlayerErrorChanged(error: PlaybackException?) {
                        error?.let {
                            Toast.makeText(
                                this@PlayerActivity,
                                "Stream Error: ${it.message}",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }

                    // Both this and onTracksChanged call updateStreamInfo, so each change re-shows
                    // the overlay and restarts its 5 s timer.
                    override fun onVideoSizeChanged(videoSize: VideoSize) {
                        updateStreamInfo()
                    }

                    override fun onTracksChanged(tracks: Tracks) {
                        updateStreamInfo()
                    }
                })
            }

        // Attached after building so PlayerView renders this player; it is detached implicitly
        // when onStop releases and a new player is set.
        playerView.player = exoPlayer
        playerView.useController = true

        playChannel(channelUrl, channelName)
    }

    private fun playChannel(url: String, name: String) {
        // Checked before the player check so a blank URL always gives the toast, even with no
        // player.
        if (url.isBlank()) {
            Toast.makeText(this, "Keine Kanal-URL!", Toast.LENGTH_SHORT).show()
            return
        }

        val player = exoPlayer ?: return
        // HLS URLs go through the HLS factory; other streams (progressive, TS) through the
        // player's DefaultMediaSourceFactory with its retry policy.
        val factory = hlsMediaSourceFactory ?: return
        val mediaItem = MediaItem.fromUri(url)
        // Type is inferred from the URL: a path ending in .m3u8 gives CONTENT_TYPE_HLS and the HLS
        // factory; a .ts or other stream goes to setMediaItem and the DefaultMediaSourceFactory.
        if (Util.inferContentType(Uri.parse(url)) == C.CONTENT_TYPE_HLS) {
            player.setMediaSource(factory.createMediaSource(mediaItem))
        } else {
            player.setMediaItem(mediaItem)
        }
        // The current channel, which a new start of the player plays again
        channelUrl = url
        channelName = name
        // Setting a new source replaces the previous one; prepare must follow it before playback
        // of the new channel starts.
        player.prepare()
        player.playWhenReady = true

        Toast.makeText(this, "▶ $name", Toast.LENGTH_SHORT).show()
    }

    private fun switchToNextChannel() {
        if (allChannels.isEmpty()) {
            Toast.makeText(this, "Keine Senderliste!", Toast.LENGTH_SHORT).show()
            return
        }

        // Wraps past the end: with 3 channels, index 2 becomes 3 and then 0.
        currentChannelIndex++
        if (currentChannelIndex >= allChannels.size) currentChannelIndex = 0

        val ch = allChannels[currentChannelIndex]
        // The logo is loaded before playback starts so the overlay appears as the channel changes.
        channelLogo = ch.logo
        loadChannelLogo(channelLogo)
        playChannel(ch.url, ch.name)
    }

    private fun switchToPreviousChannel() {
        if (allChannels.isEmpty()) {
            Toast.makeText(this, "Keine Senderliste!", Toast.LENGTH_SHORT).show()
            return
        }

        // Wraps below zero: with 3 channels, index 0 becomes -1 and then 2; from the initial -1 it
        // also ends at 2.
        currentChannelIndex--
        if (currentChannelIndex < 0) currentChannelIndex = allChannels.size - 1

        val ch = allChannels[currentChannelIndex]
        channelLogo = ch.logo
        loadChannelLogo(channelLogo)
        playChannel(ch.url, ch.name)
    }

    private fun loadChannelLogo(logoUrl: String?) {
        // Glide loads the image asynchronously into the view; null or blank URLs hide the logo
        // instead and do not show the overlay.
        if (!logoUrl.isNullOrBlank()) {
            Glide.with(this)
                .load(logoUrl)
                .into(imgChannelLogo)
            imgChannelLogo.visibility = View.VISIBLE
            showOverlayTemporarily()
        } else {
            imgChannelLogo.visibility = View.GONE
        }
    }

    private fun updateStreamInfo() {
        val player = exoPlayer ?: return
        // Reads the formats the player is using now, so calls before the first tracks are known
        // show "N/A".
        val videoFormat = player.videoFormat
        // Takes format 0 of the first audio group in the track list, whether or not that group is
        // the one selected.
        val audioFormat = player.currentTracks.groups
            .filter { it.type == C.TRACK_TYPE_AUDIO }
            .firstOrNull()
            ?.getTrackFormat(0)

        if (videoFormat != null) {
            txtResolution.text = "${videoFormat.width}x${videoFormat.height}"
        } else {
            txtResolution.text = "N/A"
        }

        // Matches substrings of the MIME type in order, e.g. video/avc gives "H.264"; an unmatched
        // video format shows its codecs string or "Unknown".
        val codec = when {
            videoFormat?.sampleMimeType?.contains("avc") == true -> "H.264"
            videoFormat?.sampleMimeType?.contains("hevc") == true -> "H.265"
            videoFormat?.sampleMimeType?.contains("vp9") == true -> "VP9"
            videoFormat?.sampleMimeType?.contains("av01") == true -> "AV1"
            videoFormat != null -> videoFormat.codecs ?: "Unknown"
            else -> "N/A"
        }
        txtCodec.text = codec

        if (audioFormat != null) {
            val audioCodec = when {
                audioFormat.sampleMimeType?.contains("mp4a") == true -> "AAC"
                // The slash matters: audio/eac3 contains "ac3" but not "/ac3", so it falls through
                // to the E-AC3 case.
                audioFormat.sampleMimeType?.contains("/ac3") == true -> "AC3"
                audioFormat.sampleMimeType?.contains("eac3") == true -> "E-AC3"
                audioFormat.sampleMimeType?.contains("opus") == true -> "Opus"
                else -> "Unknown"
            }
            // Channel count 6 shows "5.1", 2 "Stereo"; any other count, e.g. 3, shows "3ch".
            val channels = when (audioFormat.channelCount) {
                1 -> "Mono"
                2 -> "Stereo"
                6 -> "5.1"
                8 -> "7.1"
                else -> "${audioFormat.channelCount}ch"
            }
            txtAudioTrack.text = "$audioCodec $channels"
        } else {
            txtAudioTrack.text = "N/A"
        }

        layoutStreamInfo.visibility = View.VISIBLE
        showOverlayTemporarily()
    }

    private fun showOverlayTemporarily() {
        overlayVisible = true
        // Visibility here depends only on channelLogo being non-null, while loadChannelLogo also
        // hides blank URLs.
        imgChannelLogo.visibility = if (channelLogo != null) View.VISIBLE else View.GONE
        layoutStreamInfo.visibility = View.VISIBLE

        // Dropping pending messages first keeps a single hide timer, so repeated shows extend the
        // overlay to 5000 ms after the latest one.
        overlayHandler.removeCallbacksAndMessages(null)
        overlayHandler.postDelayed({ hideOverlay() }, 5000)
    }

    private fun hideOverlay() {
        // Also used as the delayed callback, so it may run after the overlay was already hidden by
        // toggleOverlay.
        overlayVisible = false
        imgChannelLogo.visibility = View.GONE
        layoutStreamInfo.visibility = View.GONE
    }

    private fun toggleOverlay() {
        if (overlayVisible) {
            hideOverlay()
        } else {
            showOverlayTemporarily()
        }
    }

    override fun onStop() {
        super.onStop()
        // Releasing and clearing the field makes the next onStart build a new player; channelUrl
        // and channelName are kept, so the last channel resumes.
        exoPlayer?.release()
        exoPlayer = null
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only key-down is handled; the matching key-up events fall through to super.
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (event.keyCode) {
                // Channel up and D-pad up/left move to the lower index, channel down and D-pad
                // down/right to the higher one; returning true keeps these keys from the view
                // hierarchy, so PlayerView's controls never see them.
                KeyEvent.KEYCODE_CHANNEL_UP -> {
                    Toast.makeText(this, "⬆ Vorheriger Sender", Toast.LENGTH_SHORT).show()
                    switchToPreviousChannel()
                    return true
                }
                KeyEvent.KEYCODE_CHANNEL_DOWN -> {
                    Toast.makeText(this, "⬇ Nächster Sender", Toast.LENGTH_SHORT).show()
                    switchToNextChannel()
                    return true
                }
                KeyEvent.KEYCODE_DPAD_UP -> {
                    Toast.makeText(this, "⬆ Vorheriger Sender", Toast.LENGTH_SHORT).show()
                    switchToPreviousChannel()
                    return true
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    Toast.makeText(this, "⬇ Nächster Sender", Toast.LENGTH_SHORT).show()
                    switchToNextChannel()
                    return true
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    Toast.makeText(this, "➡ Nächster Sender", Toast.LENGTH_SHORT).show()
                    switchToNextChannel()
                    return true
                }
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    Toast.makeText(this, "⬅ Vorheriger Sender", Toast.LENGTH_SHORT).show()
                    switchToPreviousChannel()
                    return true
                }
                // With no player the key is still consumed but nothing happens.
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                    exoPlayer?.let {
                        if (it.isPlaying) {
                            it.pause()
                            Toast.makeText(this, "⏸ Pause", Toast.LENGTH_SHORT).show()
                        } else {
                            it.play()
                            Toast.makeText(this, "▶ Play", Toast.LENGTH_SHORT).show()
                        }
                    }
                    return true
                }
                KeyEvent.KEYCODE_INFO -> {
                    toggleOverlay()
                    return true
                }
                // Back finishes directly on key-down, and onStop then releases the player.
                KeyEvent.KEYCODE_BACK -> {
                    finish()
                    return true
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    private fun enterFullscreen() {
        // Immersive-sticky hides status and navigation bars; a swipe shows them briefly, after
        // which they hide again.
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }

    override fun onResume() {
        super.onResume()
        // Reapplied on each resume so the activity returns to full screen after another window or
        // app was in front.
        enterFullscreen()
    }
}
