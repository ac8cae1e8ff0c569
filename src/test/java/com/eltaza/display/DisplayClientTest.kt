/*
 * Checks DisplayClient's rules against a fake server or the Robolectric app: how a queue reply
 * maps to a snapshot, discovery with no one answering, address normalizing, and when a restart
 * token schedules a restart.
 */
package com.eltaza.display

import android.content.Context

import kotlinx.coroutines.runBlocking

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DisplayClientTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun loadQueueMapsEveryField() = FakeOrderServer().use { server ->
        server.queue = queue("ja", ready = listOf(order("A001", "12:00")), waiting = listOf(order("B002")))
            .put("voiceLang", "ko")
            .put("ads", JSONObject().put("enabled", true).put("interval", 1).put("fit", "fill")
                .put("images", JSONArray().put("/ads/a b.png").put("http://cdn/x.png").put("ads/a b.png")))
            .put("displaySoundEnabled", false).put("displayVolume", 150)
            .put("restartToken", "r1").put("restartAt", 42)
        // This reply shows several clamps and cleanups at once. An interval of 1 comes back as 2
        // and a volume of 150 as 100. Relative ad paths gain the server address with spaces
        // encoded, and "ads/a b.png" repeats "/ads/a b.png", so it is dropped.
        val snapshot = runBlocking { DisplayClient.loadQueue(server.url) }
        assertEquals("ja", snapshot.language)
        assertEquals("ko", snapshot.voiceLanguage)
        assertEquals(DisplayOrder("", "A001", "", "", "", 0, "12:00", listOf(DisplayOrderItem("Noodles", 2, "spicy"))), snapshot.ready[0])
        assertEquals("B002", snapshot.waiting[0].pickupNo)
        assertTrue(snapshot.adEnabled)
        assertEquals(2, snapshot.adIntervalSeconds)
        assertEquals("fill", snapshot.adFitMode)
        assertEquals(listOf(server.url + "/ads/a%20b.png", "http://cdn/x.png"), snapshot.adImages)
        assertEquals(false, snapshot.soundEnabled)
        assertEquals(100, snapshot.displayVolume)
        assertEquals("r1" to 42L, snapshot.restartToken to snapshot.restartAt)
    }

    @Test
    fun discoverGivesNullWhenNoServerAnswers() {
        app.getSharedPreferences("display", Context.MODE_PRIVATE).edit().putString("discovery_host", "127.0.0.1").apply()
        assertNull(runBlocking { DisplayClient.discover(app) })
    }

    @Test
    fun normalizeUrlAddsSchemeAndPortAndRefusesBlank() {
        assertEquals("http://10.0.0.5:8080", DisplayClient.normalizeUrl(" 10.0.0.5/ "))
        assertEquals("https://shop:9000", DisplayClient.normalizeUrl("https://shop:9000"))
        assertEquals("", DisplayClient.normalizeUrl("   "))
    }

    @Test
    fun restartDelayOnlyForATokenThatReplacesAnother() {
        // The first token is only recorded, and repeating it gives -1. A new token with a past
        // restartAt gives 2 200 ms, a future restartAt lands between 10 000 and 10 900 ms, and a
        // blank token never restarts.
        assertEquals(-1L, DisplayClient.restartDelayMs(app, "a", 0))
        assertEquals(-1L, DisplayClient.restartDelayMs(app, "a", 0))
        assertEquals(2_200L, DisplayClient.restartDelayMs(app, "b", 0))
        val later = System.currentTimeMillis() + 10_000
        assertTrue(DisplayClient.restartDelayMs(app, "c", later) in 10_000L..10_900L)
        assertEquals(-1L, DisplayClient.restartDelayMs(app, " ", later))
    }
}
