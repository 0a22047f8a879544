/*
 * Stores the caller's flag for running lossless conversion only while charging, with no check or
 * change.
 */
package com.fenberex.kood.music.player.data.settings

import androidx.datastore.preferences.core.MutablePreferences

suspend fun MutablePreferences.setChargingOnlyLosslessConversion(enabled: Boolean) {
    this[SettingsRepository.KEY_CHARGING_ONLY_LOSSLESS_CONVERSION] = enabled
}
