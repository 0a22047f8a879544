/*
 * Steps back via seekToPrevious, which may restart the current item instead.
 */
package com.fenberex.kood.music.player.playback

import androidx.media3.session.MediaController

internal object SeekToPreviousAction : (MediaController) -> Unit {
    override fun invoke(controller: MediaController) = controller.seekToPrevious()
}
