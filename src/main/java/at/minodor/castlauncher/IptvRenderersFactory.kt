package at.minodor.castlauncher

import android.content.Context
import android.os.Handler
import android.util.Log
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import java.util.ArrayList

/**
 * Renderers factory that gives the player the injected DefaultAudioSink and always asks for
 * extension decoders with decoder fallback enabled.
 */
@UnstableApi
class IptvRenderersFactory(
    activity: TvActivity,
    private val audioSink: DefaultAudioSink
) : DefaultRenderersFactory(activity) {

    init {
        // Aktiviere automatischen Decoder-Fallback für bessere Kompatibilität
        setEnableDecoderFallback(true)

        // Prefer extension decoders over platform decoders where available
        setExtensionRendererMode(EXTENSION_RENDERER_MODE_PREFER)
    }

    // Explicitly override the buildAudioSink method to force our custom audio sink
    override fun buildAudioSink(
        context: Context,
        enableFloatOutput: Boolean,
        enableAudioTrackPlaybackParams: Boolean
    ): AudioSink {
        // The float-output and playback-params flags are ignored, and the same injected sink
        // instance is returned on every call, configured only by whoever built it.
        return audioSink
    }

    // Override to ensure all available audio decoders are used
    override fun buildAudioRenderers(
        context: Context,
        extensionRendererMode: Int,
        mediaCodecSelector: MediaCodecSelector,
        enableDecoderFallback: Boolean,
        audioSink: AudioSink,
        eventHandler: Handler,
        eventListener: AudioRendererEventListener,
        out: ArrayList<Renderer>
    ) {
        // The incoming extensionRendererMode and enableDecoderFallback are only logged here; the
        // super call below replaces them with PREFER and true.
        Log.d("TvActivity", "=== Building Audio Renderers (IPTV Mode) ===")
        Log.d("TvActivity", "Extension mode: $extensionRendererMode, DecoderFallback: $enableDecoderFallback")

        // Call super with extension mode PREFER to include all available decoders
        super.buildAudioRenderers(
            context,
            EXTENSION_RENDERER_MODE_PREFER,
            mediaCodecSelector,
            true, // Always enable decoder fallback for better compatibility
            audioSink,
            eventHandler,
            eventListener,
            out
        )

        Log.d("TvActivity", "Total audio renderers created: ${out.size}")
        // The list order is the renderer order, so with PREFER any extension decoder is listed
        // ahead of the MediaCodec one.
        out.forEachIndexed { index, renderer ->
            Log.d("TvActivity", "  Renderer $index: ${renderer.javaClass.simpleName}")
        }
    }
}
