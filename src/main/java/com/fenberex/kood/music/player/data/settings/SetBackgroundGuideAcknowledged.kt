/*
 * Writes true under the background guide key, and this setter has no way to write false.
 */
package com.fenberex.kood.music.player.data.settings

import androidx.datastore.preferences.core.MutablePreferences

suspend fun MutablePreferences.setBackgroundGuideAcknowledged() {
    this[SettingsRepository.KEY_BACKGROUND_GUIDE_ACKNOWLEDGED] = true
}
