/*
 * Moves the controller on to the following queue item.
 */
package com.fenberex.kood.music.player.playback

import androidx.media3.session.MediaController

internal object SeekToNextAction : (MediaController) -> Unit {
    override fun invoke(controller: MediaController) = controller.seekToNextMediaItem()
}
