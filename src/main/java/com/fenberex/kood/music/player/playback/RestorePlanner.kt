package com.fenberex.kood.music.player.playback

import com.fenberex.kood.music.player.data.db.PlaybackStateEntity
import com.fenberex.kood.music.player.data.settings.parsePlayMode

/** Where a restored queue starts: index into the restored ids, position, and play mode. */
data class RestorePlan(
    val currentIndex: Int,
    val positionMs: Long,
    val playWhenReady: Boolean,
    val playMode: PlayMode,
)

object RestorePlanner {
    /**
     * The saved current track is looked up in [validIds]; when it is gone (or none was saved) the
     * queue starts at its first track from 0. An empty [validIds] gives index -1, which restores
     * the play mode only. A restore never starts playing by itself.
     */
    fun plan(validIds: List<Long>, state: PlaybackStateEntity?): RestorePlan {
        val found = state?.currentTrackId?.let { validIds.indexOf(it) } ?: -1
        return RestorePlan(
            currentIndex = if (found >= 0 || validIds.isEmpty()) found else 0,
            positionMs = if (found >= 0) state!!.positionMs.coerceAtLeast(0L) else 0L,
            playWhenReady = false,
            playMode = parsePlayMode(state?.playMode),
        )
    }
}
