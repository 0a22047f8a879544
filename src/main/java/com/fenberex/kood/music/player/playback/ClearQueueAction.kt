/*
 * Empties the controller's queue, stopping playback first and then removing every media item.
 */
package com.fenberex.kood.music.player.playback

import androidx.media3.session.MediaController

internal object ClearQueueAction : (MediaController) -> Unit {
    override fun invoke(controller: MediaController) {
        controller.stop()
        controller.clearMediaItems()
    }
}
