/*
 * Turns each pickup request into a chime followed by a spoken announcement, played on the alarm
 * stream. announcePickup posts a call onto a queue on the main-looper handler and starts the
 * chime. When the chime ends, speakPending takes the queued calls and plays one of two things:
 * bundled whole-sentence asset clips when every number has one, or else a sentence from the system
 * TextToSpeech engine. The end of the clip sequence or of the utterance calls speakPending again,
 * so the queue drains one announcement at a time. setOutput and shutdown cut all of this short.
 */
package com.eltaza.display

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.ToneGenerator
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.ArrayDeque
import java.util.Locale

/**
 * Announces pickup numbers as a chime followed by speech. The queue and playback state are changed
 * from posts to the main-looper handler, and the flags below keep only one chime and one clip
 * sequence or speech running at a time.
 */
internal class AudioAnnouncer(context: Context, private val log: (String) -> Unit) {
    /**
     * Resources, assets, the audio service and the TextToSpeech engine are all created from the
     * application context.
     */
    private val appContext = context.applicationContext
    /**
     * Every queue change and busy-flag change runs in a runnable on this handler, including work
     * started from engine or player callbacks.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * FIFO of calls, one per announcePickup. speakPending merges consecutive entries that share a
     * language into a single announcement.
     */
    private val pendingCalls = ArrayDeque<PickupCall>()

    private var soundEnabled = true
    /**
     * Between 0 and 1, and forced to 0 when sound is disabled. announcePickup drops calls while
     * this is 0 or sound is off.
     */
    private var outputVolume = 1.0f
    private data class PickupCall(val numbers: List<String>, val voiceLanguage: String)

    /**
     * Keeps only the first two characters after trimming, lowercasing and turning '_' into '-', so
     * "zh_CN" and "ZH-tw" both pass "zh" to I18n.voiceLocale.
     */
    private fun normalizeVoiceLanguage(value: String): String {
        val primary = value.trim().lowercase().replace('_', '-').take(2)
        return I18n.voiceLocale(primary)
    }

    /**
     * voiceCode maps any language outside this set to "zh" when it builds clip asset paths.
     */
    private val voiceCodes = setOf("zh", "en", "ja", "ko", "ar", "es", "fr", "de")
    /**
     * Set only by shutdown. Every callback that could keep playing checks it first.
     */
    private var released = false
    private var tts: TextToSpeech? = null
    private var ttsReady = false
    /**
     * Counts the 300 ms retries speakPending makes while the engine is not ready. Only a
     * successful engine init resets it.
     */
    private var ttsWaitAttempts = 0

