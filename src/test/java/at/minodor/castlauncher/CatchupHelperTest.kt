package at.minodor.castlauncher

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CatchupHelperTest {

    private val start = 1700000000500L
    private val end = 1700003600500L

    @Test
    fun buildsUrlsForEachCatchupMode() {
        val append = Channel("A", "http://tv/live.m3u8", catchupMode = "append", catchupDays = 3, catchupSource = "?start={start}&dur={duration}")
        assertEquals("http://tv/live.m3u8?start=1700000000&dur=3600", CatchupHelper.buildCatchupUrl(append, start, end))
        assertEquals("http://tv/live.m3u8?utc=1700000000&lutc=1700003600",
            CatchupHelper.buildCatchupUrl(append.copy(catchupSource = null), start, end))

        val fs = Channel("F", "http://tv/ch/index.m3u8", catchupMode = "fs", catchupDays = 7)
        assertEquals("http://tv/ch/index-1700000000-3600.m3u8", CatchupHelper.buildCatchupUrl(fs, start, end))
        assertEquals("http://tv/ch/index-1700000000-3600.mpd", CatchupHelper.buildCatchupUrl(fs.copy(url = "http://tv/ch/manifest.mpd"), start, end))
        assertNull(CatchupHelper.buildCatchupUrl(fs.copy(url = "http://tv/ch/stream.ts"), start, end))

        val shiftStart = System.currentTimeMillis() - 600_000
        val shift = CatchupHelper.buildCatchupUrl(fs.copy(catchupMode = "shift"), shiftStart, shiftStart + 3600_000)!!
        assertTrue(shift.startsWith("http://tv/ch/index.m3u8?shift="))
        assertTrue(shift.substringAfter("=").toLong() in 600..602)
        val withToken = fs.copy(catchupMode = "shift", url = "http://tv/ch/index.m3u8?token=abc")
        assertTrue(CatchupHelper.buildCatchupUrl(withToken, shiftStart, shiftStart + 3600_000)!!.startsWith("http://tv/ch/index.m3u8?token=abc&shift="))

        assertNull(CatchupHelper.buildCatchupUrl(fs.copy(catchupMode = "flussonic"), start, end))
        assertNull(CatchupHelper.buildCatchupUrl(fs.copy(catchupMode = null), start, end))
    }

    @Test
    fun catchupWindowNeedsModeDaysAndAnEndedProgramme() {
        val channel = Channel("F", "http://tv/ch/index.m3u8", catchupMode = "fs", catchupDays = 2)
        assertTrue(CatchupHelper.isCatchupAvailable(channel))
        assertFalse(CatchupHelper.isCatchupAvailable(channel.copy(catchupDays = 0)))
        assertFalse(CatchupHelper.isCatchupAvailable(channel.copy(catchupMode = "")))

        val hour = 3600_000L
        val now = System.currentTimeMillis()
        fun programme(startAgo: Long, endAgo: Long) = EpgProgram("f", "T", startTime = now - startAgo, endTime = now - endAgo)
        assertTrue(CatchupHelper.isProgramInCatchupWindow(programme(3 * hour, 2 * hour), channel))
        assertFalse(CatchupHelper.isProgramInCatchupWindow(programme(hour, -hour), channel))
        assertFalse(CatchupHelper.isProgramInCatchupWindow(programme(49 * hour, 48 * hour), channel))
        assertFalse(CatchupHelper.isProgramInCatchupWindow(programme(3 * hour, 2 * hour), channel.copy(catchupDays = 0)))
    }
}
