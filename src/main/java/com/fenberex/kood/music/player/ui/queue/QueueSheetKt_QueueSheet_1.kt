package com.fenberex.kood.music.player.ui.queue

/**
 * Default that maps every string to null, whatever it contains.
 */
internal object QueueSheetKt_QueueSheet_1 : (String) -> Nothing? {
    override fun invoke(it: String): Nothing? {
        return null
    }
}
