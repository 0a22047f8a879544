/*
 * Fixes a band index, so a slider callback that passes only the gain also reports which band
 * changed.
 */
package com.fenberex.kood.music.player.ui.equalizer

internal class BandChangeListener(
    private val onBandChange: (Int, Float) -> Unit,
    private val index: Int,
) : (Float) -> Unit {
    override fun invoke(gainDb: Float): Unit = onBandChange(index, gainDb)
}
