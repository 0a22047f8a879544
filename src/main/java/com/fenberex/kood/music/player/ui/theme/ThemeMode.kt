/*
 * Theme choices: KoodTheme treats MONO as dark, and SYSTEM depends on the device setting.
 */
package com.fenberex.kood.music.player.ui.theme

enum class ThemeMode {
    DARK_DYNAMIC,
    LIGHT_SYSTEM,
    MONO,
    SYSTEM,
}
