package at.minodor.castlauncher

import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

class EpgTest : StubServerTest() {

    private fun preload() {
        val done = CountDownLatch(1)
        ChannelPreloader.onPreloadComplete = { done.countDown() }
        ChannelPreloader.preload(app)
        assertTrue(done.await(15, TimeUnit.SECONDS))
    }

    @After
    fun forgetCallback() {
        ChannelPreloader.onPreloadComplete = null
    }

    private fun cachedChannels() = JSONArray(File(app.filesDir, "channels_cache.json").readText())

    @Test
    fun preloadCachesTheCustomersChannelsAndEpg() {
        EpgManager.init(app)
        preload()

        val first = cachedChannels().getJSONObject(0)
        assertEquals(3, cachedChannels().length())
        assertEquals("demo1.at", first.getString("tvgId"))
        assertEquals("fs", first.getString("catchupMode"))
        assertEquals(7, first.getInt("catchupDays"))
        assertEquals(1, stub.requestsTo("/kunden/demo/channels.json").size)
        assertEquals(1, stub.requestsTo("/kunden/demo/epg.xml").size)

        val current = EpgManager.getCurrentProgram("DEMO1.AT")
        assertNotNull(current)
        assertEquals(current!!.endTime, EpgManager.getNextProgram("demo1.at")!!.startTime)
        assertEquals(12, EpgManager.getProgramsForChannel("demo1.at").size)
        assertEquals(setOf("demo1.at", "demo2.at"), EpgManager.getAllCurrentPrograms(listOf("demo1.at", "demo2.at", "radio")).keys)
        assertEquals(setOf("demo1.at", "demo2.at"), EpgManager.getLoadedChannelIds())

        // Within the cooldown a second preload starts nothing
        ChannelPreloader.preload(app)
        assertFalse(ChannelPreloader.isLoading())
    }

    @Test
    fun preloadFallsBackToTheCentralServer() {
        prefs.edit().putString(KEY_LOCAL_SERVER, "http://127.0.0.1:1").commit()
        preload()

        assertEquals("kunden/demo", stub.requestsTo("/cgi-bin/channels.php").single().query["kunde"])
        assertEquals(3, cachedChannels().length())
    }

    private fun xmltv(vararg programmes: Triple<String, String, String>) = File(app.cacheDir, "epg.xml").apply {
        writeText("<tv>" + programmes.joinToString("") { (start, stop, title) ->
            "<programme start=\"$start +0100\" stop=\"$stop +0100\" channel=\"orf1\"><title>$title</title></programme>"
        } + "<programme start=\"20250101200000\" channel=\"orf1\"><title>Ohne Ende</title></programme></tv>")
    }

    @Test
    fun parsesXmltvAndDropsDuplicates() {
        val file = xmltv(
            Triple("20250101200000", "20250101210000", "Film"),
            Triple("20250101200400", "20250101210000", "Film"),
            Triple("20250101200500", "20250101210000", "Film"),
            Triple("20250101200000", "20250101203000", "ZIB")
        )
        assertTrue(EpgManager.loadEpgFromUrl(file.toURI().toString()))

        val programs = EpgManager.getProgramsForChannel("orf1")
        assertEquals(listOf("Film", "Film", "ZIB"), programs.map { it.title })
        assertEquals(listOf(0L, 5 * 60_000L), programs.take(2).map { it.startTime - programs[0].startTime })
        // 20:00 at UTC+1 is 19:00 UTC
        assertEquals(1735758000000L, programs[0].startTime)
    }

    @Test
    fun diskCacheServesForADay() {
        EpgManager.init(app)
        val epgUrl = "${stub.url}/kunden/demo/epg.xml"
        assertTrue(EpgManager.loadEpgFromUrl(epgUrl))
        val cacheFile = File(app.filesDir, "epg_cache.dat")
        val timestampFile = File(app.filesDir, "epg_timestamp.txt")
        val saved = cacheFile.readBytes()
        val savedTime = timestampFile.readText()

        // A new process: memory empty, files kept
        EpgManager.clearCache()
        cacheFile.writeBytes(saved)
        timestampFile.writeText(savedTime)
        EpgManager.init(app)
        waitFor("disk cache") { EpgManager.getLoadedChannelIds().isNotEmpty() }
        assertTrue(EpgManager.loadEpgFromUrl(epgUrl))
        assertEquals(1, stub.requestsTo("/kunden/demo/epg.xml").size)
        assertEquals(12, EpgManager.getProgramsForChannel("demo2.at").size)

        // A day old: deleted, loaded again
        EpgManager.clearCache()
        cacheFile.writeBytes(saved)
        timestampFile.writeText((System.currentTimeMillis() - 25 * 3600_000L).toString())
        EpgManager.init(app)
        waitFor("stale cache deleted") { !cacheFile.exists() }
        assertTrue(EpgManager.loadEpgFromUrl(epgUrl))
        assertEquals(2, stub.requestsTo("/kunden/demo/epg.xml").size)
        assertFalse(EpgManager.getProgramsForChannel("demo2.at").isEmpty())
    }
}
