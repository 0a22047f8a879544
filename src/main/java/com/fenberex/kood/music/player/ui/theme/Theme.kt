/*
 * Turns a ThemeMode into a palette and a Material color scheme, then provides both to its content.
 * KoodTheme first decides darkness, then picks a KoodColors palette. It maps that palette's four
 * colors into dark or light Material roles. It also exposes the raw palette through
 * LocalKoodColors alongside MaterialTheme.
 */
package com.fenberex.kood.music.player.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Falls back to the dark palette when read outside any KoodTheme.
 */
val LocalKoodColors = staticCompositionLocalOf { DarkDynamicColors }

@Composable
fun KoodTheme(
    mode: ThemeMode,
    content: @Composable () -> Unit,
) {
    val isDark = when (mode) {
        ThemeMode.DARK_DYNAMIC, ThemeMode.MONO -> true
        ThemeMode.LIGHT_SYSTEM -> false
        // Only SYSTEM follows the device's dark setting.
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
    }

    val colors = when (mode) {
        ThemeMode.DARK_DYNAMIC -> DarkDynamicColors
        ThemeMode.LIGHT_SYSTEM -> LightSystemColors
        ThemeMode.MONO -> MonoColors
        // SYSTEM reuses the dark or light palette; MONO is never chosen on this branch.
        ThemeMode.SYSTEM -> if (isDark) DarkDynamicColors else LightSystemColors
    }

    val colorScheme = if (isDark) {
        darkColorScheme(
            primary = colors.accent,
            onPrimary = colors.background,
            background = colors.background,
            onBackground = colors.text,
            surface = colors.surface,
            onSurface = colors.text,
        )
    } else {
        lightColorScheme(
            primary = colors.accent,
            onPrimary = colors.surface,
            background = colors.background,
            onBackground = colors.text,
            surface = colors.surface,
            onSurface = colors.text,
        )
    }

    CompositionLocalProvider(LocalKoodColors provides colors) {
        MaterialTheme(
            colorScheme = colorScheme,
            content = content,
        )
    }
}
