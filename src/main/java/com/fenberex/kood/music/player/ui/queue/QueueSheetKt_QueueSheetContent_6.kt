package com.fenberex.kood.music.player.ui.queue

internal object QueueSheetKt_QueueSheetContent_6 : (String) -> Nothing? {
    /**
     * Default lookup: every string maps to null, whatever its content.
     */
    override fun invoke(it: String): Nothing? {
        return null
    }
}
