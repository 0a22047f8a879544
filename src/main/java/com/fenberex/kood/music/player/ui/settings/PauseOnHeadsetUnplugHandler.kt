/*
 * Serves as a Boolean callback that stores the pause-on-headset-unplug setting, launching one
 * coroutine per call so invoke returns without waiting for the write.
 */
package com.fenberex.kood.music.player.ui.settings

import com.fenberex.kood.music.player.data.settings.SettingsRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PauseOnHeadsetUnplugHandler(
    private val scope: CoroutineScope,
    private val settings: SettingsRepository
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        scope.launch { settings.setPauseOnHeadsetUnplug(enabled) }
    }
}
