/*
 * Stand-in for the cast server, which can't be had here: the central registration server and the
 * hotel's local server in one. It serves data/ (a demo customer's portal, config, channels, M3U
 * playlist, HLS streams, logo and update file, with "{{server}}" in text files replaced by its own
 * address), the redirects that server.json names, as a stream server with tokens sends them, and
 * an XMLTV EPG written when it starts, and answers the app's endpoints from that data
 * and its own state: devices it registered, commands queued and device configs stored by a test's
 * or the start's own call. It keeps every request it received.
 */
package at.minodor.castlauncher.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class CastServerStub(private val dataDir: File = File("stubs/data")) {

    data class Request(val method: String, val path: String, val query: Map<String, String>, val body: String)

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val info = JSONObject(File(dataDir, "server.json").readText())
    private val generated = mutableMapOf<String, ByteArray>()
    private val commands = mutableListOf<JSONObject>()
    private val deviceConfigs = mutableMapOf<String, JSONObject>()
    private var nextCommandId = 1

    val url: String get() = "http://127.0.0.1:${server.address.port}"
    val requests: MutableList<Request> = Collections.synchronizedList(mutableListOf())
    val registeredDevices: MutableList<JSONObject> = Collections.synchronizedList(mutableListOf())

    fun start(): CastServerStub {
        File(dataDir, "kunden").listFiles()?.filter { File(it, "channels.json").exists() }?.forEach { customer ->
            generated["/kunden/${customer.name}/epg.xml"] = epgFor(File(customer, "channels.json")).toByteArray()
        }
        server.createContext("/") { exchange -> handle(exchange) }
        server.executor = Executors.newCachedThreadPool()
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    /** Queues a command for a device's mac or room; returns its id. */
    @Synchronized
    fun queueCommand(target: String, command: String, params: JSONObject = JSONObject()): String {
        val id = (nextCommandId++).toString()
        commands.add(JSONObject().put("id", id).put("target", target).put("command", command).put("params", params))
        return id
    }

    @Synchronized
    fun pendingCommands(): Int = commands.size

    /** Stores the config that get-device-config answers for that mac. */
    @Synchronized
    fun setDeviceConfig(mac: String, config: JSONObject) {
        deviceConfigs[mac] = config
    }

    fun requestsTo(path: String): List<Request> = synchronized(requests) { requests.filter { it.path == path } }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { it.contains("=") }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val request = Request(exchange.requestMethod, path, query, body)
        requests.add(request)
        info.optJSONObject("redirects")?.optString(path)?.takeIf { it.isNotEmpty() }?.let { location ->
            exchange.responseHeaders.add("Location", location)
            exchange.sendResponseHeaders(302, -1)
            exchange.close()
            return
        }

        val answer: Pair<Int, Any?> = try {
            when (path) {
                "/cgi-bin/discovery.php" -> 200 to JSONObject()
                    .put("success", true)
                    .put("server", JSONObject().put("type", "local").put("hotelName", info.getString("hotelName")).put("features", info.getJSONObject("features")))
                "/cgi-bin/commands.php" -> 200 to commands(request)
                "/cgi-bin/rooms.php" -> rooms(request)
                "/cgi-bin/channels.php" -> customerFile(query["kunde"] ?: "", "channels.json")
                "/cgi-bin/check-token.php" -> 200 to checkToken(query["token"] ?: "")
                "/cgi-bin/setup-info.php" -> 200 to JSONObject().put("success", true).put("client", info.getString("client"))
                "/cgi-bin/register-device.php" -> 200 to registerDevice(JSONObject(body))
                else -> generated[path]?.let { 200 to it } ?: dataFile(path)
            }
        } catch (e: Exception) {
            500 to JSONObject().put("success", false).put("error", e.toString())
        }

        val (status, content) = answer
        val bytes = when (content) {
            is ByteArray -> content
            null -> "Not found".toByteArray()
            else -> content.toString().toByteArray()
        }
        exchange.responseHeaders.add("Content-Type", contentType(if (content is JSONObject) ".json" else path))
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    @Synchronized
    private fun commands(request: Request): JSONObject {
        val query = request.query
        return when (query["action"]) {
            "register" -> {
                registeredDevices.add(JSONObject(query).put("source", "commands.php"))
                JSONObject().put("success", true)
            }
            "get" -> {
                val command = commands.firstOrNull { it.getString("target") == query["mac"] || it.getString("target") == query["room"] }
                if (command == null) {
                    JSONObject().put("hasCommand", false)
                } else {
                    JSONObject().put("hasCommand", true).put("id", command.getString("id"))
                        .put("command", command.getString("command")).put("params", command.getJSONObject("params"))
                }
            }
            "ack" -> JSONObject().put("success", commands.removeAll { it.getString("id") == query["id"] })
            else -> JSONObject().put("success", false).put("error", "unknown action")
        }
    }

    @Synchronized
    private fun rooms(request: Request): Pair<Int, JSONObject> = when (request.query["action"]) {
        "register-tv" -> {
            registeredDevices.add(JSONObject(request.body).put("source", "rooms.php").put("client", request.query["client"] ?: ""))
            200 to JSONObject().put("success", true)
        }
        "get-device-config" -> {
            val config = deviceConfigs[request.query["mac"]]
            if (config == null) {
                404 to JSONObject().put("success", false).put("error", "Gerät unbekannt")
            } else {
                200 to JSONObject().put("success", true).put("config", config)
            }
        }
        else -> 400 to JSONObject().put("success", false).put("error", "unknown action")
    }

    private fun customers(): List<JSONObject> = info.getJSONArray("customers").let { all -> (0 until all.length()).map { all.getJSONObject(it) } }

    private fun checkToken(token: String): JSONObject {
        val customer = customers().firstOrNull { it.getString("token") == token.lowercase() }
            ?: return JSONObject().put("success", false).put("error", "Token unbekannt")
        return JSONObject().put("success", true)
            .put("customer", JSONObject().put("folder", customer.getString("folder")).put("name", customer.getString("name")))
    }

    @Synchronized
    private fun registerDevice(device: JSONObject): JSONObject {
        val castName = device.optString("castName")
        val roomId = device.optString("roomId")
        if (castName.isEmpty() || roomId.isEmpty()) {
            return JSONObject().put("success", false).put("error", "Cast-Name und Raum fehlen")
        }
        val token = device.optString("token")
        val customer = customers().firstOrNull { it.getString("token") == token }
        if (token.isNotEmpty() && customer == null) {
            return JSONObject().put("success", false).put("error", "Token unbekannt")
        }
        val folder = customer?.getString("folder") ?: canonicalFolder(device.optString("customerFolder"))
        val roomNumber = device.optString("roomNumber")
        registeredDevices.add(JSONObject(device.toString()).put("source", "register-device.php"))
        return JSONObject().put("success", true).put(
            "device", JSONObject()
                .put("castName", castName)
                .put("customerFolder", folder)
                .put("roomId", if (roomNumber.isNotEmpty()) "$roomNumber-$roomId" else roomId)
                .put("config", info.getJSONObject("deviceConfig"))
        )
    }

    private fun canonicalFolder(folder: String) = "kunden/" + folder.trim('/').removePrefix("kunden/")

    private fun customerFile(folder: String, name: String): Pair<Int, Any?> = dataFile("/${canonicalFolder(folder)}/$name")

    private fun dataFile(path: String): Pair<Int, Any?> {
        val file = File(dataDir, path.trimStart('/'))
        if (!file.isFile || !file.canonicalPath.startsWith(dataDir.canonicalPath)) return 404 to null
        val isText = file.extension in setOf("json", "m3u", "m3u8", "html", "xml")
        return 200 to if (isText) file.readText().replace("{{server}}", url).toByteArray() else file.readBytes()
    }

    /**
     * XMLTV for each channel with a tvg-id: hour-long programmes from six hours before now to six
     * hours after, their titles taken in turn from server.json.
     */
    private fun epgFor(channelsFile: File): String {
        val channels = JSONObject(channelsFile.readText()).getJSONArray("channels")
        val titles = info.getJSONArray("programmeTitles")
        val format = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val hour = 3600_000L
        val firstStart = System.currentTimeMillis() / hour * hour - 6 * hour
        val xml = StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n")
        for (i in 0 until channels.length()) {
            val channel = channels.getJSONObject(i)
            val id = channel.optString("tvg-id")
            if (id.isEmpty()) continue
            xml.append("  <channel id=\"$id\"><display-name>${channel.getString("name")}</display-name></channel>\n")
            for (slot in 0 until 12) {
                val start = firstStart + slot * hour
                xml.append("  <programme start=\"${format.format(Date(start))}\" stop=\"${format.format(Date(start + hour))}\" channel=\"$id\">")
                xml.append("<title>${titles.getString((slot + i) % titles.length())}</title><desc>${channel.getString("name")}</desc></programme>\n")
            }
        }
        return xml.append("</tv>\n").toString()
    }

    private fun contentType(path: String) = when (path.substringAfterLast('.', "")) {
        "json" -> "application/json"
        "m3u8" -> "application/vnd.apple.mpegurl"
        "m3u" -> "audio/x-mpegurl"
        "xml" -> "application/xml"
        "html" -> "text/html; charset=utf-8"
        "png" -> "image/png"
        "ts" -> "video/mp2t"
        "apk" -> "application/vnd.android.package-archive"
        else -> "text/plain; charset=utf-8"
    }
}
