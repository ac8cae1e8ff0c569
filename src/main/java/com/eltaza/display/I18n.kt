/*
 * Holds the display's fixed text: eight string packs, all built by one helper so each has the same
 * four keys (ready, waiting, connecting, offline), and a table from two-letter voice codes to
 * speech locale tags.
 */
package com.eltaza.display

/**
 * Screen strings of each display language, with the keys the screen uses, and the speech locale of
 * each voice language.
 */
internal object I18n {
    /**
     * A code missing from this table passes through unchanged as its own locale tag, so "pt" gives
     * "pt".
     */
    private val voiceLocales = mapOf(
        "zh" to "zh-CN", "en" to "en-US", "ja" to "ja-JP", "ko" to "ko-KR",
        "ar" to "ar-SA", "es" to "es-ES", "fr" to "fr-FR", "de" to "de-DE"
    )

    /**
     * Maps a two-letter code to its speech locale tag; a blank code gives the announcer's default,
     * zh-CN.
     */
    fun voiceLocale(code: String): String = if (code.isBlank()) "zh-CN" else voiceLocales[code] ?: code

    /**
     * Every pack goes through here, so all packs share the key set that the screen reads with
     * getValue.
     */
    private fun pack(ready: String, waiting: String, connecting: String, offline: String) =
        mapOf("ready" to ready, "waiting" to waiting, "connecting" to connecting, "offline" to offline)

    fun zhPack() = pack("请取餐", "制作中", "正在连接服务器…", "服务器离线，正在重连…")
    fun enPack() = pack("Ready for pickup", "Preparing", "Connecting to server…", "Server offline, reconnecting…")
    fun jaPack() = pack("お受け取り", "調理中", "サーバーに接続中…", "サーバーオフライン、再接続中…")
    fun koPack() = pack("수령 가능", "준비 중", "서버에 연결 중…", "서버 오프라인, 다시 연결 중…")
    fun arPack() = pack("جاهز للاستلام", "قيد التحضير", "جارٍ الاتصال بالخادم…", "الخادم غير متصل، جارٍ إعادة الاتصال…")
    fun esPack() = pack("Listo para recoger", "En preparación", "Conectando al servidor…", "Servidor sin conexión, reconectando…")
    fun frPack() = pack("Prêt à retirer", "En préparation", "Connexion au serveur…", "Serveur hors ligne, reconnexion…")
    fun dePack() = pack("Abholbereit", "In Zubereitung", "Verbinde mit Server…", "Server offline, verbinde neu…")
}
