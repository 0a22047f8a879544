package com.fenberex.kood.music.player.ui.player

/**
 * Stateless (Long) -> Unit no-op; the position argument is always ignored.
 */
internal object PlayerScreenContentLongNoOp7 : (Long) -> Unit {
    override fun invoke(positionMs: Long) = Unit
}
