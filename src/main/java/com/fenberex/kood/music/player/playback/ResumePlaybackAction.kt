/*
 * Asks the controller to resume playing its current queue.
 */
package com.fenberex.kood.music.player.playback

import androidx.media3.session.MediaController

internal object ResumePlaybackAction : (MediaController) -> Unit {
    override fun invoke(controller: MediaController) = controller.play()
}
