/*
 * A move callback that ignores both positions and never changes anything.
 */
package com.fenberex.kood.music.player.ui.queue

internal object QueueMoveNoOp : (Int, Int) -> Unit {
    override fun invoke(from: Int, to: Int) {
    }
}
