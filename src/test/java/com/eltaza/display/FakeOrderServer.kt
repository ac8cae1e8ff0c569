/*
 * Serves fixed replies from a JDK HttpServer on a free local port. Tests change queue or down
 * between polls, and the handler threads read them on each request. The top-level helpers build
 * queue JSON and step the Robolectric main looper until a condition holds.
 */
package com.eltaza.display

import android.os.Looper

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** The shop's order server as the tests need it, on 127.0.0.1: the queue, heartbeats and ad images. */
class FakeOrderServer : AutoCloseable {
    /**
     * Port 0 lets the system pick a free port, which url reads back after binding.
     */
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * Volatile because the server's own threads read these fields while the test thread writes
     * them.
     */
    @Volatile var queue = queue()
    @Volatile var down = false
    val heartbeats = CopyOnWriteArrayList<JSONObject>()
    val url get() = "http://127.0.0.1:${http.address.port}"

    init {
        http.createContext("/api/queue") {
            if (down) reply(it, 500, "down".toByteArray()) else reply(it, 200, queue.toString().toByteArray())
        }
        http.createContext("/api/client/heartbeat") {
            heartbeats.add(JSONObject(it.requestBody.readBytes().decodeToString()))
            reply(it, 200, "{}".toByteArray())
        }
        // Any path under /ads/ returns the same image, read relative to the working directory.
        http.createContext("/ads/") { reply(it, 200, File("stubs/ads/red.png").readBytes()) }
        http.start()
    }

    private fun reply(exchange: HttpExchange, code: Int, body: ByteArray) {
        // The length is sent first, and closing the body stream ends the exchange.
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    override fun close() = http.stop(0)
}

fun order(pickupNo: String, calledAt: String = ""): JSONObject = JSONObject().put("pickupNo", pickupNo)
    .put("calledAt", calledAt)
    .put("items", JSONArray().put(JSONObject().put("name", "Noodles").put("qty", 2).put("taste", "spicy")))

fun queue(lang: String = "en", ready: List<JSONObject> = emptyList(), waiting: List<JSONObject> = emptyList()): JSONObject =
    JSONObject().put("shop", JSONObject().put("name", "Noodle Bar").put("sub", "Main St"))
        .put("lang", lang).put("voiceLang", lang).put("ready", JSONArray(ready)).put("waiting", JSONArray(waiting))

/** Runs the main looper, its clock a tenth of a second ahead each step, until the condition holds. */
fun idleUntil(condition: () -> Boolean) {
    // 600 steps of 100 ms give the app a minute of looper time; the 5 ms sleep lets the HTTP and
    // IO threads make progress between steps.
    repeat(600) {
        if (condition()) return
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(5)
    }
    fail("condition not reached")
}
