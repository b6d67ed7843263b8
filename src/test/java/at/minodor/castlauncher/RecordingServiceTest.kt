/*
 * Runs RecordingService against the stub's HLS playlists, writing into a fresh folder under the
 * cache dir, and checks the states it reports, its notification and the files it writes. Each test
 * builds the service, hooks onRecordingStateChanged to collect (id, state) pairs, then sends
 * start, stop or stop-all intents straight to onStartCommand. Recording runs off the calling
 * thread, so progress is awaited with waitFor on byte counts or the number of states.
 */
package at.minodor.castlauncher

import android.content.Intent
import java.io.File
import java.util.Collections
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class RecordingServiceTest : StubServerTest() {

    private lateinit var folder: File
    /**
     * Synchronized because the callback may run on other threads than the test thread that reads
     * the list.
     */
    private val states: MutableList<Pair<String, RecordingState>> = Collections.synchronizedList(mutableListOf())

    @Before
    fun recordingFolder() {
        // Deleted and recreated before each test so listFiles sees only that test's output; its
        // path is stored where the service reads its recording location.
        folder = File(app.cacheDir, "usb").apply { deleteRecursively(); mkdirs() }
        prefs.edit().putString(KEY_RECORDING_PATH, folder.absolutePath).commit()
    }

    private fun service() = Robolectric.buildService(RecordingService::class.java).create().get().apply {
        onRecordingStateChanged = { id, state -> states.add(id to state) }
    }

    /**
     * Catch-up extras carry start 1000 and end 2000 only when catchup is true; otherwise both are
     * 0.
     */
    private fun start(id: String, channel: String, path: String, catchup: Boolean = false) = Intent(RecordingService.ACTION_START_RECORDING)
        .putExtra(RecordingService.EXTRA_RECORDING_ID, id)
        .putExtra(RecordingService.EXTRA_CHANNEL_NAME, channel)
        .putExtra(RecordingService.EXTRA_STREAM_URL, "${stub.url}$path")
        .putExtra(RecordingService.EXTRA_IS_CATCHUP, catchup)
        .putExtra(RecordingService.EXTRA_CATCHUP_START, if (catchup) 1000L else 0L)
        .putExtra(RecordingService.EXTRA_CATCHUP_END, if (catchup) 2000L else 0L)

    /**
     * Expected size of a full recording: three times seg0.ts, so a 1000-byte segment would give
     * 3000 bytes.
     */
    private val segmentBytes = File("stubs/data/hls/demo1/seg0.ts").length() * 3

    @Test
    fun recordsLiveUntilStopped() {
        val service = service()
        service.onStartCommand(start("live", "Demo Zwei", "/hls/demo1/live.m3u8"), 0, 1)

        // The title counts the active recordings, here one.
        assertEquals("Aufnahme läuft (1)", shadowOf(shadowOf(service).lastForegroundNotification).contentTitle)
        // Waiting for the exact byte total shows every segment was written before the stop is
        // sent.
        waitFor("segments") { service.getActiveRecordings().singleOrNull()?.bytesWritten == segmentBytes }
        assertTrue(service.isRecording("Demo Zwei"))
        assertEquals(listOf("live" to RecordingState.Recording), states.toList())

        // Stop goes by id while isRecording goes by channel name; the latter turns false at once,
        // but Completed arrives later.
        service.onStartCommand(Intent(RecordingService.ACTION_STOP_RECORDING).putExtra(RecordingService.EXTRA_RECORDING_ID, "live"), 0, 2)
        assertFalse(service.isRecording("Demo Zwei"))
        waitFor("completion") { states.size == 2 }
        assertEquals("live" to RecordingState.Completed, states[1])
        assertTrue(service.getActiveRecordings().isEmpty())

        val file = folder.listFiles()!!.single()
        // The space in the channel name becomes an underscore, followed by a date and a time to
        // the minute.
        assertTrue(file.name.matches(Regex("Demo_Zwei_\\d{4}-\\d{2}-\\d{2}_\\d{2}-\\d{2}\\.ts")))
        assertEquals(segmentBytes, file.length())
    }

    @Test
    fun recordsCatchupInOnePass() {
        service().onStartCommand(start("catchup", "Demo Eins", "/hls/demo1/vod.m3u8", catchup = true), 0, 1)
        waitFor("completion") { states.size == 2 }
        assertEquals("catchup" to RecordingState.Completed, states[1])
        assertEquals(segmentBytes, folder.listFiles()!!.single().length())
        // The vod playlist is fetched exactly once for the whole recording.
        assertEquals(1, stub.requestsTo("/hls/demo1/vod.m3u8").size)
    }

    @Test
    fun stopAllEndsEveryRecording() {
        val service = service()
        service.onStartCommand(start("a", "Demo Eins", "/hls/demo1/live.m3u8"), 0, 1)
        service.onStartCommand(start("b", "Demo Eins", "/hls/demo1/live.m3u8"), 0, 2)
        // Two ids for the same channel run side by side.
        assertEquals(setOf("a", "b"), service.getActiveRecordings().map { it.id }.toSet())

        service.onStartCommand(Intent(RecordingService.ACTION_STOP_ALL), 0, 3)
        waitFor("both completed") { states.count { it.second == RecordingState.Completed } == 2 }
        // The same channel twice: a file each
        assertEquals(2, folder.listFiles()!!.size)
    }

    @Test
    fun destroyedServiceEndsItsLiveRecording() {
        val service = service()
        service.onStartCommand(start("live", "Demo Zwei", "/hls/demo1/live.m3u8"), 0, 1)
        waitFor("segments") { service.getActiveRecordings().singleOrNull()?.bytesWritten == segmentBytes }

        // onDestroy alone must end a running live recording with Completed, not an error.
        service.onDestroy()
        waitFor("end of the recording") { states.size == 2 }
        assertEquals("live" to RecordingState.Completed, states[1])
    }

    @Test
    fun withoutFolderOrWritableFolderItFails() {
        prefs.edit().remove(KEY_RECORDING_PATH).commit()
        service().onStartCommand(start("x", "Demo Eins", "/hls/demo1/live.m3u8"), 0, 1)
        // With no path stored the error is reported before onStartCommand returns, hence no wait.
        assertEquals(listOf("x" to RecordingState.Error("Kein USB-Speicherort")), states.toList())

        states.clear()
        prefs.edit().putString(KEY_RECORDING_PATH, File(folder, "fehlt").absolutePath).commit()
        service().onStartCommand(start("y", "Demo Eins", "/hls/demo1/live.m3u8"), 0, 1)
        // With a folder that does not exist the error comes as a second state, so two states are
        // awaited and the second checked.
        waitFor("error") { states.size == 2 }
        assertTrue((states[1].second as RecordingState.Error).message.startsWith("USB nicht verfügbar"))
    }
}
