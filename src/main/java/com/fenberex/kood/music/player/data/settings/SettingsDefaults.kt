package com.fenberex.kood.music.player.data.settings

import com.fenberex.kood.music.player.playback.PlayMode
import com.fenberex.kood.music.player.ui.theme.ThemeMode

/**
 * What readers get when nothing is stored; the same first entries SettingsRepository falls back to.
 */
object SettingsDefaults {
    val THEME_MODE = ThemeMode.DARK_DYNAMIC
    val DEFAULT_PLAY_MODE = PlayMode.SEQUENTIAL
}
