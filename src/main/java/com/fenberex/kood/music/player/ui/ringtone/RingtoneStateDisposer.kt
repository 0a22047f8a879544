/*
 * Acts as a DisposableEffect result that calls dispose on the given RingtoneState when the effect
 * is disposed.
 */
package com.fenberex.kood.music.player.ui.ringtone

import androidx.compose.runtime.DisposableEffectResult

internal class RingtoneStateDisposer(
    private val state: RingtoneState
) : DisposableEffectResult {
    override fun dispose() {
        state.dispose()
    }
}
