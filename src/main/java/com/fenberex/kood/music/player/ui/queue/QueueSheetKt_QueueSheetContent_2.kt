package com.fenberex.kood.music.player.ui.queue

internal object QueueSheetKt_QueueSheetContent_2 : (Int) -> Unit {
    /**
     * No-op default index callback; calls have no effect.
     */
    override fun invoke(it: Int) {
    }
}
