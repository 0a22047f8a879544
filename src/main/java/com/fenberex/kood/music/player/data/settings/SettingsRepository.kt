package com.fenberex.kood.music.player.data.settings

import com.fenberex.kood.music.player.playback.PlayMode
import com.fenberex.kood.music.player.ui.theme.ThemeMode

/**
 * Names must match exactly, case included; null or unrecognised names return the default instead
 * of throwing.
 */
fun parseThemeMode(storedName: String?): ThemeMode {
    return ThemeMode.entries.firstOrNull { it.name == storedName } ?: SettingsDefaults.THEME_MODE
}

fun parsePlayMode(storedName: String?): PlayMode {
    return PlayMode.entries.firstOrNull { it.name == storedName } ?: SettingsDefaults.DEFAULT_PLAY_MODE
}
