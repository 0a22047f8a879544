/*
 * Stores the smart shuffle on or off flag under its boolean key, exactly as given.
 */
package com.fenberex.kood.music.player.data.settings

import androidx.datastore.preferences.core.MutablePreferences

suspend fun MutablePreferences.setSmartShuffleEnabled(enabled: Boolean) {
    this[SettingsRepository.KEY_SMART_SHUFFLE_ENABLED] = enabled
}
