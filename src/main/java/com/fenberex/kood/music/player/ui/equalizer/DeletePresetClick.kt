/*
 * Turns a click into a delete request that names the preset only by its name string.
 */
package com.fenberex.kood.music.player.ui.equalizer

import com.fenberex.kood.music.player.playback.dsp.EqPreset

internal class DeletePresetClick(
    private val onDelete: (String) -> Unit,
    private val preset: EqPreset,
) : () -> Unit {
    override fun invoke(): Unit = onDelete(preset.name)
}
