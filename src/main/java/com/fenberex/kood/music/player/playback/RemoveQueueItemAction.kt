/*
 * Removes one entry from the controller's queue.
 */
package com.fenberex.kood.music.player.playback

import androidx.media3.session.MediaController

internal class RemoveQueueItemAction(private val index: Int) : (MediaController) -> Unit {
    override fun invoke(controller: MediaController) {
        // An index outside the current item count does nothing; e.g. index 2 with two items.
        if (index !in 0 until controller.mediaItemCount) return
        controller.removeMediaItem(index)
    }
}
