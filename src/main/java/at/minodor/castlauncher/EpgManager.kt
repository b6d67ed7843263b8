/*
 * Keeps TV programme listings in memory, grouped by channel ID, and fills them either from an
 * XMLTV feed read from a URL or from a serialized copy in the app's private files directory. init
 * must run first: it stores the context needed to find the disk files and restores the disk copy
 * on a background thread. loadEpgFromUrl waits briefly for that restore, reuses the store while it
 * is under 24 hours old, and otherwise downloads, parses and writes it back to disk. The lookup
 * methods all read the same map to find what airs now, what airs next, or a channel's whole
 * de-duplicated schedule. Channel IDs match exactly first and then ignoring case, and lastLoadTime
 * dates the store's contents on every path.
 */
package at.minodor.castlauncher

import android.content.Context
import android.util.Log
import android.util.Xml
import java.io.File
import java.io.InputStream
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import org.xmlpull.v1.XmlPullParser

object EpgManager {
    /**
     * Maps each channel ID, as given in the feed's channel attribute, to its programmes in feed
     * order; parsing clears and refills it, while the disk restore fills it only when it is empty.
     */
    private val epgCache = mutableMapOf<String, MutableList<EpgProgram>>()
    /**
     * Moment in epoch ms when the stored data was fetched; 0 means never, which makes the computed
     * age larger than the validity window, so the store counts as stale.
     */
    private var lastLoadTime: Long = 0
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms.
     */
    private const val CACHE_VALIDITY_MS = 24 * 60 * 60 * 1000L // 24 Stunden
    
    /**
     * Volatile so the polling loop in loadEpgFromUrl, running on another thread, sees the value
     * written by the init thread.
     */
    @Volatile
    private var cacheLoadingComplete = false
    
    /**
     * Needed to locate both files; while it is null, saving and restoring quietly do nothing.
     */
    private var appContext: Context? = null

    /**
     * If init is never called, cacheLoadingComplete stays false and every loadEpgFromUrl call
     * waits the full 2 s before going on.
     */
    fun init(context: Context) {
        appContext = context
        // Cache-Loading im Hintergrund-Thread, nicht auf Main Thread blockieren
        Thread {
            loadCacheFromDisk()
            // Set even when the restore found nothing or failed, so waiters stop as soon as the
            // attempt ends.
            cacheLoadingComplete = true
            Log.d("EpgManager", "Cache loading complete, ${epgCache.size} channels cached")
        }.start()
    }

