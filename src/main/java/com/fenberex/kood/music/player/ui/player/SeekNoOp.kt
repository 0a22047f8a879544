/*
 * Shared callback that takes a position in milliseconds and ignores it.
 */
package com.fenberex.kood.music.player.ui.player

internal object SeekNoOp : (Long) -> Unit {
    override fun invoke(positionMs: Long) = Unit
}
