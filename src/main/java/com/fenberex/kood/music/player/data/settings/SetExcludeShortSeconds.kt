/*
 * Stores the short-track exclusion threshold in seconds exactly as passed, with no range check.
 */
package com.fenberex.kood.music.player.data.settings

import androidx.datastore.preferences.core.MutablePreferences

suspend fun MutablePreferences.setExcludeShortSeconds(seconds: Int) {
    this[SettingsRepository.KEY_EXCLUDE_SHORT_SECONDS] = seconds
}
