/*
 * Starts playback from the beginning of a chosen queue entry.
 */
package com.fenberex.kood.music.player.playback

import androidx.media3.common.Player
import androidx.media3.session.MediaController

internal class JumpToQueueItemAction(private val index: Int) : (MediaController) -> Unit {
    override fun invoke(controller: MediaController) {
        // An index outside the current queue is ignored, and an idle player is prepared before
        // seeking and playing.
        if (index !in 0 until controller.mediaItemCount) return
        if (controller.playbackState == Player.STATE_IDLE) controller.prepare()
        controller.seekTo(index, 0L)
        controller.play()
    }
}
