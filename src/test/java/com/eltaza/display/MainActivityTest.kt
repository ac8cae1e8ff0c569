/*
 * Runs MainActivity under Robolectric against a FakeOrderServer and checks what the screen, the
 * log, the speech engine and the saved server show. Each test saves a server address and builds
 * the activity through start, which also makes the shadow speech engine ready by hand. It then
 * waits with idleUntil, which steps the main looper while the app polls over real HTTP.
 */
package com.eltaza.display

import android.app.AlertDialog
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.time.Duration
import java.util.Locale
import kotlin.concurrent.thread

import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for each test, so each test gets its own server, closed in
     * tearDown.
     */
    private val server = FakeOrderServer()
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()

    @Before
    fun setUp() {
        // Makes discovery query only the local machine.
        app.getSharedPreferences("display", Context.MODE_PRIVATE).edit().putString("discovery_host", "127.0.0.1").apply()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(800, 0) }
    }

    @After
    fun tearDown() {
        // A test that never called start has no controller to take down.
        if (::controller.isInitialized) controller.pause().stop().destroy()
        server.close()
    }

    private fun start(saved: String = server.url) {
        // Saved before the activity is built so its first poll already uses this address; an empty
        // string forces discovery.
        DisplayClient.saveServer(app, saved)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("en-US"))
        // The shadow engine never reports init on its own, so the test calls onInit with SUCCESS.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun idleSeconds(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    private fun spoken() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList

    @Test
    fun startsAsKioskAndIgnoresBack() {
        start()
        val flags = activity.window.attributes.flags
        assertTrue(flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertTrue(flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        // This is the log entry KioskManager writes when the app is not device owner.
        assertTrue(DisplayLog.read(app).contains("未配置 Device Owner"))
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
    }

    @Test
    fun locksTaskAsDeviceOwner() {
        val dpm = app.getSystemService(DevicePolicyManager::class.java)
        // As device owner, KioskManager logs that kiosk lock is enabled.
        shadowOf(dpm).setDeviceOwner(ComponentName(app, KioskDeviceAdminReceiver::class.java))
        start()
        assertTrue(DisplayLog.read(app), DisplayLog.read(app).contains("Kiosk 锁定已启用"))
    }

    @Test
    fun showsTheQueueInItsLanguageAndFallsBackToChinese() {
        server.queue = queue("en", ready = listOf(order("A001")), waiting = listOf(order("A002")))
        start()
        idleUntil { text(R.id.readyNumbers) == "A001" }
        assertEquals("Noodle Bar", text(R.id.shopName))
        assertEquals("Main St", text(R.id.shopSub))
        assertEquals("Ready for pickup", text(R.id.readyTitle))
        assertEquals("A002  Noodles ×2（spicy）", text(R.id.waitingOrders))
        // "xx" has no pack, so the titles switch to the Chinese ones.
        server.queue = queue("xx")
        idleUntil { text(R.id.readyTitle) == "请取餐" }
        assertEquals("制作中", text(R.id.waitingTitle))
    }

    @Test
    fun discoversAndSavesTheServerWhenNoneIsSaved() {
        val reply = """{"ip":"127.0.0.1","port":${server.url.substringAfterLast(':')}}""".toByteArray()
        // Stands in for the server's discovery reply on UDP port 19091: it answers the first query
        // with the fake server's address and port as JSON.
        DatagramSocket(19091, InetAddress.getByName("127.0.0.1")).use { udp ->
            thread {
                val query = DatagramPacket(ByteArray(64), 64)
                udp.receive(query)
                udp.send(DatagramPacket(reply, reply.size, query.socketAddress))
            }
            start(saved = "")
            // Discovery must save the address as the URL of the fake server.
            idleUntil { DisplayClient.savedServer(app) == server.url }
        }
        idleUntil { text(R.id.shopName) == "Noodle Bar" }
    }

    @Test
    fun reportsHeartbeatToTheServer() {
        start()
        idleUntil { server.heartbeats.isNotEmpty() }
        assertEquals(DisplayClient.deviceId(app), server.heartbeats[0].getString("deviceId"))
        assertEquals("customer-display", server.heartbeats[0].getString("type"))
    }

    @Test
    fun logsAFailedPollOnceThenTheRecovery() {
        server.down = true
        start()
        idleUntil { text(R.id.status) == "服务器离线，正在重连…" }
        // Several more failed polls happen in these ten seconds, yet the failure is logged only
        // once.
        idleSeconds(10)
        // Splitting on the phrase gives one more piece than the number of times it occurs.
        assertEquals(1, DisplayLog.read(app).split("连接服务器失败").size - 1)
        server.down = false
        idleUntil { DisplayLog.read(app).contains("已重新连接服务器") }
        // A good poll clears the offline status text.
        assertEquals("", text(R.id.status))
    }

    @Test
    fun settingsSaveANormalizedAddressAndRefuseAnEmptyOne() {
        start()
        activity.findViewById<View>(R.id.root).performLongClick()
        var dialog = ShadowAlertDialog.getLatestAlertDialog()
        val field = shadowOf(dialog).view as EditText
        assertEquals(server.url, field.text.toString())
        field.setText("shop.local/")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs any work the click posted to the main looper before the saved address is checked.
        idleSeconds(0)
        assertEquals("http://shop.local:8080", DisplayClient.savedServer(app))

        activity.findViewById<View>(R.id.root).performLongClick()
        dialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dialog).view as EditText).setText("  ")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleSeconds(0)
        assertEquals("服务器地址不能为空", ShadowToast.getTextOfLatestToast())
        assertEquals("http://shop.local:8080", DisplayClient.savedServer(app))

        // The neutral button opens the log dialog, whose message must be the whole log.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        idleSeconds(0)
        assertEquals(DisplayLog.read(app), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
    }

    @Test
    fun callsNewlyReadyNumbersOnceAndAgainWhenRecalled() {
        server.queue = queue("en", ready = listOf(order("A001")), waiting = listOf(order("A002")))
        start()
        idleUntil { text(R.id.readyNumbers) == "A001" }
        // The first poll showed A001 only, so it counts as already called; A002 arrives with
        // calledAt t1 and is read digit by digit.
        server.queue = queue("en", ready = listOf(order("A001"), order("A002", "t1")))
        idleUntil { spoken().isNotEmpty() }
        assertEquals(listOf("Pickup number A zero zero two. Please collect your order."), spoken())
        // A new calledAt for the same number calls it again, and the ten idle seconds that follow
        // confirm that repeated polls with t2 call nobody.
        server.queue = queue("en", ready = listOf(order("A001"), order("A002", "t2")))
        idleUntil { spoken().size == 2 }
        idleSeconds(10)
        assertEquals(2, spoken().size)
    }

    @Test
    fun mutedDisplayCallsNobody() {
        server.queue = queue("en")
        start()
        idleUntil { text(R.id.shopName) == "Noodle Bar" }
        // displaySoundEnabled false reaches the announcer through setOutput, so the new ready
        // number is shown but not spoken.
        server.queue = queue("en", ready = listOf(order("A002"))).put("displaySoundEnabled", false)
        idleUntil { text(R.id.readyNumbers) == "A002" }
        idleSeconds(5)
        assertTrue(spoken().isEmpty())
    }

    @Test
    fun showsAdsScaledByFitModeAndHidesThemWhenDisabled() {
        val ads = JSONObject().put("enabled", true).put("interval", 5).put("fit", "cover")
            .put("images", JSONArray().put("ads/a.png").put("${server.url}/ads/b.png"))
        server.queue = queue().put("ads", ads)
        start()
        val view = activity.findViewById<ImageView>(R.id.ad)
        idleUntil { view.drawable is BitmapDrawable }
        assertEquals(View.VISIBLE, view.visibility)
        assertEquals(ImageView.ScaleType.CENTER_CROP, view.scaleType)
        // put changes the same JSONObject; with ads disabled the image list is empty, so the view
        // is hidden.
        server.queue = queue().put("ads", ads.put("enabled", false))
        idleUntil { view.visibility == View.GONE }
    }

    @Test
    fun restartsOnANewTokenOnly() {
        server.queue = queue().put("restartToken", "t1")
        start()
        val first = activity
        idleUntil { text(R.id.shopName) == "Noodle Bar" }
        // t1 is the first token seen, so ten seconds of polls leave the same activity.
        idleSeconds(10)
        assertSame(first, activity)
        server.queue = queue().put("restartToken", "t2").put("restartAt", 0)
        // A new token with restartAt 0 recreates the activity after a short delay, and the
        // recreated one sees t2 again and stays.
        idleUntil { activity !== first }
        val second = activity
        idleSeconds(10)
        assertSame(second, activity)
    }
}
