/*
 * Feeds stub server responses through FilteringPlaylistDataSource wrapped around media3's HTTP
 * data source and compares what comes out. read opens, drains and closes the source as a player
 * would, so each test follows the open-read-close order a DataSource expects. Playlists come out
 * filtered and everything else byte for byte, redirects report their final URI, and a failure
 * while the playlist is read still lets close release the inner connection.
 */
package at.minodor.castlauncher

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test

class PlaylistFilterTest : StubServerTest() {

    /**
     * Reads in 100-byte chunks until RESULT_END_OF_INPUT, so a playlist longer than one buffer is
     * served across several read calls.
     */
    private fun read(path: String): ByteArray {
        val source = FilteringPlaylistDataSource(DefaultHttpDataSource.Factory().createDataSource())
        val length = source.open(DataSpec(Uri.parse("${stub.url}$path")))
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(100)
        while (true) {
            val read = source.read(buffer, 0, buffer.size)
            if (read == C.RESULT_END_OF_INPUT) break
            out.write(buffer, 0, read)
        }
        source.close()
        // For playlists open must return the length of the filtered text, which equals the bytes
        // actually read; other paths are not held to it.
        if (path.endsWith(".m3u8")) assertEquals(out.size().toLong(), length)
        return out.toByteArray()
    }

    @Test
    fun ac3PlaylistIsHandedOnWithoutIt() {
        val playlist = read("/hls/demo1/index.m3u8").toString(Charsets.UTF_8)
        // The expected lines hold no AC-3 rendition; the trailing empty entry comes from the text
        // ending with a line break.
        assertEquals(
            listOf(
                "#EXTM3U",
                "#EXT-X-VERSION:4",
                "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",LANGUAGE=\"deu\",NAME=\"Deutsch\",DEFAULT=YES,AUTOSELECT=YES",
                "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360,CODECS=\"avc1.42e01e,mp4a.40.2\",AUDIO=\"aud\"",
                "live.m3u8",
                ""
            ),
            playlist.lines()
        )
    }

    @Test
    fun redirectedPlaylistIsReportedAtItsNewPlaceAndAFailedOneReleased() {
        val redirected = FilteringPlaylistDataSource(DefaultHttpDataSource.Factory().createDataSource())
        redirected.open(DataSpec(Uri.parse("${stub.url}/tv/demo1.m3u8")))
        // The reported uri is the redirect target, not the requested path.
        assertEquals("${stub.url}/hls/demo1/index.m3u8", redirected.uri.toString())
        redirected.close()

        // A network error midway through the playlist: close() still releases the connection
        val http = DefaultHttpDataSource.Factory().createDataSource()
        var connected = false
        // Delegation forwards everything to the HTTP source; open and close also flip connected,
        // and every read throws.
        val failing = object : DataSource by http {
            override fun open(dataSpec: DataSpec) = http.open(dataSpec).also { connected = true }
            override fun read(buffer: ByteArray, offset: Int, length: Int): Int = throw IOException("connection reset")
            override fun close() = http.close().also { connected = false }
        }
        val source = FilteringPlaylistDataSource(failing)
        // open itself throws, so the filtering source reads the playlist within open, before any
        // read call.
        assertThrows(IOException::class.java) { source.open(DataSpec(Uri.parse("${stub.url}/hls/demo1/index.m3u8"))) }
        source.close()
        // connected is false only if close reached the inner source after the failed open.
        assertFalse(connected)
    }

    @Test
    fun everythingElsePassesUnchanged() {
        // Expected files are read from stubs/data relative to the working directory and must match
        // what the stub serves at these paths.
        val data = File("stubs/data/hls/demo1")
        assertEquals(File(data, "live.m3u8").readText(), read("/hls/demo1/live.m3u8").toString(Charsets.UTF_8))
        assertArrayEquals(File(data, "seg0.ts").readBytes(), read("/hls/demo1/seg0.ts"))
    }
}
