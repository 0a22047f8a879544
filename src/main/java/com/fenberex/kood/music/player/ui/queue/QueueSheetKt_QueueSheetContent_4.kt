package com.fenberex.kood.music.player.ui.queue

private object QueueSheetKt_QueueSheetContent_4 : () -> Unit {
    /**
     * No-op default action; invoking it does nothing at all.
     */
    override fun invoke() {
    }
}
