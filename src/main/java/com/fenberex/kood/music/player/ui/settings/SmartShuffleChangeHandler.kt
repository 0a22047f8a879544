/*
 * Serves as a Boolean callback that stores the smart-shuffle setting, launching one coroutine per
 * call in the given scope so invoke returns without waiting for the write.
 */
package com.fenberex.kood.music.player.ui.settings

import com.fenberex.kood.music.player.data.settings.SettingsRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SmartShuffleChangeHandler(
    private val scope: CoroutineScope,
    private val settings: SettingsRepository
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        scope.launch { settings.setSmartShuffleEnabled(enabled) }
    }
}
