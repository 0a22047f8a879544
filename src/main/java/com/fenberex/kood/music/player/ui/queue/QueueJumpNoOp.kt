/*
 * A jump callback that ignores the index and does nothing.
 */
package com.fenberex.kood.music.player.ui.queue

internal object QueueJumpNoOp : (Int) -> Unit {
    override fun invoke(index: Int) {
    }
}
