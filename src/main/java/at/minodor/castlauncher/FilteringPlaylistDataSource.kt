package at.minodor.castlauncher

import android.net.Uri
import android.util.Log

import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

/**
 * Reads HLS playlists (.m3u8) fully and, if they contain AC-3 audio, filters them
 * with filterFlussonicPlaylist before handing them on. All other data passes through unchanged.
 */
class FilteringPlaylistDataSource(private val upstream: DataSource) : DataSource {
    
    /**
     * Per-open state: the filtered playlist bytes and whether the current open goes through them.
     */
    private var filteredInputStream: ByteArrayInputStream? = null
    private var isPlaylist = false
    private var currentHeaders: Map<String, List<String>>? = null
    private var currentUri: Uri? = null
    
    override fun addTransferListener(transferListener: TransferListener) {
        upstream.addTransferListener(transferListener)
    }
    
    override fun open(dataSpec: DataSpec): Long {
        // Only a URI string that ends in ".m3u8" is treated as a playlist, so a URI with anything
        // after that suffix passes through.
        isPlaylist = dataSpec.uri.toString().endsWith(".m3u8")
        currentUri = dataSpec.uri
        
        if (!isPlaylist) {
            // Not a playlist - pass through unchanged
            return upstream.open(dataSpec)
        }
        
        Log.d("PlaylistFilter", "Opening playlist: ${dataSpec.uri}")
        
        // Open upstream and read playlist content
        upstream.open(dataSpec)
        // The URI (after any redirect, so relative segment paths resolve against it) and the
        // headers are captured before upstream is closed below, and are then served by getUri and
        // getResponseHeaders.
        currentUri = upstream.uri
        currentHeaders = upstream.responseHeaders
        
        val buffer = ByteArrayOutputStream()
        val temp = ByteArray(8192)
        // The whole playlist is buffered in memory, and the loop ends only at end of input.
        while (true) {
            val bytesRead = upstream.read(temp, 0, temp.size)
            if (bytesRead == C.RESULT_END_OF_INPUT) break
            if (bytesRead > 0) buffer.write(temp, 0, bytesRead)
        }
        upstream.close()
        
        val originalPlaylist = buffer.toString("UTF-8")
        Log.d("PlaylistFilter", "Read ${originalPlaylist.length} bytes")
        
        // Filter playlist if it contains AC-3
        val filteredPlaylist = if (originalPlaylist.contains("ac-3")) {
            Log.d("PlaylistFilter", "Filtering AC-3 playlist")
            filterFlussonicPlaylist(originalPlaylist)
        } else {
            Log.d("PlaylistFilter", "No AC-3 found, passing through")
            originalPlaylist
        }
        
        // Create filtered input stream
        val filteredBytes = filteredPlaylist.toByteArray(Charsets.UTF_8)
        filteredInputStream = ByteArrayInputStream(filteredBytes)
        
        // The filtered length is reported because filtering changes the size from upstream's.
        return filteredBytes.size.toLong()
    }
    
    override fun read(target: ByteArray, offset: Int, length: Int): Int {
        if (!isPlaylist) {
            // Not a playlist - pass through unchanged
            return upstream.read(target, offset, length)
        }
        
        // Read from filtered playlist input stream
        val stream = filteredInputStream ?: return C.RESULT_END_OF_INPUT
        val bytesRead = stream.read(target, offset, length)
        // Translates the end of the stream into the DataSource end-of-input result.
        return if (bytesRead == -1) C.RESULT_END_OF_INPUT else bytesRead
    }
    
    override fun getUri(): Uri? = currentUri ?: upstream.uri
    
    override fun getResponseHeaders(): Map<String, List<String>> = 
        currentHeaders ?: upstream.responseHeaders
    
    override fun close() {
        // Also for playlists: upstream was closed inside open only if the whole playlist was read.
        upstream.close()
        filteredInputStream = null
        currentHeaders = null
    }
}

/**
 * The HLS playlist without its AC-3 audio: #EXT-X-MEDIA lines that name ac-3 are dropped and ac-3
 * is taken out of each #EXT-X-STREAM-INF's CODECS. Every other line passes unchanged.
 */
fun filterFlussonicPlaylist(playlist: String): String =
    playlist.lines()
        .filterNot { it.startsWith("#EXT-X-MEDIA") && it.contains("ac-3") }
        .joinToString("\n") { line ->
            if (!line.startsWith("#EXT-X-STREAM-INF")) {
                line
            } else {
                line.replace(Regex("CODECS=\"([^\"]*)\"")) { match ->
                    val codecs = match.groupValues[1].split(",").filterNot { it.trim().startsWith("ac-3") }
                    "CODECS=\"${codecs.joinToString(",")}\""
                }
            }
        }
