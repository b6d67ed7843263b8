/*
 * Turns a channel's live URL and a programme's start and end times into a catch-up playback URL.
 * buildCatchupUrl picks one of three builders from the channel's catchup mode, and each builder
 * returns null on failure. Two checks decide whether catch-up applies: whether a channel supports
 * it at all, and whether a programme falls inside the channel's window.
 */
package at.minodor.castlauncher

import android.util.Log

object CatchupHelper {
    
    /**
     * Mode strings match case-sensitively; a null or unknown mode returns null, even when
     * isCatchupAvailable is true, so callers must handle null.
     */
    fun buildCatchupUrl(channel: Channel, startTimeMs: Long, endTimeMs: Long): String? {
        when (channel.catchupMode) {
            "append" -> {
                return buildAppendCatchupUrl(channel.url, channel.catchupSource, startTimeMs, endTimeMs)
            }
            "shift" -> {
                return buildShiftCatchupUrl(channel.url, startTimeMs)
            }
            "fs" -> {
                return buildFlussonicCatchupUrl(channel.url, startTimeMs, endTimeMs)
            }
        }
        
        return null
    }
    
    private fun buildFlussonicCatchupUrl(liveUrl: String, startTime: Long, endTime: Long): String? {
        try {
            // Wir brauchen die Dauer in Sekunden
            val startSec = startTime / 1000
            // Integer division truncates: 1,700,000,000,999 ms gives 1,700,000,000 s.
            val durationSec = (endTime - startTime) / 1000
            
            // Wir wollen aus http://.../index.m3u8 machen: http://.../index-1700000-3600.m3u8
            // Wenn die URL .m3u8 enthält, versuchen wir das Pattern zu ersetzen
            if (liveUrl.endsWith(".m3u8", ignoreCase = true)) {
                // Wir ersetzen die Namensteile (index.m3u8 / index_1.m3u8)
                // Es ist sicherer, den letzten Slash zu finden
                val lastSlash = liveUrl.lastIndexOf('/')
                // If the URL has no slash, nothing is returned here and the method falls through
                // to null.
                if (lastSlash >= 0) {
                    val base = liveUrl.substring(0, lastSlash + 1)
                    return "${base}index-$startSec-$durationSec.m3u8"
                }
            } else if (liveUrl.endsWith(".mpd", ignoreCase = true)) {
                // Alternativ bei MPEG-DASH / .mpd
                val lastSlash = liveUrl.lastIndexOf('/')
                if (lastSlash >= 0) {
                    val base = liveUrl.substring(0, lastSlash + 1)
                    // Example: .../live/stream.mpd with a 1800-second span starting at
                    // 1,700,000,000 s becomes .../live/index-1700000000-1800.mpd, replacing the
                    // file name.
                    return "${base}index-$startSec-$durationSec.mpd"
                }
            } else {
                Log.e("CatchupHelper", "Unbekanntes URL Format: $liveUrl")
            }
            
            return null
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("CatchupHelper", "Fehler beim Bauen der Catchup URL", e)
            return null
        }
    }
    
    private fun buildAppendCatchupUrl(liveUrl: String, catchupSource: String?, startTime: Long, endTime: Long): String? {
        try {
            // Standard-Template, falls keine Catchup-Quelle gesetzt ist
            val source = catchupSource ?: "?utc={utc}&lutc={lutc}"
            val startSec = startTime / 1000
            val endSec = endTime / 1000
            
            val appended = source
                .replace("{utc}", startSec.toString())
                .replace("{lutc}", endSec.toString())
                .replace("{start}", startSec.toString())
                .replace("{end}", endSec.toString())
                .replace("{timestamp}", startSec.toString())
                .replace("{duration}", (endSec - startSec).toString())
                
            // Wir hängen an die Live URL an
            return "$liveUrl$appended"
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }
    
    private fun buildShiftCatchupUrl(liveUrl: String, startTime: Long): String? {
        try {
            val now = System.currentTimeMillis()
            // The shift is how many seconds ago the start lies, measured at call time; a programme
            // that began 90 s ago gives shift=90, so a URL built earlier goes stale.
            val shiftSeconds = (now - startTime) / 1000
            
            // A live URL that has a query already (an access token, say) takes the shift after "&"
            val separator = if (liveUrl.contains('?')) '&' else '?'
            return "$liveUrl${separator}shift=$shiftSeconds"
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }
    
    fun isCatchupAvailable(channel: Channel): Boolean {
        // Requires both a non-empty mode and a positive day count.
        return !channel.catchupMode.isNullOrEmpty() && channel.catchupDays > 0
    }
    
    fun isProgramInCatchupWindow(program: EpgProgram, channel: Channel): Boolean {
        if (!isCatchupAvailable(channel)) return false
        
        val now = System.currentTimeMillis()
        // Example: 7 days gives 604,800,000 ms.
        val catchupWindowMs = channel.catchupDays * 24 * 60 * 60 * 1000L
        val oldestAllowedTime = now - catchupWindowMs
        
        // The programme must start inside the window and must already have ended, so a programme
        // still on air returns false.
        return program.startTime >= oldestAllowedTime && program.endTime <= now
    }
}
