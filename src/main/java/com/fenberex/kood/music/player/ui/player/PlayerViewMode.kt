/*
 * Lists the two player view choices, cover and lyrics.
 */
package com.fenberex.kood.music.player.ui.player

enum class PlayerViewMode {
    COVER,
    LYRICS,
}
