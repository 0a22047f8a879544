/*
 * A band-change callback that ignores both the index and the gain it receives.
 */
package com.fenberex.kood.music.player.ui.equalizer

internal object NoOpBandChange : (Int, Float) -> Unit {
    override fun invoke(
        index: Int,
        gainDb: Float,
    ): Unit = Unit
}
