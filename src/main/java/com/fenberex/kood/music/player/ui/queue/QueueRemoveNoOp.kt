/*
 * A remove callback that ignores the index and leaves everything unchanged.
 */
package com.fenberex.kood.music.player.ui.queue

internal object QueueRemoveNoOp : (Int) -> Unit {
    override fun invoke(index: Int) {
    }
}
