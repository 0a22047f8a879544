/*
 * A cover file lookup that returns null for every art hash.
 */
package com.fenberex.kood.music.player.ui.queue

internal object QueueContentNoCoverFile : (String) -> Nothing? {
    override fun invoke(artHash: String): Nothing? {
        return null
    }
}
