/*
 * Switches between playing and paused depending on isPlaying.
 */
package com.fenberex.kood.music.player.playback

import androidx.media3.common.Player
import androidx.media3.session.MediaController

internal object TogglePlayPauseAction : (MediaController) -> Unit {
    override fun invoke(controller: MediaController) {
        if (controller.isPlaying) {
            controller.pause()
        } else {
            // An idle player has nothing prepared, so it is prepared first; otherwise play() alone
            // would not start sound.
            if (controller.playbackState == Player.STATE_IDLE) controller.prepare()
            controller.play()
        }
    }
}
