package com.fenberex.kood.music.player.playback

import androidx.media3.session.MediaController

/**
 * Loads a [PlaybackConnection.RestoredPlayback] into the controller at the saved spot, or applies the play mode
 * only. No-op if another queue already landed meanwhile (controller gained items or was swapped).
 */
internal fun PlaybackConnection.applyRestoredQueue(
    newController: MediaController,
    restored: PlaybackConnection.RestoredPlayback,
) {
    // A different controller or a non-empty queue means newer playback arrived, and restoring
    // would overwrite it.
    if (controller !== newController || newController.mediaItemCount != 0) return
    val plan = restored.plan
    if (plan == null || restored.items.isEmpty() || plan.currentIndex !in restored.items.indices) {
        // Nothing saved, or the saved queue/index is unusable — just keep the chosen play mode.
        applyPlayMode(newController, restored.fallbackMode)
        return
    }
    // Items are set before prepare so the player starts at the saved index and position.
    newController.setMediaItems(restored.items, plan.currentIndex, plan.positionMs)
    newController.playWhenReady = plan.playWhenReady
    newController.prepare()
    applyPlayMode(newController, plan.playMode)
}
