/*
 * Fixed ARGB palettes, one for each ThemeMode other than SYSTEM, which KoodTheme selects from.
 */
package com.fenberex.kood.music.player.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Also serves as the LocalKoodColors default and as SYSTEM's dark choice.
 */
val DarkDynamicColors = KoodColors(
    background = Color(0xFF0E0F13),
    surface = Color(0xFF1A1D24),
    text = Color(0xFFF0F0F3),
    accent = Color(0xFF9D8CFF),
)

val LightSystemColors = KoodColors(
    background = Color(0xFFF6F7F9),
    surface = Color(0xFFFFFFFF),
    text = Color(0xFF17181C),
    accent = Color(0xFF3A6DF0),
)

/**
 * KoodTheme treats MONO as dark, so these colors always fill a darkColorScheme.
 */
val MonoColors = KoodColors(
    background = Color(0xFF000000),
    surface = Color(0xFF0A0A0A),
    text = Color(0xFFF5F5F5),
    accent = Color(0xFFFFFFFF),
)
