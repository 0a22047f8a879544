/*
 * Shared stateless zero-argument callback; invoking it does nothing at all.
 */
package com.fenberex.kood.music.player.ui.player

internal object StopAfterCurrentTrackNoOp : () -> Unit {
    override fun invoke() = Unit
}
