/*
 * A preset-selection callback that discards the preset it is given and does nothing else.
 */
package com.fenberex.kood.music.player.ui.equalizer

import com.fenberex.kood.music.player.playback.dsp.EqPreset

internal object NoOpPresetSelect : (EqPreset) -> Unit {
    override fun invoke(preset: EqPreset): Unit = Unit
}
