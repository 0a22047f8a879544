/*
 * Seeks within the current item to a position in milliseconds.
 */
package com.fenberex.kood.music.player.playback

import androidx.media3.session.MediaController

internal class SeekToAction(private val ms: Long) : (MediaController) -> Unit {
    override fun invoke(controller: MediaController) = controller.seekTo(ms)
}
