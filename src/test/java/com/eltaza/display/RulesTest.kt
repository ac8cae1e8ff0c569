/*
 * Checks the rules of the language packs, the capped display log and the announcer. The announcer
 * tests drive a bare AudioAnnouncer against the shadow speech engine, with no activity.
 */
package com.eltaza.display

import android.media.AudioManager
import android.os.Looper
import android.speech.tts.TextToSpeech

import java.time.Duration
import java.util.Locale
import kotlin.concurrent.thread

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun everyLanguagePackHasTheSameKeysAndVoiceLocalesMap() {
        val packs = I18nPacks()
        assertEquals(8, packs.size)
        // Every pack must carry exactly the zh pack's keys, since the screen reads them with
        // getValue.
        packs.values.forEach { assertEquals(I18n.zhPack().keys, it.keys) }
        assertEquals("de-DE", I18n.voiceLocale("de"))
        assertEquals("zh-CN", I18n.voiceLocale(""))
    }

    @Test
    fun displayLogKeepsTheLast300Lines() {
        assertEquals("暂无连接日志", DisplayLog.read(app))
        repeat(305) { DisplayLog.append(app, "line $it") }
        val lines = DisplayLog.read(app).trimEnd().lines()
        assertEquals(300, lines.size)
        assertTrue(lines.first().endsWith("line 5"))
    }

    @Test
    fun queuedCallsOfOneLanguageAreMergedAndReadDigitByDigit() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(800, 0) }
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("zh-CN"))
        val announcer = AudioAnnouncer(app) { }
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        // Neither call is spoken before the looper runs, so the two are merged. "zh_CN" and "ZH"
        // count as one language, " A012" is trimmed and merged with A012, and the blank number is
        // dropped.
        announcer.announcePickup(listOf("A012"), "zh_CN")
        announcer.announcePickup(listOf(" A012", "B7", " "), "ZH")
        idleUntil { shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText != null }
        // Digits are read one by one, so 012 becomes three separate digit words.
        assertEquals(listOf("请 A零一二、B七 号顾客取餐"), shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList)
        announcer.shutdown()
    }

    @Test
    fun laterCallsWaitForTheSpeechAndFollowItsEndOrError() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(800, 0) }
        ShadowTextToSpeech.addLanguageAvailability(Locale.US)
        val announcer = AudioAnnouncer(app) { }
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        // The shadow's own listener is kept so the test can report the end of an utterance by
        // hand.
        val engine = shadowOf(tts).utteranceProgressListener
        // The engine here ends an utterance only when the test calls back, from a thread of its own.
        tts.setOnUtteranceProgressListener(null)
        val spoken = { shadowOf(tts).spokenTextList }
        announcer.announcePickup(listOf("A001"), "en")
        idleUntil { spoken().size == 1 }
        announcer.announcePickup(listOf("B002"), "ja")
        // Three seconds pass without a second utterance, since the first one has not ended.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(1, spoken().size)
        // An error ends the first utterance just as completion would, so the queued Japanese call
        // can go ahead.
        thread { engine.onError("first", TextToSpeech.ERROR_SYNTHESIS) }.join()
        assertEquals(1, spoken().size)
        idleUntil { spoken().size == 2 }
        // Japanese is missing, so the call is read in English words by the English voice.
        assertEquals("Pickup number B zero zero two. Please collect your order.", spoken()[1])
        announcer.shutdown()
    }

    @Test
    fun audioFocusIsGivenBackWhenNothingCanBeSpoken() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(800, 0) }
        val announcer = AudioAnnouncer(app) { }
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        // No language was made available, so nothing can be spoken, yet the announcer must still
        // give its audio focus back.
        announcer.announcePickup(listOf("A001"), "en")
        idleUntil { shadowOf(app.getSystemService(AudioManager::class.java)).lastAbandonedAudioFocusRequest != null }
        announcer.shutdown()
    }
}
