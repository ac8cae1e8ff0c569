package com.eltaza.display

import android.speech.tts.TextToSpeech

import java.util.Locale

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
        announcer.announcePickup(listOf("A012"), "zh_CN")
        announcer.announcePickup(listOf(" A012", "B7", " "), "ZH")
        idleUntil { shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText != null }
        assertEquals(listOf("请 A零一二、B七 号顾客取餐"), shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList)
        announcer.shutdown()
    }
}
