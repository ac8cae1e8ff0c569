/*
 * Runs the customer display on the main thread. One coroutine polls the order server every three
 * seconds, and show draws each good reply. show also hands new pickup numbers to the announcer,
 * restarts the ad cycle when the image list changes and schedules a restart. Fields are touched
 * only from the main-thread scope, so they need no locking, and only image downloads move to the
 * IO dispatcher. The settings dialog only saves the address, and the next poll picks it up.
 */
package com.eltaza.display

import android.app.Activity
import android.app.AlertDialog
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import java.net.URL

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The customer display: polls the shop's order server, shows the queue, calls newly ready pickup
 * numbers, cycles the ads and restarts on the server's word. A long press opens the settings.
 */
class MainActivity : Activity() {
    /**
     * Cancelled in onDestroy, which stops both the poll loop and the ad cycle launched in it.
     */
    private val scope = MainScope()
    private lateinit var announcer: AudioAnnouncer
    private var strings = I18n.zhPack()
    /**
     * True while the server is unreachable, so a failure is logged once per outage and the
     * recovery once after it.
     */
    private var offline = false
    /**
     * Null until the first snapshot arrives; after that it holds the pickup numbers and calledAt
     * values of the last ready list.
     */
    private var calledReady: Map<String, String>? = null
    private var shownAds = emptyList<String>()
    private var adJob: Job? = null
    /**
     * Read on every ad step, so a changed interval takes effect at the next image without
     * restarting the cycle.
     */
    private var adIntervalMs = 8_000L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_main)
        findViewById<View>(R.id.root).setOnLongClickListener { showSettings(); true }
        KioskManager.tryEnable(this)
        announcer = AudioAnnouncer(this) { DisplayLog.append(this, it) }
        setText(R.id.status, strings.getValue("connecting"))
        scope.launch { pollLoop() }
    }

    override fun onDestroy() {
        // The scope is cancelled first so that no poll coroutine resumes and reaches the announcer
        // after it shuts down.
        scope.cancel()
        announcer.shutdown()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The kiosk ignores the back key.
    }

    private suspend fun pollLoop() {
        while (true) {
            // With no saved address, discovery runs on every pass until it finds a server; a blank
            // result skips the pass and leaves the status text as it was.
            val server = DisplayClient.savedServer(this).ifBlank { discoverServer() }
            if (server.isNotBlank()) try {
                show(DisplayClient.loadQueue(server))
                if (offline) DisplayLog.append(this, "已重新连接服务器：$server")
                offline = false
                // The heartbeat sits inside the try, so a failing heartbeat also marks the display
                // offline.
                DisplayClient.heartbeat(this, server)
            } catch (e: Exception) {
                // Rethrown so that cancelling the scope ends the loop instead of being logged as a
                // failed connection.
                if (e is CancellationException) throw e
                if (!offline) DisplayLog.append(this, "连接服务器失败：$server（${e.message ?: "未知错误"}）")
                offline = true
                setText(R.id.status, strings.getValue("offline"))
                // A server found here is saved, and the next pass reads it back through
                // savedServer.
                discoverServer()
            }
            delay(3_000)
        }
    }

    private suspend fun discoverServer(): String =
        DisplayClient.discover(this)?.also { DisplayClient.saveServer(this, it) }.orEmpty()

    private fun show(snapshot: QueueSnapshot) {
        // A language with no pack, such as "xx", falls back to the Chinese pack.
        strings = I18nPacks()[snapshot.language] ?: I18n.zhPack()
        setText(R.id.status, "")
        setText(R.id.shopName, snapshot.shopName)
        setText(R.id.shopSub, snapshot.shopSub)
        setText(R.id.readyTitle, strings.getValue("ready"))
        setText(R.id.waitingTitle, strings.getValue("waiting"))
        setText(R.id.readyNumbers, snapshot.ready.joinToString("   ") { it.pickupNo })
        // Example: order A002 with two Noodles and taste spicy becomes "A002  Noodles ×2（spicy）";
        // a blank taste drops the brackets.
        setText(R.id.waitingOrders, snapshot.waiting.joinToString("\n") { order ->
            order.pickupNo + "  " + order.items.joinToString("，") {
                "${it.name} ×${it.qty}" + if (it.taste.isBlank()) "" else "（${it.taste}）"
            }
        })
        announcer.setOutput(snapshot.soundEnabled, snapshot.displayVolume)
        callNewlyReady(snapshot)
        showAds(snapshot)
        val restartMs = DisplayClient.restartDelayMs(this, snapshot.restartToken, snapshot.restartAt)
        // restartDelayMs gives a negative value unless a new token replaces the one seen before,
        // so the same token on later polls posts no second recreate.
        if (restartMs >= 0) window.decorView.postDelayed({ recreate() }, restartMs)
    }

    // A pickup number is called when it is new in the ready list or has a new calledAt; the ready
    // list of the first poll is taken as already called.
    private fun callNewlyReady(snapshot: QueueSnapshot) {
        val ready = snapshot.ready.associate { it.pickupNo to it.calledAt }
        val previous = calledReady
        calledReady = ready
        if (previous != null) {
            // Example: with previous {A001: ""} and now {A001: "", A002: "t1"}, only A002 is
            // announced; a later "t2" for A002 calls it again, and numbers that left the list are
            // never called.
            announcer.announcePickup(ready.filter { (number, at) -> previous[number] != at }.keys.toList(), snapshot.voiceLanguage)
        }
    }

    private fun showAds(snapshot: QueueSnapshot) {
        val ad = findViewById<ImageView>(R.id.ad)
        val images = if (snapshot.adEnabled) snapshot.adImages else emptyList()
        ad.scaleType = when (snapshot.adFitMode) {
            "cover" -> ImageView.ScaleType.CENTER_CROP
            "fill" -> ImageView.ScaleType.FIT_XY
            else -> ImageView.ScaleType.FIT_CENTER
        }
        ad.visibility = if (images.isEmpty()) View.GONE else View.VISIBLE
        adIntervalMs = snapshot.adIntervalSeconds * 1000L
        // Polls come every three seconds, so without this check the cycle would jump back to the
        // first image on every poll.
        if (images == shownAds) return
        shownAds = images
        adJob?.cancel()
        adJob = scope.launch {
            var index = 0
            while (images.isNotEmpty()) {
                // The index wraps by modulo, so with two images the cycle shows 0, 1, 0, 1 and so
                // on.
                val url = images[index++ % images.size]
                val bitmap = withContext(Dispatchers.IO) {
                    try { URL(url).openStream().use { BitmapFactory.decodeStream(it) } } catch (_: Exception) { null }
                }
                // A failed image is skipped.
                if (bitmap != null) ad.setImageBitmap(bitmap)
                // After a failed download the next image comes after one second instead of the
                // full interval.
                delay(if (bitmap != null) adIntervalMs else 1_000L)
            }
        }
    }

    private fun showSettings() {
        val input = EditText(this).apply { setText(DisplayClient.savedServer(this@MainActivity)) }
        AlertDialog.Builder(this)
            .setTitle("服务器设置")
            .setMessage("设备编号：" + DisplayClient.deviceId(this))
            .setView(input)
            .setPositiveButton("保存") { _, _ ->
                val url = DisplayClient.normalizeUrl(input.text.toString())
                // normalizeUrl returns an empty string for blank input; that is refused here and
                // the saved address stays unchanged.
                if (url.isBlank()) {
                    Toast.makeText(this, "服务器地址不能为空", Toast.LENGTH_SHORT).show()
                } else {
                    DisplayClient.saveServer(this, url)
                }
            }
            .setNeutralButton("日志") { _, _ ->
                AlertDialog.Builder(this).setTitle("连接日志").setMessage(DisplayLog.read(this))
                    .setPositiveButton("关闭", null).show()
            }
            .show()
    }

    private fun setText(id: Int, text: String) {
        findViewById<TextView>(id).text = text
    }
}
