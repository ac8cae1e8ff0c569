/*
 * Bundles the ready and waiting order lists with the shop name, language, ad, sound and restart
 * settings used by the display.
 */
package com.eltaza.display

data class QueueSnapshot(
    val shopName: String,
    val shopSub: String,
    val ready: List<DisplayOrder>,
    val waiting: List<DisplayOrder>,
    val language: String,             // 屏显文字语言
    val voiceLanguage: String,        // 语音播报语言
    val adEnabled: Boolean,
    val adIntervalSeconds: Int,
    val adFitMode: String,
    val adImages: List<String>,
    val soundEnabled: Boolean,
    val displayVolume: Int,
    val restartToken: String,
    val restartAt: Long
)