    /**
     * Chime and clips use alarm usage, so they follow the alarm volume that ensureAudibleVolume
     * raises.
     */
    private val audioAttributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ALARM)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()
    private val speechAttributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ALARM)
        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
        .build()
    /**
     * Focus changes are ignored: losing focus pauses or stops nothing here.
     */
    private val focusListener = AudioManager.OnAudioFocusChangeListener { }
    /**
     * Transient focus with delayed gain accepted. The same request object is used for every
     * request and every abandon.
     */
    private val focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        .setAudioAttributes(audioAttributes)
        .setAcceptsDelayedFocusGain(true)
        .setOnAudioFocusChangeListener(focusListener)
        .build()

    /**
     * Prepared once at construction. If that fails, the field is null and playChime plays the
     * ToneGenerator beep instead. Completion goes through finishChimeAndSpeak (80 ms gap). An
     * error clears chimePlaying and calls speakPending directly.
     */
    private val player: MediaPlayer? = try {
        MediaPlayer().apply {
            setAudioAttributes(audioAttributes)
            // 内置叮咚声：APK 自带
            val afd = appContext.resources.openRawResourceFd(R.raw.dingdong)
            setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            afd.close()
            prepare()
            setOnCompletionListener { finishChimeAndSpeak() }
            setOnErrorListener { _, what, extra ->
                log("叮咚播放失败：$what/$extra")
                chimePlaying = false
                speakPending()
                true
            }
        }
    } catch (error: Exception) {
        log("叮咚初始化失败：${error.message ?: "unknown"}")
        null
    }
    /**
     * Lazy, so the tone generator is only built the first time a fallback beep is needed. 92 is
     * its volume on the 0–100 ToneGenerator scale.
     */
    private val fallbackTone: ToneGenerator by lazy { ToneGenerator(AudioManager.STREAM_ALARM, 92) }

    /**
     * The three busy flags. playChime and speakPending return early while any of them is set, so
     * at most one chime and one announcement are active.
     */
    private var chimePlaying = false
    private var clipPlayer: MediaPlayer? = null
    private var clipSpeaking = false
    private var ttsSpeaking = false

    /**
     * Alarm volume is checked before engine init starts. Engine init finishes asynchronously in
     * the listener.
     */
    init {
        ensureAudibleVolume()
        initializeTts()
    }

    private fun initializeTts() {
        try {
            // The init listener can arrive after shutdown, so it does nothing once released is
            // set.
            tts = TextToSpeech(appContext) { status ->
                if (released) return@TextToSpeech
                if (status == TextToSpeech.SUCCESS) {
                    tts?.setAudioAttributes(speechAttributes)
                    tts?.setSpeechRate(1.08f)
                    tts?.setPitch(1.02f)
                    tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                        override fun onStart(utteranceId: String?) {
                            log("语音开始：${utteranceId.orEmpty()}")
                        }

                        override fun onDone(utteranceId: String?) {
                            log("语音播报完成")
                            // The engine calls back on its own thread; the queue is only touched on
                            // the handler. Focus is kept while more calls are queued so the next
                            // announcement follows without releasing and re-requesting it.
                            handler.post {
                                ttsSpeaking = false
                                if (pendingCalls.isEmpty()) abandonAudioFocus()
                                speakPending()
                            }
                        }

                        @Deprecated("Deprecated in Java")
                        override fun onError(utteranceId: String?) {
                            log("语音播报失败：${utteranceId.orEmpty()}")
                            handler.post { ttsSpeaking = false; abandonAudioFocus(); speakPending() }
                        }

                        override fun onError(utteranceId: String?, errorCode: Int) {
                            log("语音播报失败：$errorCode")
                            handler.post { ttsSpeaking = false; abandonAudioFocus(); speakPending() }
                        }
                    })
                    // Setting ready and then calling speakPending flushes calls that were queued
                    // while the engine was starting.
                    ttsReady = true
                    ttsWaitAttempts = 0
                    log("系统语音引擎已就绪，叫号语言将在每次播报时动态切换")
                    speakPending()
                } else {
                    ttsReady = false
                    log("语音引擎初始化失败，仅播放叮咚提示音")
                }
            }
        } catch (error: Exception) {
            ttsReady = false
            log("语音引擎不可用：${error.message ?: "unknown"}")
        }
    }

    fun setOutput(enabled: Boolean, volumePercent: Int) {
        // For example, enabled with 45 gives 0.45, 150 gives 1.0, and disabled gives 0 whatever
        // the percent.
        val normalizedVolume = if (enabled) volumePercent.coerceIn(0, 100) / 100f else 0f
        // A repeated call with the same state (volume within 0.001) does nothing, so no runnable
        // is posted and no log is written.
        if (soundEnabled == enabled && kotlin.math.abs(outputVolume - normalizedVolume) < 0.001f) return
        // Captured before the fields change, so the mute log appears only when output goes from
        // audible to silent.
        val wasAudible = soundEnabled && outputVolume > 0f
        soundEnabled = enabled
        outputVolume = normalizedVolume
        // The runnable reads the fields when it runs, so two quick calls both apply the latest
        // values.
        handler.post {
            try { player?.setVolume(outputVolume, outputVolume) } catch (e: Exception) { }
            try { clipPlayer?.setVolume(outputVolume, outputVolume) } catch (e: Exception) { }
            // Muting empties the queue and clears every busy flag, so the next call after unmuting
            // starts from a clean chime.
            if (!soundEnabled || outputVolume <= 0f) {
                pendingCalls.clear()
                try { player?.pause() } catch (e: Exception) { }
                // APK 内置全量语音会按号码排队播放；静音/音量为 0 时立即停掉，避免关后仍报完
                try { clipPlayer?.stop() } catch (e: Exception) { }
                try { clipPlayer?.release() } catch (e: Exception) { }
                clipPlayer = null
                clipSpeaking = false
                ttsSpeaking = false
                chimePlaying = false
                try { tts?.stop() } catch (e: Exception) { }
                abandonAudioFocus()
                if (wasAudible) log("顾客大屏声音已关闭或静音")
            }
        }
    }

    fun announcePickup(pickupNumbers: List<String>, voiceLanguage: String = "zh-CN") {
        // Numbers are trimmed and blanks dropped: ["  A012 ", ""] becomes ["A012"].
        val numbers = pickupNumbers
            .map { it.trim() }
            .filter { it.isNotBlank() }
        // Checked before posting, so a call made while muted or after shutdown never reaches the
        // queue.
        if (numbers.isEmpty() || released || !soundEnabled || outputVolume <= 0f) return
        val normalizedLanguage = normalizeVoiceLanguage(voiceLanguage)
        log("叫号语音语言：服务器传入=$voiceLanguage，实际采用=$normalizedLanguage")
        handler.post {
            pendingCalls.addLast(PickupCall(numbers, normalizedLanguage))
            // The alarm stream is rechecked on every call, so a volume turned to 0 since init is
            // raised again.
            ensureAudibleVolume()
            playChime()
        }
    }

    private fun playChime() {
        // A call arriving while the chime, a clip or speech plays is only queued; the chime's
        // completion, or the end of the clip sequence or speech, drains it.
        if (chimePlaying || clipSpeaking || ttsSpeaking) return
        // Set before focus and playback, so calls arriving during the chime only queue.
        chimePlaying = true
        requestAudioFocus()
        val mediaPlayer = player
        if (mediaPlayer == null) {
            playFallbackBeep()
            return
        }
        try {
            // Reset and reloaded from the raw resource on every play, so each chime starts from a
            // freshly prepared player.
            mediaPlayer.reset()
            val afd = appContext.resources.openRawResourceFd(R.raw.dingdong)
            mediaPlayer.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            afd.close()
            mediaPlayer.prepare()
            // Volume is applied on every play because setOutput may have changed it since the last
            // chime.
            mediaPlayer.setVolume(outputVolume, outputVolume)
            mediaPlayer.start()
            log("播放叮咚提示音")
        } catch (error: Exception) {
            log("叮咚播放失败，使用系统提示音：${error.message ?: "unknown"}")
            // chimePlaying stays set through the beep. The delayed finishChimeAndSpeak clears it.
            playFallbackBeep()
        }
    }

    private fun playFallbackBeep() {
        // The beep lasts 650 ms, and completion is posted at 720 ms, so speech starts after the
        // tone ends.
        try { fallbackTone.startTone(ToneGenerator.TONE_PROP_BEEP2, 650) } catch (e: Exception) { }
        handler.postDelayed({ finishChimeAndSpeak() }, 720)
    }

    private fun finishChimeAndSpeak() {
        if (released) return
        chimePlaying = false
        // Leaves an 80 ms gap between the end of the chime and the start of speech.
        handler.postDelayed({ speakPending() }, 80)
    }

    private fun speakPending() {
        // Only one announcement runs at a time; clip completion and TTS onDone or onError call back
        // here to take the next one.
        if (released || chimePlaying || clipSpeaking || ttsSpeaking || pendingCalls.isEmpty()) return
        // Example: queue [(A1,A2 zh), (A2,A3 zh), (B4 en)] gives the merged list A1, A2, A3 in zh.
        // The en call waits for the next pass. The LinkedHashSet drops repeats and keeps
        // first-seen order.
        val call = pendingCalls.removeFirst()
        val language = call.voiceLanguage
        val merged = LinkedHashSet<String>()
        merged.addAll(call.numbers)
        while (pendingCalls.isNotEmpty() && pendingCalls.first().voiceLanguage == language) {
            merged.addAll(pendingCalls.removeFirst().numbers)
        }
        val numbers = merged.toList()
        if (numbers.isEmpty()) return

        // Bundled clips take priority over the engine whenever every merged number has a clip.
        if (hasCompleteFullPickup(numbers, language)) {
            speakWithFullPickupBundle(numbers, language)
            return
        }

        if (!ttsReady) {
            // The post-increment allows six retries, 300 ms apart (about 1.8 s), then falls back
            // to clips. Once the count is used up, later calls fall back at once until init
            // succeeds.
            if (ttsWaitAttempts++ < 6) {
                // Put back at the head with the merged numbers, so it keeps its place ahead of
                // later calls.
                pendingCalls.addFirst(PickupCall(numbers, language))
                handler.postDelayed({ speakPending() }, 300)
            } else {
                log("系统语音引擎不可用，切换内置语音片段")
                speakWithFullPickupBundle(numbers, language)
            }
            return
        }

        speakWithTts(numbers, language)
    }

    private fun speakWithTts(numbers: List<String>, language: String) {
        requestAudioFocus()
        // Prefix checks on the normalized language decide which failures may fall back to the
        // bundled clips.
        val isEnglish = language.startsWith("en")
        val isChinese = language.startsWith("zh")
        // If a requested language other than Chinese or English is rejected, use English instead.
        var targetLocale = if (language.isNotBlank()) Locale.forLanguageTag(language) else Locale.SIMPLIFIED_CHINESE
        var languageResult = tts?.setLanguage(targetLocale) ?: TextToSpeech.LANG_NOT_SUPPORTED

        // Only languages other than Chinese and English get a second try with US English.
        if ((languageResult == TextToSpeech.LANG_MISSING_DATA || languageResult == TextToSpeech.LANG_NOT_SUPPORTED) && !isChinese && !isEnglish) {
            log("当前语言系统语音不可用，回退英文播报：$language")
            targetLocale = Locale.US
            languageResult = tts?.setLanguage(targetLocale) ?: TextToSpeech.LANG_NOT_SUPPORTED
        }

        // Chinese and English fall back to the bundled full-sentence clips when system TTS is unavailable.
        if (languageResult == TextToSpeech.LANG_MISSING_DATA || languageResult == TextToSpeech.LANG_NOT_SUPPORTED) {
            // Here only the chime has played, and the queue moves on to the next call.
            if (!isChinese && !isEnglish) {
                log("系统语音不支持该语言，仅保留叮咚提示音")
                abandonAudioFocus()
                speakPending()
            } else {
                log(if (isEnglish) "英文系统语音不可用，切换内置英文语音" else "中文系统语音不可用，切换内置中文语音")
                speakWithFullPickupBundle(numbers, language)
            }
            return
        }

        // The sentence follows the voice actually set, so an English fallback reads English words.
        val spokenLanguage = targetLocale.language
        val speech = when {
            spokenLanguage == "ja" -> "受取番号 ${numbers.joinToString(", ")} のお客様、商品をお受け取りください。"
            spokenLanguage == "ko" -> "픽업 번호 ${numbers.joinToString(", ")} 고객님, 음식을 수령해 주세요."
            spokenLanguage == "ar" -> "يرجى من العميل رقم ${numbers.joinToString(", ")} استلام طلبه."
            spokenLanguage == "es" -> "Cliente número ${numbers.joinToString(", ")}, recoja su pedido."
            spokenLanguage == "fr" -> "Client numéro ${numbers.joinToString(", ")}, veuillez récupérer votre commande."
            spokenLanguage == "de" -> "Kunde Nummer ${numbers.joinToString(", ")}, bitte holen Sie Ihre Bestellung ab."
            else -> if (spokenLanguage == "en") {
                "Pickup number ${numbers.joinToString(", ") { englishDigits(it) }}. Please collect your order."
            } else {
                "请 ${numbers.joinToString("、") { chineseDigits(it) }} 号顾客取餐"
            }
        }

        // Stream and volume travel with the request, so the spoken voice matches outputVolume.
        val params = Bundle().apply {
            putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_ALARM)
            putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, outputVolume)
        }
        // QUEUE_FLUSH drops anything the engine still holds. The time-based id only labels the
        // utterance in the start log.
        val speakResult = tts?.speak(
            speech,
            TextToSpeech.QUEUE_FLUSH,
            params,
            "pickup-${System.currentTimeMillis()}"
        )
        // Busy only when the engine accepted the text. onDone or onError clears it and calls
        // speakPending.
        ttsSpeaking = speakResult == TextToSpeech.SUCCESS
        log("开始播报($language)：$speech")
        // When the submit fails, the same numbers go to the bundled clips, which clear focus and
        // continue the queue themselves.
        if (speakResult == TextToSpeech.ERROR) {
            log("语音播报提交失败，切换内置语音片段")
            speakWithFullPickupBundle(numbers, language)
        }
    }


    /**
     * Each number must be one letter followed by three digits, compared in lowercase, and must
     * have an asset. "A012" in zh checks voicepacks_full/pickup_zh_a012.mp3. "12" fails the
     * pattern.
     */
    private fun hasCompleteFullPickup(numbers: List<String>, language: String): Boolean {
        if (numbers.isEmpty()) return false
        val code = voiceCode(language)
        return numbers.all { number ->
            number.trim().lowercase().matches(Regex("^[a-z][0-9]{3}$")) &&
                assetExists(fullPickupAssetPath(code, number))
        }
    }

    /**
     * "EN_us" gives "en". "pt" is not in voiceCodes and gives "zh".
     */
    private fun voiceCode(language: String): String {
        val code = language.trim().lowercase().replace('_', '-').take(2)
        return if (code in voiceCodes) code else "zh"
    }

    private fun fullPickupAssetPath(code: String, number: String): String =
        "voicepacks_full/pickup_${code}_${number.trim().lowercase()}.mp3"

    /**
     * openFd throws for missing assets and for assets stored compressed. Either way the result is
     * false, the same test playAssetClip will meet when it opens the file.
     */
    private fun assetExists(path: String): Boolean =
        try {
            appContext.assets.openFd(path).use { true }
        } catch (e: Exception) {
            false
        }

    private fun speakWithFullPickupBundle(numbers: List<String>, language: String) {
        val code = voiceCode(language)
        // All or nothing: if any number lacks a clip, the list is empty and nothing is played.
        val assets = numbers.map { fullPickupAssetPath(code, it) }.takeIf { it.all(::assetExists) }.orEmpty()
        // With no clips, nothing is spoken for this call, and the queue moves on.
        if (assets.isEmpty()) {
            log("未找到完整自然语音文件：$language")
            abandonAudioFocus()
            speakPending()
            return
        }
        // Set before playback, so new calls queue until the last clip finishes.
        clipSpeaking = true
        requestAudioFocus()
        log("开始播放APK内置整句自然叫号语音：$language")
        playAssetClip(assets, 0)
    }
    private fun playFallbackClip(clips: List<Int>, index: Int) {
        if (released || index >= clips.size) {
            clipSpeaking = false
            try { clipPlayer?.release() } catch (e: Exception) { }
            clipPlayer = null
            abandonAudioFocus()
            speakPending()
            return
        }
        try {
            clipPlayer?.release()
            MediaPlayer().also { clipPlayer = it }.apply {
                setAudioAttributes(audioAttributes)
                val afd = appContext.resources.openRawResourceFd(clips[index])
                setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                afd.close()
                prepare()
                setVolume(outputVolume, outputVolume)
                setOnCompletionListener { playFallbackClip(clips, index + 1) }
                setOnErrorListener { _, what, extra ->
                    log("内置语音片段播放失败：$what/$extra")
                    playFallbackClip(clips, index + 1)
                    true
                }
                start()
            }
        } catch (error: Exception) {
            log("内置语音片段失败：${error.message ?: "unknown"}")
            playFallbackClip(clips, index + 1)
        }
    }

    /**
     * Plays the files one after another: each completion or error calls this with index + 1. Past
     * the end, it clears clipSpeaking, releases the player, abandons focus and takes the next
     * queued call. A clip that fails is skipped, and the rest still play.
     */
    private fun playAssetClip(files: List<String>, index: Int) {
        if (released || index >= files.size) {
            clipSpeaking = false
            try { clipPlayer?.release() } catch (e: Exception) { }
            clipPlayer = null
            abandonAudioFocus()
            speakPending()
            return
        }
        try {
            // The previous clip's player is released before the next one is created, so only one
            // clip player exists at a time.
            clipPlayer?.release()
            MediaPlayer().also { clipPlayer = it }.apply {
                setAudioAttributes(audioAttributes)
                // use closes the descriptor right after setDataSource has taken it.
                appContext.assets.openFd(files[index]).use { afd ->
                    setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                }
                prepare()
                setVolume(outputVolume, outputVolume)
                setOnCompletionListener { playAssetClip(files, index + 1) }
                setOnErrorListener { _, what, extra ->
                    log("APK内置语音包播放失败：$what/$extra")
                    playAssetClip(files, index + 1)
                    true
                }
                start()
            }
        } catch (error: Exception) {
            log("APK内置语音包播放异常：${error.message ?: "unknown"}")
            playAssetClip(files, index + 1)
        }
    }


    /**
     * Failures are swallowed, so playback goes ahead without focus.
     */
    private fun requestAudioFocus() {
        try { audioManager.requestAudioFocus(focusRequest) } catch (e: Exception) { }
    }

    private fun abandonAudioFocus() {
        try { audioManager.abandonAudioFocusRequest(focusRequest) } catch (e: Exception) { }
    }

    /**
     * Raises only a muted alarm stream, to 70% of max rounded down and at least 1. For example,
     * max 7 gives 4 and max 1 gives 1. A nonzero volume is left as it is.
     */
    private fun ensureAudibleVolume() {
        try {
            val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM)
            if (max > 0 && audioManager.getStreamVolume(AudioManager.STREAM_ALARM) == 0) {
                val target = (max * 0.70f).toInt().coerceAtLeast(1)
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, target, 0)
                log("检测到叫号音量为 0，已自动调到可听音量")
            }
        } catch (e: Exception) { }
    }

    private fun chineseDigits(value: String): String =
        value.map {
            when (it) {
                '0' -> '零'
                '1' -> '一'
                '2' -> '二'
                '3' -> '三'
                '4' -> '四'
                '5' -> '五'
                '6' -> '六'
                '7' -> '七'
                '8' -> '八'
                '9' -> '九'
                else -> it
            }
        }.joinToString("")

    private fun englishDigits(value: String): String =
        value.map {
            when (it) {
                '0' -> "zero"; '1' -> "one"; '2' -> "two"; '3' -> "three"; '4' -> "four"
                '5' -> "five"; '6' -> "six"; '7' -> "seven"; '8' -> "eight"; '9' -> "nine"
                else -> it.uppercaseChar().toString()
            }
        }.joinToString(" ")

    fun shutdown() {
        // Set first so that callbacks still arriving from players or the engine return at once.
        // Clearing the handler also drops delayed retries and chime completions.
        released = true
        handler.removeCallbacksAndMessages(null)
        try { player?.release() } catch (e: Exception) { }
        try { clipPlayer?.release() } catch (e: Exception) { }
        try { fallbackTone.release() } catch (e: Exception) { }
        try {
            tts?.stop()
            tts?.shutdown()
        } catch (e: Exception) { }
        abandonAudioFocus()
    }
}
