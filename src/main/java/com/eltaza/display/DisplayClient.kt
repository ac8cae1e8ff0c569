/*
 * Keeps the customer display's server URL, device id and last restart token in the "display"
 * shared preferences, and talks to that server. A server is found by a UDP query whose first JSON
 * reply gives an ip and port. It is then polled over HTTP through requestJson, and the JSON reply
 * is parsed into a QueueSnapshot with clamped defaults. Heartbeats report the device id, and
 * restartDelayMs compares each snapshot's restart token with the stored one.
 */
package com.eltaza.display

import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.Settings

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

object DisplayClient {
    /**
     * Destination UDP port for every discovery query, whether broadcast or sent to a configured
     * host.
     */
    private const val DISCOVERY_PORT = 19091

    /**
     * Yields an empty string rather than null when nothing is saved, so callers test for blank.
     */
    fun savedServer(context: Context): String =
        context.getSharedPreferences("display", Context.MODE_PRIVATE).getString("server", "") ?: ""

    fun saveServer(context: Context, url: String) {
        context.getSharedPreferences("display", Context.MODE_PRIVATE)
            .edit().putString("server", url).apply()
    }

    /**
     * The id is generated once and then always read back from preferences. For example, ANDROID_ID
     * "abc" gives "display-abc". A blank or failing lookup falls back to the fingerprint hash,
     * which can be negative, as in "display--123".
     */
    fun deviceId(context: Context): String {
        val prefs = context.getSharedPreferences("display", Context.MODE_PRIVATE)
        val saved = prefs.getString("device_id", "").orEmpty()
        if (saved.isNotBlank()) return saved
        val androidId = try {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        } catch (_: Exception) { "" }
        val generated = "display-" + (if (androidId.isBlank()) Build.FINGERPRINT.hashCode().toString() else androidId)
        prefs.edit().putString("device_id", generated).apply()
        return generated
    }

    // Broadcasts a discovery query over UDP, or sends it only to the "discovery_host" setting when
    // one is saved, and returns the server URL from the first reply, or null.
    suspend fun discover(context: Context): String? = withContext(Dispatchers.IO) {
        val host = context.getSharedPreferences("display", Context.MODE_PRIVATE).getString("discovery_host", "").orEmpty()
        DatagramSocket().use { socket ->
            try {
                socket.broadcast = true
                // receive waits at most 3000 ms, then throws a timeout that the outer catch turns
                // into null.
                socket.soTimeout = 3000
                val query = "ORDER_KIOSK_DISCOVER".toByteArray(Charsets.UTF_8)
                // A configured host replaces both broadcast targets rather than adding to them.
                val targets = if (host.isNotBlank()) listOf(host) else buildList {
                    add("255.255.255.255")
                    localBroadcast()?.let { add(it) }
                }
                targets.forEach { target ->
                    try {
                        socket.send(DatagramPacket(query, query.size, InetAddress.getByName(target), DISCOVERY_PORT))
                    } catch (_: Exception) {
                    }
                }
                val buffer = ByteArray(4096)
                val response = DatagramPacket(buffer, buffer.size)
                // Only the first datagram is read, and it is accepted from any sender.
                socket.receive(response)
                val json = JSONObject(String(buffer, 0, response.length, Charsets.UTF_8))
                val ip = json.optString("ip")
                val port = json.optInt("port", 8080)
                if (ip.isBlank()) null else "http://$ip:$port"
            } catch (_: Exception) {
                null
            }
        }
    }

