/*
 * Drives TvActivity end to end against the stub server. Each test launches the activity, waits
 * until the three demo channels are loaded, then presses remote keys and checks what the ExoPlayer
 * loads, the overlay text, dialogs, started activities and service intents. Dialog choices go
 * through the dialog window as D-pad and OK presses, and results of started activities are fed
 * back with receiveResult, so the activity's own key and result handling is what gets exercised.
 * Tests that read programmes wait for the EPG separately, since it loads apart from the channel
 * list.
 */
package at.minodor.castlauncher

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.KeyEvent
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsManifest
import androidx.media3.ui.PlayerView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class TvActivityTest : StubServerTest() {

    private lateinit var activity: TvActivity

    private fun launch() {
        // setup() runs create, start and resume, but loading the channels goes on afterwards, so
        // launch waits until all three playlist entries are in.
        activity = Robolectric.buildActivity(TvActivity::class.java).setup().get()
        waitFor("channels") { activity.channels.size == 3 }
    }

    private fun player() = activity.findViewById<PlayerView>(R.id.playerView).player as ExoPlayer
    /**
     * A null URI makes this the string "null" instead of throwing, so a missing item shows up as a
     * failed assertEquals.
     */
    private fun playing() = player().currentMediaItem?.localConfiguration?.uri.toString()
    /**
     * Sends only a key-down event, straight into the activity's dispatch, with no matching key-up.
     */
    private fun press(keyCode: Int) = activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
    // As the remote sends them, through the dialog's window: D-pad to the row, then OK
    private fun chooseInDialog(list: ListView, position: Int, ok: Int = KeyEvent.KEYCODE_DPAD_CENTER) {
        fun pressInDialog(keyCode: Int) {
            shadowOf(Looper.getMainLooper()).idle()
            // Idling first lets the dialog from the previous step exist. Each press is a down/up
            // pair sent to that dialog's decor view, which passes it on to the focused list.
            val decor = ShadowDialog.getLatestDialog().window!!.decorView
            for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) decor.dispatchKeyEvent(KeyEvent(action, keyCode))
        }
        // count + 1 rounds bound the walk. Each round moves one row toward the target, and rounds
        // after it is reached press nothing. For example, with three rows, selection 0 and target
        // 2, the rounds are DOWN, DOWN, then one empty round.
        repeat(list.adapter.count + 1) {
            if (list.selectedItemPosition != position) pressInDialog(if (list.selectedItemPosition < position) KeyEvent.KEYCODE_DPAD_DOWN else KeyEvent.KEYCODE_DPAD_UP)
        }
        // The dialog being closed after OK shows that the chosen row was acted on.
        pressInDialog(ok)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }
    private fun overlay() = activity.findViewById<TextView>(R.id.txtOverlayChannel).text.toString()

    // The service intents that TvActivity started (binding records one without an action)
    private fun nextServiceCommand() = generateSequence { shadowOf(app).nextStartedService }.first { it.action != null }

    /**
     * The EPG counts as loaded once demo1.at has a current programme.
     */
    private fun waitForEpg() = waitFor("EPG") { EpgManager.getCurrentProgram("demo1.at") != null }

    @Test
    fun playsTheFirstChannelThroughTheAc3Filter() {
        launch()
        assertEquals("${stub.url}/hls/demo1/index.m3u8", playing())
        assertEquals("Demo Eins", overlay())

        // The manifest arrives after playback starts. The checks then show audio muxed into the
        // single variant with language de, no separate audio renditions, and the manifest fetched
        // exactly once.
        waitFor("HLS manifest") { player().currentManifest != null }
        val playlist = (player().currentManifest as HlsManifest).multivariantPlaylist
        assertTrue(playlist.audios.isEmpty())
        assertEquals("de", playlist.muxedAudioFormat?.language)
        assertEquals("avc1.42e01e,mp4a.40.2", playlist.variants.single().format.codecs)
        assertEquals(1, stub.requestsTo("/hls/demo1/index.m3u8").size)
    }

    @Test
    fun channelsComeFromThePlaylistWithTheirAttributes() {
        launch()
        // The second playlist entry carries the catchup attributes; the third is the radio entry.
        val second = activity.channels[1]
        assertEquals("Demo Zwei", second.name)
        assertEquals("demo2.at", second.tvgId)
        assertEquals("append", second.catchupMode)
        assertEquals(3, second.catchupDays)
        assertEquals("?utc={utc}&lutc={lutc}", second.catchupSource)
        assertEquals("TV", second.group)
        assertTrue(activity.channels[2].isRadio)
    }

    @Test
    fun zapsAroundTheList() {
        launch()
        // Channel down from index 0 goes to index 1 (live.m3u8). The two DPAD_UP presses go back
        // to 0 and then wrap to the last entry, the radio channel on vod.m3u8.
        press(KeyEvent.KEYCODE_CHANNEL_DOWN)
        assertEquals("${stub.url}/hls/demo1/live.m3u8", playing())
        press(KeyEvent.KEYCODE_DPAD_UP)
        press(KeyEvent.KEYCODE_DPAD_UP)
        assertEquals("${stub.url}/hls/demo1/vod.m3u8", playing())
        assertEquals("Radio Demo", overlay())
    }

    @Test
    fun channelListShowsNowPlayingAndSwitches() {
        launch()
        waitForEpg()
        // OK in the live view opens the channel list. getView builds row 0 so its now-playing line
        // can be compared with the EPG.
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        val list = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.listChannels)
        assertEquals(3, list.adapter.count)
        val row = list.adapter.getView(0, null, list)
        assertEquals(EpgManager.getCurrentProgram("demo1.at")!!.title, row.findViewById<TextView>(R.id.txtDialogEpgNow).text.toString())

        // Row 1 is Demo Zwei, whose stream is live.m3u8.
        chooseInDialog(list, 1)
        assertEquals("${stub.url}/hls/demo1/live.m3u8", playing())
    }

    @Test
    fun epgDialogPlaysLiveOrCatchup() {
        launch()
        waitForEpg()
        // Each choice reopens the EPG dialog with INFO and finds the row whose item equals the
        // programme; ENTER serves as OK here.
        fun choose(program: EpgProgram) {
            press(KeyEvent.KEYCODE_INFO)
            val list = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<ListView>(R.id.listEpg)!!
            val position = (0 until list.adapter.count).first { list.adapter.getItem(it) == program }
            chooseInDialog(list, position, KeyEvent.KEYCODE_ENTER)
        }
        val programs = EpgManager.getProgramsForChannel("demo1.at")
        val now = System.currentTimeMillis()

        // The test runs on the real clock: the latest finished programme plays as catchup, the
        // current one plays live, and a future one is refused.
        val past = programs.last { it.endTime < now }
        choose(past)
        // The catchup URL puts the start in seconds into the file name: a start of 7200000 ms
        // gives index-7200-3600.m3u8. The overlay adds the programme title to the channel name.
        assertEquals("${stub.url}/hls/demo1/index-${past.startTime / 1000}-3600.m3u8", playing())
        assertEquals("Demo Eins - ${past.title}", overlay())

        choose(programs.first { it.isCurrentlyPlaying() })
        assertEquals("${stub.url}/hls/demo1/index.m3u8", playing())

        // A future programme only raises the toast, and the live stream from the previous step
        // keeps playing.
        choose(programs.first { it.startTime > now })
        assertEquals("Catchup nicht verfügbar", ShadowToast.getTextOfLatestToast())
        assertEquals("${stub.url}/hls/demo1/index.m3u8", playing())
    }

    @Test
    fun catchupScreensReturnWhatIsPlayed() {
        launch()
        // DPAD_LEFT opens EpgSelectActivity for the current channel, passing its catchup days and
        // the past-scroll flag.
        press(KeyEvent.KEYCODE_DPAD_LEFT)
        val epgSelect = shadowOf(activity).nextStartedActivityForResult
        assertEquals(EpgSelectActivity::class.java.name, epgSelect.intent.component?.className)
        assertEquals("demo1.at", epgSelect.intent.getStringExtra("channel_tvg_id"))
        assertEquals(7, epgSelect.intent.getIntExtra("channel_catchup_days", 0))
        assertTrue(epgSelect.intent.getBooleanExtra("scroll_to_past", false))

        // Feeding back a result as if a programme had been chosen makes the activity play the
        // returned catchup URL and show its title.
        shadowOf(activity).receiveResult(epgSelect.intent, Activity.RESULT_OK, Intent()
            .putExtra("catchup_url", "${stub.url}/hls/demo1/vod.m3u8").putExtra("program_title", "Demo Eins - Sport")
            .putExtra("is_catchup", true).putExtra("catchup_start_time", 1000L).putExtra("catchup_end_time", 2000L))
        assertEquals("${stub.url}/hls/demo1/vod.m3u8", playing())
        assertEquals("Demo Eins - Sport", overlay())

        // GUIDE opens the timeline with every channel's name and catchup days in playlist order,
        // with 0 for the radio.
        press(KeyEvent.KEYCODE_GUIDE)
        val timeline = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(TimelineGridActivity::class.java.name, timeline.component?.className)
        assertEquals(listOf("Demo Eins", "Demo Zwei", "Radio Demo"), timeline.getStringArrayListExtra("CHANNEL_NAMES"))
        assertEquals(listOf(7, 3, 0), timeline.getIntArrayExtra("CHANNEL_CATCHUP_DAYS")!!.toList())
    }

    @Test
    fun recordsTheCurrentChannelWithTheServiceStates() {
        // The recording folder is set beforehand, so record starts at once without asking for a
        // folder.
        val folder = File(app.cacheDir, "aufnahmen").apply { mkdirs() }
        prefs.edit().putString(KEY_RECORDING_PATH, folder.absolutePath).commit()
        // Robolectric records started services without running them. So the test creates the
        // service itself, registers its binder for bindService, and hands each command to
        // onStartCommand by hand.
        val service = Robolectric.buildService(RecordingService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, RecordingService::class.java), service.onBind(null))
        launch()
        press(KeyEvent.KEYCODE_CHANNEL_DOWN)

        press(KeyEvent.KEYCODE_MEDIA_RECORD)
        // After channel down, the start intent names Demo Zwei and its live stream, not a catchup.
        val start = nextServiceCommand()
        assertEquals(RecordingService.ACTION_START_RECORDING, start.action)
        assertEquals("Demo Zwei", start.getStringExtra(RecordingService.EXTRA_CHANNEL_NAME))
        assertEquals("${stub.url}/hls/demo1/live.m3u8", start.getStringExtra(RecordingService.EXTRA_STREAM_URL))
        assertFalse(start.getBooleanExtra(RecordingService.EXTRA_IS_CATCHUP, true))
        service.onStartCommand(start, 0, 1)
        // Once the service reports the running state, the overlay prefixes the channel name with
        // the record mark.
        waitFor("recording state") { ShadowToast.getTextOfLatestToast() == "⏺ Aufnahme läuft" }
        assertEquals("⏺ Demo Zwei", overlay())

        press(KeyEvent.KEYCODE_MEDIA_RECORD)
        val stop = nextServiceCommand()
        assertEquals(RecordingService.ACTION_STOP_RECORDING, stop.action)
        // The stop intent must carry the same recording id as the start intent.
        assertEquals(start.getStringExtra(RecordingService.EXTRA_RECORDING_ID), stop.getStringExtra(RecordingService.EXTRA_RECORDING_ID))
        service.onStartCommand(stop, 0, 2)
        waitFor("completed recording") { ShadowToast.getTextOfLatestToast() == "Aufnahme gespeichert" }
        assertEquals("Demo Zwei", overlay())
        // Exactly one non-empty file in the folder shows that the stream was written.
        assertTrue(folder.listFiles()!!.single().length() > 0)
    }

    @Test
    fun recordAsksForAFolderFirstAndRecordsCatchupAsCatchup() {
        launch()
        // No recording folder is set here. The test first switches to a catchup programme through
        // the EPG select result.
        press(KeyEvent.KEYCODE_DPAD_LEFT)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent()
            .putExtra("catchup_url", "${stub.url}/hls/demo1/vod.m3u8").putExtra("program_title", "Demo Eins - Sport")
            .putExtra("is_catchup", true).putExtra("catchup_start_time", 1000L).putExtra("catchup_end_time", 2000L))

        press(KeyEvent.KEYCODE_MEDIA_RECORD)
        // Record then asks for a folder through the document tree picker. The chosen tree
        // primary:Aufnahmen is stored as a plain path under external storage before the recording
        // starts.
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.action)
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
            Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AAufnahmen")))

        assertEquals(File(Environment.getExternalStorageDirectory(), "Aufnahmen").absolutePath, prefs.getString(KEY_RECORDING_PATH, null))
        val start = nextServiceCommand()
        assertEquals("${stub.url}/hls/demo1/vod.m3u8", start.getStringExtra(RecordingService.EXTRA_STREAM_URL))
        // The times are the ones from the EPG select result, so a catchup recording keeps its
        // programme bounds.
        assertTrue(start.getBooleanExtra(RecordingService.EXTRA_IS_CATCHUP, false))
        assertEquals(1000L, start.getLongExtra(RecordingService.EXTRA_CATCHUP_START, 0))
        assertEquals(2000L, start.getLongExtra(RecordingService.EXTRA_CATCHUP_END, 0))
    }

    @Test
    fun preloadedChannelCacheWinsOverThePlaylist() {
        // The cache file is read during setup, so the channels are checked right after setup
        // without waitFor.
        File(app.filesDir, "channels_cache.json").writeText(
            """[{"name":"Cache Eins","url":"${stub.url}/hls/demo1/live.m3u8","tvgId":"","catchupMode":"","catchupDays":0}]"""
        )
        // Both servers point away from the stub, but the M3U setting still names it. So an empty
        // request list shows that the playlist was not fetched.
        prefs.edit().putString(KEY_LOCAL_SERVER, "http://127.0.0.1:1").putString(KEY_REGISTRATION_SERVER, "http://127.0.0.1:1").commit()
        activity = Robolectric.buildActivity(TvActivity::class.java).setup().get()
        assertEquals(listOf("Cache Eins"), activity.channels.map { it.name })
        // The cache's empty tvgId comes back as null.
        assertEquals(null, activity.channels[0].tvgId)
        assertTrue(stub.requestsTo("/kunden/demo/playlist.m3u").isEmpty())
    }
}
