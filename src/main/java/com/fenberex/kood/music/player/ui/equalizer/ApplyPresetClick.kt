/*
 * Binds one preset to a selection callback, so a click handler with no arguments can apply it.
 */
package com.fenberex.kood.music.player.ui.equalizer

import com.fenberex.kood.music.player.playback.dsp.EqPreset

internal class ApplyPresetClick(
    private val onSelectPreset: (EqPreset) -> Unit,
    private val preset: EqPreset,
) : () -> Unit {
    override fun invoke(): Unit = onSelectPreset(preset)
}
