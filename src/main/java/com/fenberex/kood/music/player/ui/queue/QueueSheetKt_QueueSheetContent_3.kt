package com.fenberex.kood.music.player.ui.queue

internal object QueueSheetKt_QueueSheetContent_3 : (Int, Int) -> Unit {
    /**
     * No-op default move callback; from and to are ignored.
     */
    override fun invoke(from: Int, to: Int) {
    }
}
