/*
 * Supplies a shared zero-argument callback that does nothing when invoked.
 */
package com.fenberex.kood.music.player.ui.home

internal object CenterHandledNoOp : () -> Unit {
    override fun invoke() = Unit
}
