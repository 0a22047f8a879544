/*
 * Stores the lyrics font size in sp exactly as passed, with no validation.
 */
package com.fenberex.kood.music.player.data.settings

import androidx.datastore.preferences.core.MutablePreferences

suspend fun MutablePreferences.setLyricsFontSize(sp: Int) {
    this[SettingsRepository.KEY_LYRICS_FONT_SIZE] = sp
}