    /**
     * Returns true when the store holds data, cached or freshly parsed, and false if connecting,
     * reading or parsing throws; it sleeps and does network I/O, so it blocks its caller.
     */
    fun loadEpgFromUrl(epgUrl: String): Boolean {
        // Warte max 2 Sekunden auf Cache-Loading
        if (!cacheLoadingComplete) {
            Log.d("EpgManager", "Waiting for disk cache to load...")
            var waited = 0
            // Polls every 100 ms, 20 times at most; if the restore is slower, a download starts
            // anyway and the restore later leaves that data alone because the store is no longer
            // empty.
            while (!cacheLoadingComplete && waited < 2000) {
                Thread.sleep(100)
                waited += 100
            }
            Log.d("EpgManager", "Disk cache load complete after ${waited}ms")
        }
        
        // Wenn Cache vorhanden und aktuell, direkt verwenden!
        val cacheAge = System.currentTimeMillis() - lastLoadTime
        val cacheAgeHours = cacheAge / 3600000
        // Both conditions matter: a fresh timestamp with an empty map still downloads. Example:
        // data fetched 3 h ago gives 10,800,000 < 86,400,000, so no request is made.
        if (cacheAge < CACHE_VALIDITY_MS && epgCache.isNotEmpty()) {
            Log.d("EpgManager", "✓ Using CACHED EPG (${epgCache.size} channels, age: ${cacheAgeHours}h) - NO network request")
            return true
        }
        
        // Nur neu laden wenn Cache leer oder alt
        Log.d("EpgManager", "→ Loading EPG from NETWORK (cache empty=${epgCache.isEmpty()}, age=${cacheAgeHours}h > 24h)")
        
        // parseXmltvEpg clears the store before reading, so an error during parsing leaves only
        // the programmes read up to that point, and lastLoadTime stays unchanged.
        return try {
            val url = URL(epgUrl)
            val connection = url.openConnection()
            // Each limit is 15 s and applies separately to connecting and to every read.
            connection.connectTimeout = 15000
            connection.readTimeout = 15000
            
            val inputStream = connection.inputStream
            inputStream.use { parseXmltvEpg(it) }
            // Set only after a complete parse, and before saving, so the timestamp file records
            // this fetch time.
            lastLoadTime = System.currentTimeMillis()
            saveCacheToDisk()
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
    
    /**
     * Both files live in the app's private files directory; before init this returns null.
     */
    private fun getCacheFile(): File? {
        val ctx = appContext ?: return null
        return File(ctx.filesDir, "epg_cache.dat")
    }
    
    private fun getTimestampFile(): File? {
        val ctx = appContext ?: return null
        return File(ctx.filesDir, "epg_timestamp.txt")
    }
    
    private fun saveCacheToDisk() {
        try {
            // The map is written first and the timestamp second; the restore needs both files to
            // exist. Errors are only printed and leave the in-memory store as it is.
            val cacheFile = getCacheFile() ?: return
            val timestampFile = getTimestampFile() ?: return
            
            // Cache speichern
            cacheFile.outputStream().use { fos ->
                java.io.ObjectOutputStream(fos).use { oos ->
                    oos.writeObject(epgCache)
                }
            }
            
            // Zeitstempel speichern
            timestampFile.writeText(lastLoadTime.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    
    /**
     * Uses the same object lock as parseXmltvEpg, so the restore and a parse never fill the map at
     * the same time.
     */
    @Synchronized
    private fun loadCacheFromDisk() {
        try {
            val cacheFile = getCacheFile() ?: return
            val timestampFile = getTimestampFile() ?: return
            
            if (!cacheFile.exists() || !timestampFile.exists()) {
                Log.d("EpgManager", "No disk cache found")
                return
            }
            
            // An unreadable timestamp becomes 0, so the age exceeds the window and both files are
            // deleted.
            val timestamp = timestampFile.readText().toLongOrNull() ?: 0L
            val age = System.currentTimeMillis() - timestamp
            val ageHours = age / 3600000
            
            // Example: a copy saved 25 h ago gives 90,000,000 ms, which is at least 86,400,000, so
            // the copy is discarded.
            if (age >= CACHE_VALIDITY_MS) {
                Log.d("EpgManager", "Disk cache too old (${ageHours}h > 24h), deleting")
                cacheFile.delete()
                timestampFile.delete()
                return
            }
            
            // The as? cast yields null for an object that is not a map, leaving the store
            // untouched; the generic element types are not checked by this cast.
            cacheFile.inputStream().use { fis ->
                java.io.ObjectInputStream(fis).use { ois ->
                    @Suppress("UNCHECKED_CAST")
                    val loadedCache = ois.readObject() as? MutableMap<String, MutableList<EpgProgram>>
                    // A download may have filled the store meanwhile (it waits 2 s at most for
                    // this load); its data is newer, so the disk copy fills an empty store only.
                    if (loadedCache != null && epgCache.isEmpty()) {
                        epgCache.clear()
                        epgCache.putAll(loadedCache)
                        // Restores the original fetch time, so the 24 h window counts from the
                        // download and not from app start.
                        lastLoadTime = timestamp
                        Log.d("EpgManager", "✓ Disk cache loaded: ${loadedCache.size} channels, age: ${ageHours}h")
                    }
                }
            }
        } catch (e: Exception) {
            // Any read or deserialization error deletes both files, so the next start does not
            // retry the same copy.
            Log.e("EpgManager", "Disk cache load error: ${e.message}")
            e.printStackTrace()
            getCacheFile()?.delete()
            getTimestampFile()?.delete()
        }
    }

    /**
     * Clears the store first, so afterwards it holds only the programmes of this feed.
     */
    @Synchronized
    private fun parseXmltvEpg(input: InputStream) {
        epgCache.clear()

        val parser = Xml.newPullParser()
        // With namespaces off, tags are matched by their plain names such as programme and title.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        parser.setInput(input, null)

        var eventType = parser.eventType
        // Fields of the programme being read; each programme start tag resets them.
        var currentChannelId: String? = null
        var currentTitle: String? = null
        var currentDesc: String? = null
        var currentCategory: String? = null
        var currentStart: Long? = null
        var currentStop: Long? = null

        while (eventType != XmlPullParser.END_DOCUMENT) {
            when (eventType) {
                XmlPullParser.START_TAG -> {
                    when (parser.name) {
                        "programme" -> {
                            // A missing channel, start or stop attribute leaves a null here, and
                            // the programme is then skipped at its end tag.
                            currentChannelId = parser.getAttributeValue(null, "channel")
                            val startStr = parser.getAttributeValue(null, "start")
                            val stopStr = parser.getAttributeValue(null, "stop")
                            currentStart = parseXmltvTime(startStr)
                            currentStop = parseXmltvTime(stopStr)
                            currentTitle = null
                            currentDesc = null
                            currentCategory = null
                        }
                        "title" -> {
                            // Moves to the element's content; text is taken only if it directly
                            // follows the start tag, and if an element repeats within a programme,
                            // the last one wins.
                            parser.next()
                            if (parser.eventType == XmlPullParser.TEXT) currentTitle = parser.text
                        }
                        "desc" -> {
                            parser.next()
                            if (parser.eventType == XmlPullParser.TEXT) currentDesc = parser.text
                        }
                        "category" -> {
                            parser.next()
                            if (parser.eventType == XmlPullParser.TEXT) currentCategory = parser.text
                        }
                    }
                }
                XmlPullParser.END_TAG -> {
                    // A programme is stored only when channel, title, start and stop are all
                    // present; description and category may be null.
                    if (parser.name == "programme" && currentChannelId != null && currentTitle != null && currentStart != null && currentStop != null) {
                        val program = EpgProgram(
                            channelId = currentChannelId,
                            title = currentTitle,
                            description = currentDesc,
                            startTime = currentStart,
                            endTime = currentStop,
                            category = currentCategory
                        )
                        // Each channel's list keeps feed order, which every lookup below scans in.
                        epgCache.getOrPut(currentChannelId) { mutableListOf() }.add(program)
                    }
                }
            }
            // After a title, desc or category, the parser already stands on the text event, and
            // this call moves past it.
            eventType = parser.next()
        }
    }

    // XMLTV Zeit Format: yyyyMMddHHmmss +hhmm oder ohne Zeitzone
    private fun parseXmltvTime(timeStr: String?): Long? {
        if (timeStr == null) return null
        return try {
            // Splits a value like "yyyyMMddHHmmss +hhmm" at the space; parts after the second are
            // ignored.
            val parts = timeStr.trim().split(" ")
            val datePart = parts[0]
            
            if (parts.size > 1) {
                // Mit Zeitzone: yyyyMMddHHmmss +hhmm
                val timezonePart = parts[1]
                val fullDate = datePart + timezonePart
                // Appending the offset directly after the seconds lets the Z pattern read it; with
                // +0100, a local 12:00 becomes 11:00 UTC in epoch ms.
                val dateFormat = SimpleDateFormat("yyyyMMddHHmmssZ", Locale.GERMAN)
                dateFormat.parse(fullDate)?.time
            } else {
                // Ohne Zeitzone - als UTC interpretieren
                val dateFormat = SimpleDateFormat("yyyyMMddHHmmss", Locale.GERMAN)
                // Without an offset, the time is read as UTC, not in the device's zone.
                dateFormat.timeZone = java.util.TimeZone.getTimeZone("UTC")
                dateFormat.parse(datePart)?.time
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    // Hilfsfunktion: Findet den richtigen EPG-Schlüssel für einen Channel (case-insensitive)
    private fun findChannelKey(channelId: String?): String? {
        if (channelId == null) return null
        // Zuerst exakt versuchen
        if (epgCache.containsKey(channelId)) return channelId
        // Dann case-insensitive
        val lowerChannelId = channelId.lowercase()
        // Scans every key; if several keys differ only in case, the first one in the map's
        // iteration order is used.
        return epgCache.keys.find { it.lowercase() == lowerChannelId }
    }

    /**
     * Returns the first programme in feed order whose start is at or before now and whose end is
     * after now, so a show ending exactly now is not current.
     */
    fun getCurrentProgram(channelId: String?): EpgProgram? {
        val key = findChannelKey(channelId) ?: return null
        val programs = epgCache[key] ?: return null
        val now = System.currentTimeMillis()
        return programs.find { it.startTime <= now && it.endTime > now }
    }

    // Effiziente Methode: Holt alle aktuellen Programme auf einmal
    fun getAllCurrentPrograms(channelIds: List<String>): Map<String, EpgProgram> {
        // One timestamp serves all channels, so results are consistent.
        val now = System.currentTimeMillis()
        val result = mutableMapOf<String, EpgProgram>()
        
        for (channelId in channelIds) {
            val key = findChannelKey(channelId) ?: continue
            val programs = epgCache[key] ?: continue
            val current = programs.find { it.startTime <= now && it.endTime > now }
            if (current != null) {
                // Keyed by the caller's ID, not by the matched store key; channels with no current
                // programme are left out.
                result[channelId] = current
            }
        }
        
        return result
    }

    fun getNextProgram(channelId: String?): EpgProgram? {
        val key = findChannelKey(channelId) ?: return null
        val programs = epgCache[key] ?: return null
        val now = System.currentTimeMillis()
        // Returns the first programme in feed order that starts after now, which is the earliest
        // only if the feed lists it first.
        return programs.find { it.startTime > now }
    }

    /**
     * Builds a new list, so the store itself keeps every entry.
     */
    fun getProgramsForChannel(channelId: String?): List<EpgProgram> {
        val key = findChannelKey(channelId) ?: return emptyList()
        val programs = epgCache[key] ?: return emptyList()
        
        // Duplikate entfernen: Gleicher Titel innerhalb von 5 Minuten = Duplikat
        val filtered = mutableListOf<EpgProgram>()
        val duplicateWindowMs = 5 * 60 * 1000L // 5 Minuten
        
        for (program in programs) {
            // Compares only with programmes already kept: equal titles with starts 3 min apart
            // drop the later one, while 5 min apart keeps both.
            val isDuplicate = filtered.any { 
                it.title == program.title && 
                Math.abs(it.startTime - program.startTime) < duplicateWindowMs 
            }
            if (!isDuplicate) {
                filtered.add(program)
            }
        }
        
        return filtered
    }
    
    /**
     * Deletes both files as well; before init, only memory is cleared.
     */
    fun clearCache() {
        epgCache.clear()
        lastLoadTime = 0
        getCacheFile()?.delete()
        getTimestampFile()?.delete()
    }
    
    /**
     * Neither waits for the disk restore nor checks the age; since the store and files are cleared
     * first, a failed download leaves no EPG data at all.
     */
    fun forceReload(epgUrl: String): Boolean {
        clearCache()
        return try {
            val url = URL(epgUrl)
            val connection = url.openConnection()
            connection.connectTimeout = 15000
            connection.readTimeout = 15000
            
            val inputStream = connection.inputStream
            inputStream.use { parseXmltvEpg(it) }
            lastLoadTime = System.currentTimeMillis()
            saveCacheToDisk()
            Log.d("EpgManager", "EPG force reloaded, ${epgCache.size} channels")
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
    
    fun getLoadedChannelIds(): Set<String> {
        // Returns a copy, so later reloads do not change the caller's set.
        return epgCache.keys.toSet()
    }
}
