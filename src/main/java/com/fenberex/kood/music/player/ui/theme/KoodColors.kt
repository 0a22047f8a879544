/*
 * Four colors per palette, which KoodTheme maps into Material color roles.
 */
package com.fenberex.kood.music.player.ui.theme

import androidx.compose.ui.graphics.Color

data class KoodColors(
    val background: Color,
    val surface: Color,
    val text: Color,
    val accent: Color,
)
