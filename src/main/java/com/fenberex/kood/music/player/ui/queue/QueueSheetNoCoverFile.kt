/*
 * A cover file lookup that returns null for any art hash it is given.
 */
package com.fenberex.kood.music.player.ui.queue

internal object QueueSheetNoCoverFile : (String) -> Nothing? {
    override fun invoke(artHash: String): Nothing? {
        return null
    }
}
