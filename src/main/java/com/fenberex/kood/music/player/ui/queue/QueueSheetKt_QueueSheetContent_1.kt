package com.fenberex.kood.music.player.ui.queue

/**
 * No-op default index callback; the index is ignored.
 */
internal object QueueSheetKt_QueueSheetContent_1 : (Int) -> Unit {
    override fun invoke(it: Int) {
    }
}
