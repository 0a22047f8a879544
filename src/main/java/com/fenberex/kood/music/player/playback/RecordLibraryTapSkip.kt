package com.fenberex.kood.music.player.playback

import android.util.Log
import java.util.concurrent.CancellationException

/*
 * Best-effort skip signal: record the outgoing track as skipped when the user taps
 * another library track. Failures are logged and never break playback.
 */
internal suspend fun PlaybackConnection.recordLibraryTapSkip(
    previousId: Long?,
    previous: PlaybackConnection.OutgoingTrack,
) {
    try {
        // Without a tracker the skip is dropped.
        val tracker = skipTracker ?: return
        tracker.onUserSkip(
            trackId = previousId!!,
            positionMs = previous.positionMs,
            durationMs = previous.durationMs,
            nowMs = System.currentTimeMillis(),
        )
    } catch (e: Throwable) {
        // Rethrow cancellation so the calling coroutine still stops; every other failure is only
        // logged.
        if (e is CancellationException) throw e
        Log.w("PlaybackConnection", "Failed to record a library-tap skip", e)
    }
}
