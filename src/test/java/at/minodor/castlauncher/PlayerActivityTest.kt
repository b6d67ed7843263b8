/*
 * Starts PlayerActivity with channel extras against the stub server and checks which stream URL
 * the media3 player holds as remote keys zap, toggle the info panel and the activity comes back
 * from the background. The extras give the start channel plus parallel lists of names and URLs
 * that zapping walks through, and the second test checks that a raw TS URL is handed to the player
 * as a stream rather than read as a playlist.
 */
package at.minodor.castlauncher

import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class PlayerActivityTest : StubServerTest() {

    @Test
    fun playsTheNamedChannelAndZapsThroughTheGivenList() {
        // Three stub URLs; a URL's list index is the channel index passed in the intent.
        val urls = listOf("/hls/demo1/index.m3u8", "/hls/demo1/live.m3u8", "/hls/demo1/vod.m3u8").map { "${stub.url}$it" }
        val controller = Robolectric.buildActivity(PlayerActivity::class.java, Intent()
            .putExtra("channel_name", "Demo Zwei").putExtra("channel_url", urls[1]).putExtra("channel_index", 1)
            .putStringArrayListExtra("channel_names", arrayListOf("Demo Eins", "Demo Zwei", "Radio Demo"))
            .putStringArrayListExtra("channel_urls", ArrayList(urls))).setup()
        val activity = controller.get()
        // player() is read afresh on each call, so a player the activity replaces is still the one
        // observed.
        fun player() = activity.findViewById<PlayerView>(R.id.playerView).player!!
        fun playing() = player().currentMediaItem?.localConfiguration?.uri.toString()
        fun press(keyCode: Int) = activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))

        // Trace: start at index 1; CHANNEL_DOWN goes to 2, DPAD_RIGHT wraps from 2 to 0,
        // CHANNEL_UP wraps from 0 back to 2.
        assertEquals(urls[1], playing())
        press(KeyEvent.KEYCODE_CHANNEL_DOWN)
        assertEquals(urls[2], playing())
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(urls[0], playing())
        press(KeyEvent.KEYCODE_CHANNEL_UP)
        assertEquals(urls[2], playing())

        // Not playing yet (no decoders here): OK asks to play
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals("▶ Play", ShadowToast.getTextOfLatestToast())

        // INFO toggles the stream info layout between visible and gone, one press each way.
        val info = activity.findViewById<View>(R.id.layoutStreamInfo)
        press(KeyEvent.KEYCODE_INFO)
        assertEquals(View.VISIBLE, info.visibility)
        press(KeyEvent.KEYCODE_INFO)
        assertEquals(View.GONE, info.visibility)

        // Back from the background: the channel zapped to plays again
        controller.pause().stop().restart()
        assertEquals(urls[2], playing())
    }

    @Test
    fun aStreamThatIsNoPlaylistIsPlayedAsSuch() {
        val activity = Robolectric.buildActivity(PlayerActivity::class.java, Intent()
            .putExtra("channel_name", "Demo TS").putExtra("channel_url", "${stub.url}/hls/demo1/seg0.ts")).setup().get()
        val player = activity.findViewById<PlayerView>(R.id.playerView).player!!
        // The request proves the player opened the stream before its state is checked.
        waitFor("the stream read") { stub.requestsTo("/hls/demo1/seg0.ts").isNotEmpty() }
        // Read as a playlist it would fail at once; as TS it waits for a programme, which the
        // stub's segment does not hold
        Thread.sleep(1000)
        // idle() runs the main-thread messages the player posted during the sleep, so its error
        // and state are current.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(player.playerError)
        assertEquals(Player.STATE_BUFFERING, player.playbackState)
    }
}
