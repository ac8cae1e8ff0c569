/*
 * Maps each language code to its string pack from I18n, and each call rebuilds all eight packs.
 */
package com.eltaza.display

internal object I18nPacks {
    operator fun invoke(): Map<String, Map<String, String>> = mapOf(
        "zh" to I18n.zhPack(),
        "en" to I18n.enPack(),
        "ja" to I18n.jaPack(),
        "ko" to I18n.koPack(),
        "ar" to I18n.arPack(),
        "es" to I18n.esPack(),
        "fr" to I18n.frPack(),
        "de" to I18n.dePack()
    )
}
