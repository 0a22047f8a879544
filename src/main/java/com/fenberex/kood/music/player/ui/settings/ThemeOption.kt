/*
 * Pairs a ThemeMode with a label string, with value equality from the data class.
 */
package com.fenberex.kood.music.player.ui.settings

import com.fenberex.kood.music.player.ui.theme.ThemeMode

internal data class ThemeOption(
    val mode: ThemeMode,
    val label: String,
)
