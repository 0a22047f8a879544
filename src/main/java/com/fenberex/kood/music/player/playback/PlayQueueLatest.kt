package com.fenberex.kood.music.player.playback

import com.fenberex.kood.music.player.data.db.TrackEntity
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin

/**
 * Latest-wins tap handling: cancel the previous still-in-flight setup, then play the new
 * queue. Failures of either step are swallowed by `runCatching`.
 */
internal suspend fun PlaybackConnection.playQueueLatest(pending: Job?, tracks: List<TrackEntity>, startIndex: Int) {
    // Wait for the earlier setup to finish cancelling so it can't overwrite this queue.
    pending?.cancelAndJoin()
    runCatching { connect() }
    runCatching { playQueue(tracks, startIndex) }
}
