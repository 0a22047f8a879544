package com.fenberex.kood.music.player.ui.equalizer

/**
 * Ignores both strings and returns Unit; one shared instance for all callers.
 */
internal object NoOpStringPairAction : (String, String) -> Unit {
    override fun invoke(
        p1: String,
        p2: String,
    ): Unit = Unit
}
