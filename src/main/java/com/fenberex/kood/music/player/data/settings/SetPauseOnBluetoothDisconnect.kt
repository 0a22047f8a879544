/*
 * Stores the caller's flag for pausing on Bluetooth disconnect under its boolean key, with no
 * check.
 */
package com.fenberex.kood.music.player.data.settings

import androidx.datastore.preferences.core.MutablePreferences

suspend fun MutablePreferences.setPauseOnBluetoothDisconnect(enabled: Boolean) {
    this[SettingsRepository.KEY_PAUSE_ON_BLUETOOTH_DISCONNECT] = enabled
}
