/*
 * Writes true under the AI privacy acknowledgement key, and nothing in this file sets it back to
 * false.
 */
package com.fenberex.kood.music.player.data.settings

import androidx.datastore.preferences.core.MutablePreferences

suspend fun MutablePreferences.setAiPrivacyAcknowledged() {
    this[SettingsRepository.KEY_AI_PRIVACY_ACKNOWLEDGED] = true
}
