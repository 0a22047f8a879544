/*
 * A clear callback that ignores every call and changes nothing.
 */
package com.fenberex.kood.music.player.ui.queue

internal object QueueClearNoOp : () -> Unit {
    override fun invoke() {
    }
}
