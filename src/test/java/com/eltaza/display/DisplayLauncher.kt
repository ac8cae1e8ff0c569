/*
 * Drives MainActivity by hand for a set number of real seconds. Each pass adopts any new speech
 * engine and prints what changed in the screen text, the log and the speech. It then sleeps 100 ms
 * and advances the main looper by the real time that passed. Shared preferences, the shadow speech
 * engines and the activity controller carry state from one pass to the next.
 */
package com.eltaza.display

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import java.io.File
import java.time.Duration
import java.util.Locale

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * Not a test: runs the real app the way Android would, with Robolectric as the device. It starts
 * MainActivity, plays the device's speech engine and media player, keeps the main looper in step
 * with real time, prints what the screen shows, each new log line and each spoken call, and at the
 * end writes a picture of the screen.
 *   mvn -q test -Dtest=DisplayLauncher -Dsurefire.failIfNoSpecifiedTests=false -Dseconds=60 -Dshot=target/display.png
 * -Dserver=http://127.0.0.1:8080 saves that server; without it discovery asks 127.0.0.1.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class DisplayLauncher {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val prefs = app.getSharedPreferences("display", Context.MODE_PRIVATE)
        // Discovery queries this host, so without a saved server the launcher looks for one on the
        // same machine.
        prefs.edit().putString("discovery_host", "127.0.0.1").apply()
        System.getProperty("server")?.let { DisplayClient.saveServer(app, it) }
        // Each media file reports 800 ms and prepares at once, so playback ends on its own as the
        // looper advances.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(800, 0) }
        // These are the same eight tags that I18n maps to, so the shadow engine accepts every
        // voice language.
        listOf("zh-CN", "en-US", "ja-JP", "ko-KR", "ar-SA", "es-ES", "fr-FR", "de-DE")
            .forEach { ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag(it)) }
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()

        var tts: TextToSpeech? = null
        var spoken = 0
        var screen = ""
        var logged = emptySet<String>()
        val end = System.currentTimeMillis() + 1000 * (System.getProperty("seconds") ?: "60").toLong()
        while (System.currentTimeMillis() < end) {
            val started = System.currentTimeMillis()
            // A restarted activity has a speech engine of its own, made ready here as the device would.
            val engine = ShadowTextToSpeech.getLastTextToSpeechInstance()
            if (engine != null && engine !== tts) {
                tts = engine
                // The new engine's spoken list starts empty, so the count of printed lines starts
                // over too.
                spoken = 0
                shadowOf(engine).onInitListener.onInit(TextToSpeech.SUCCESS)
            }
            val root = controller.get().window.decorView
            val now = texts(root).joinToString("\n")
            if (now != screen) println("---- screen\n$now").also { screen = now }
            val lines = DisplayLog.read(app).lines().filter { it.isNotBlank() }
            // A line is printed when it was absent on the last pass; the set is rebuilt on each
            // pass from the current log.
            lines.filter { it !in logged }.forEach { println("---- log: $it") }
            logged = lines.toSet()
            tts?.let { shadowOf(it).spokenTextList.drop(spoken).forEach { text -> println("---- spoken: $text"); spoken++ } }
            Thread.sleep(100)
            // Advancing by the measured real time keeps the app's delays, such as the three-second
            // poll, at wall-clock pace.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(System.currentTimeMillis() - started))
        }
        System.getProperty("shot")?.let { path ->
            val root = controller.get().window.decorView
            // The configured qualifiers give a 1280 by 720 dp landscape screen at mdpi, so the
            // picture has that size in pixels.
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File(path).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("---- screen picture: $path")
        }
        controller.pause().stop().destroy()
    }

    /**
     * Walks the view tree depth first, skipping hidden subtrees and blank texts, so the printout
     * lists what a viewer would read, in layout order.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
