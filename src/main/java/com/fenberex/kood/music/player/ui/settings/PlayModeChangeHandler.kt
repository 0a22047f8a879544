/*
 * Serves as a callback that stores the chosen PlayMode as the default play mode, launching one
 * coroutine per call in the given scope so invoke returns without waiting.
 */
package com.fenberex.kood.music.player.ui.settings

import com.fenberex.kood.music.player.data.settings.SettingsRepository
import com.fenberex.kood.music.player.playback.PlayMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PlayModeChangeHandler(
    private val scope: CoroutineScope,
    private val settings: SettingsRepository
) : (PlayMode) -> Unit {
    override fun invoke(mode: PlayMode) {
        scope.launch { settings.setDefaultPlayMode(mode) }
    }
}
