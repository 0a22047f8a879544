/*
 * Writes the clicked preset's name into shared nullable state that marks which preset is being
 * renamed; this click never clears that state.
 */
package com.fenberex.kood.music.player.ui.equalizer

import androidx.compose.runtime.MutableState

import com.fenberex.kood.music.player.playback.dsp.EqPreset

internal class RenamePresetClick(
    private val preset: EqPreset,
    private val renameTarget: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        renameTarget.value = preset.name
    }
}
