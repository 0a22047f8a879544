/*
 * Binds one preset to the selection callback, so a plain click handler can select it.
 */
package com.fenberex.kood.music.player.ui.equalizer

import com.fenberex.kood.music.player.playback.dsp.EqPreset

internal class SelectPresetClick(
    private val onSelectPreset: (EqPreset) -> Unit,
    private val preset: EqPreset,
) : () -> Unit {
    override fun invoke(): Unit = onSelectPreset(preset)
}