    // Derives the /24 broadcast address of the first active non-loopback IPv4 interface.
    private fun localBroadcast(): String? = try {
        NetworkInterface.getNetworkInterfaces().asSequence()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.asSequence() }
            .firstOrNull { it.address.size == 4 && !it.isLoopbackAddress }
            ?.address
            ?.let { "${it[0].toInt() and 255}.${it[1].toInt() and 255}.${it[2].toInt() and 255}.255" }
    } catch (_: Exception) { null }

    /**
     * Failures from requestJson, such as a timeout, an HTTP error status or non-JSON text,
     * propagate to the caller. Missing fields take defaults, for example an interval of 1 becomes
     * 2, 1000 becomes 300, and a volume of 150 becomes 100.
     */
    suspend fun loadQueue(serverUrl: String): QueueSnapshot = withContext(Dispatchers.IO) {
        val json = requestJson("$serverUrl/api/queue", "GET", null)
        val shop = json.optJSONObject("shop")
        val ads = json.optJSONObject("ads")
        QueueSnapshot(
            shopName = shop?.optString("name").orEmpty(),
            shopSub = shop?.optString("sub").orEmpty(),
            ready = parseOrders(json.optJSONArray("ready")),
            waiting = parseOrders(json.optJSONArray("waiting")),
            language = json.optString("lang", ""),
            voiceLanguage = json.optString("voiceLang", ""),
            adEnabled = ads?.optBoolean("enabled", false) == true,
            adIntervalSeconds = (ads?.optInt("interval", 8) ?: 8).coerceIn(2, 300),
            adFitMode = ads?.optString("fit", "contain") ?: "contain",
            adImages = parseAdImages(serverUrl, ads?.optJSONArray("images")),
            soundEnabled = json.optBoolean("displaySoundEnabled", true),
            displayVolume = json.optInt("displayVolume", 100).coerceIn(0, 100),
            restartToken = json.optString("restartToken", ""),
            restartAt = json.optLong("restartAt", 0)
        )
    }

    /**
     * Every failure is swallowed, so a missed heartbeat never interrupts polling.
     */
    suspend fun heartbeat(context: Context, serverUrl: String): Unit = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("deviceId", deviceId(context))
            .put("type", "customer-display")
            .put("name", Build.MODEL)
            .put("version", "1.2.3")
            .toString()
        try {
            requestJson("$serverUrl/api/client/heartbeat", "POST", body)
        } catch (_: Exception) {
        }
    }

    // Returns -1 unless a new restart token replaces a previously stored one.
    fun restartDelayMs(context: Context, token: String, restartAt: Long): Long {
        val clean = token.trim()
        if (clean.isBlank()) return -1L
        val prefs = context.getSharedPreferences("display", Context.MODE_PRIVATE)
        val previous = prefs.getString("language_restart_token", "").orEmpty()
        if (previous == clean) return -1L
        prefs.edit().putString("language_restart_token", clean).apply()
        // The first token ever seen is only stored as a baseline and triggers no restart.
        if (previous.isBlank()) return -1L
        // For example, restartAt 5000 ms ahead gives 5900 ms, and a restartAt already past gives
        // the 2200 ms floor.
        return maxOf(2_200L, restartAt - System.currentTimeMillis() + 900L)
    }

    fun normalizeUrl(input: String): String {
        var url = input.trim().trimEnd('/')
        if (url.isBlank()) return ""
        if (!url.startsWith("http://") && !url.startsWith("https://")) url = "http://$url"
        val host = url.substringAfter("://")
        if (!host.contains(":")) url = "$url:8080"
        return url
    }

    /**
     * Absolute URLs pass through unchanged, and blank entries are dropped. Relative paths lose
     * their leading slashes and are encoded with "/" kept, so "ads/a b.png" becomes
     * "<base>/ads/a%20b.png". Duplicates are removed after this joining.
     */
    private fun parseAdImages(serverUrl: String, arr: JSONArray?): List<String> {
        if (arr == null) return emptyList()
        val base = serverUrl.trimEnd('/')
        return buildList {
            for (i in 0 until arr.length()) {
                val raw = arr.optString(i, "").trim()
                if (raw.isBlank()) continue
                add(
                    if (raw.startsWith("http://") || raw.startsWith("https://")) raw
                    else "$base/" + Uri.encode(raw.trimStart('/'), "/")
                )
            }
        }.distinct()
    }

    private fun parseOrders(arr: JSONArray?): List<DisplayOrder> {
        if (arr == null) return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                // Entries that are not objects are skipped, and missing fields fall back to "" or
                // 0 through the opt accessors.
                val order = arr.optJSONObject(i) ?: continue
                val items = mutableListOf<DisplayOrderItem>()
                val itemArray = order.optJSONArray("items")
                if (itemArray != null) for (j in 0 until itemArray.length()) {
                    val item = itemArray.optJSONObject(j) ?: continue
                    items.add(DisplayOrderItem(item.optString("name"), item.optInt("qty"), item.optString("taste")))
                }
                add(DisplayOrder(order.optString("orderNo"), order.optString("pickupNo"), order.optString("table"),
                    order.optString("status"), order.optString("time"), order.optInt("waitSeconds"), order.optString("calledAt"), items))
            }
        }
    }

    private fun requestJson(urlText: String, method: String, body: String?): JSONObject {
        // The timeouts are 3 s to connect and 4 s to read. Output mode and the JSON content type
        // are set only when a body is sent.
        val conn = (URL(urlText).openConnection() as HttpURLConnection).apply {
            requestMethod = method; connectTimeout = 3000; readTimeout = 4000
            if (body != null) { doOutput = true; setRequestProperty("Content-Type", "application/json; charset=utf-8") }
        }
        try {
            // The body must be written before responseCode is read, because reading it sends the
            // request.
            body?.let { OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { w -> w.write(it) } }
            // An error status is a failure whatever its body says.
            val stream = if (conn.responseCode in 200..299) conn.inputStream else throw IOException("HTTP ${conn.responseCode}")
            val text = BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
            // A reply that is not a JSON object throws here, and the finally clause still
            // disconnects.
            return JSONObject(text)
        } finally { conn.disconnect() }
    }
}
