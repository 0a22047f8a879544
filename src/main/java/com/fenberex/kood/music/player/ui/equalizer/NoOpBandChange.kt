package com.fenberex.kood.music.player.ui.equalizer

/**
 * Drops both band index and value; nothing is forwarded anywhere.
 */
internal object NoOpBandChange : (Int, Float) -> Unit {
    override fun invoke(
        p1: Int,
        p2: Float,
    ): Unit = Unit
}
