/*
 * Saves the play mode as its enum constant name, so renaming a PlayMode constant would leave
 * values saved earlier unmatched.
 */
package com.fenberex.kood.music.player.data.settings

import androidx.datastore.preferences.core.MutablePreferences

import com.fenberex.kood.music.player.playback.PlayMode

suspend fun MutablePreferences.setDefaultPlayMode(mode: PlayMode) {
    this[SettingsRepository.KEY_DEFAULT_PLAY_MODE] = mode.name
}
