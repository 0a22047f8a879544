/*
 * Saves the music tree URI string, and a null argument deletes the key instead, so later reads
 * find no value there.
 */
package com.fenberex.kood.music.player.data.settings

import androidx.datastore.preferences.core.MutablePreferences

suspend fun MutablePreferences.setMusicTreeUri(uri: String?) {
    if (uri == null) {
        remove(SettingsRepository.KEY_MUSIC_TREE_URI)
    } else {
        this[SettingsRepository.KEY_MUSIC_TREE_URI] = uri
    }
}
