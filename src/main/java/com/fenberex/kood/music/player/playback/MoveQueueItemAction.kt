/*
 * Reorders one entry within the controller's queue.
 */
package com.fenberex.kood.music.player.playback

import androidx.media3.session.MediaController

internal class MoveQueueItemAction(
    private val from: Int,
    private val to: Int,
) : (MediaController) -> Unit {
    override fun invoke(controller: MediaController) {
        val count = controller.mediaItemCount
        // Indices outside the queue, or a move onto itself, do nothing; e.g. from=3 with three
        // items.
        if (from !in 0 until count || to !in 0 until count || from == to) return
        controller.moveMediaItem(from, to)
    }
}
