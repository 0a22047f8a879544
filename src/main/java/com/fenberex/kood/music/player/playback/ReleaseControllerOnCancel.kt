/*
 * Handler that releases the controller future when invoked; the cause it receives is ignored.
 */
package com.fenberex.kood.music.player.playback

import androidx.media3.session.MediaController
import com.google.common.util.concurrent.ListenableFuture

internal class ReleaseControllerOnCancel(
    private val future: ListenableFuture<MediaController>,
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) = MediaController.releaseFuture(future)
}
