/*
 * Stores the caller's flag for pausing on headset unplug under its boolean key, with no check.
 */
package com.fenberex.kood.music.player.data.settings

import androidx.datastore.preferences.core.MutablePreferences

suspend fun MutablePreferences.setPauseOnHeadsetUnplug(enabled: Boolean) {
    this[SettingsRepository.KEY_PAUSE_ON_HEADSET_UNPLUG] = enabled
}
