/*
 * Replaces the whole queue with items and starts playing entry index from position zero.
 */
package com.fenberex.kood.music.player.playback

import androidx.media3.common.MediaItem
import androidx.media3.session.MediaController

internal class PlayQueueAction(
    private val items: List<MediaItem>,
    private val index: Int,
) : (MediaController) -> Unit {
    override fun invoke(controller: MediaController) {
        controller.setMediaItems(items, index, 0L)
        // Prepare follows setMediaItems so the new queue is loaded before play().
        controller.prepare()
        controller.play()
    }
}
