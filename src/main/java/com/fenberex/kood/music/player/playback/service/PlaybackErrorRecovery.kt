/*
 * Reacts to a failed track by reloading it by id. If the track is unavailable or still waiting for
 * a lossless cached copy, it skips to the next queue item on the main thread. A waiting track also
 * queues the lossless conversion work. Any other failure is logged and shown as a toast.
 */
package com.fenberex.kood.music.player.playback.service

import android.util.Log
import android.widget.Toast
import androidx.media3.common.PlaybackException
import com.fenberex.kood.music.player.AppContainer
import com.fenberex.kood.music.player.data.lossless.isLosslessConvertible

/**
 * 从 [PlaybackException] 中恢复：必要时跳过当前项、队列无损转换任务、展示播放失败 Toast。
 */
internal suspend fun recoverFromPlaybackError(
    container: AppContainer,
    error: PlaybackException,
    service: PlaybackService,
    trackId: Long,
) {
    // A failed lookup or an unknown id ends recovery quietly, with no skip and no toast.
    val track = runCatching { container.database.trackDao().getById(trackId) }
        .getOrNull() ?: return
    val unavailable =
        track.isMissing || !(track.isPlayable || track.isLosslessConvertible())
    // True when the track has a lossless format but no cached file yet.
    val pendingLossless =
        container.losslessCache.losslessFormatOf(track) != null &&
            container.losslessCache.cachedFile(track) == null
    if (unavailable || pendingLossless) {
        Log.i(
            "PlaybackService",
            "Skipping item ${track.relPath} (unavailable=$unavailable)",
        )
        service.mainHandler.post {
            val p = service.player ?: return@post
            // With one item or none there is nothing to skip to, so nothing happens.
            if (p.mediaItemCount <= 1) return@post
            val before = p.currentMediaItemIndex
            // The flag marks the seek as internal while it runs, and the finally block resets it
            // even if the seek throws.
            service.internalSkipInProgress = true
            try {
                p.seekToNextMediaItem()
            } finally {
                service.internalSkipInProgress = false
            }
            // An unchanged index means there was no next item, so playback is not restarted.
            if (p.currentMediaItemIndex == before) return@post
            p.prepare()
            p.play()
            if (unavailable) {
                Toast.makeText(service, "文件无法播放，已跳过", Toast.LENGTH_SHORT).show()
            }
        }
        // Tracks that are only unavailable stop here. A failure while queueing conversion is
        // logged, not rethrown.
        if (!pendingLossless) return
        runCatching { container.losslessCache.enqueueAll() }
            .onFailure {
                Log.w(
                    "PlaybackService",
                    "Failed to queue lossless conversion",
                    it,
                )
            }
        return
    }
    Log.w("PlaybackService", "Playback failed for ${track.relPath}", error)
    val message = service.describePlaybackError(error)
    service.mainHandler.post {
        Toast.makeText(service, "播放失败：$message", Toast.LENGTH_LONG).show()
    }
}
