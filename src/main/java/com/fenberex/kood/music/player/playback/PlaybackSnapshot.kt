package com.fenberex.kood.music.player.playback

/** Immutable snapshot of playback state, for UI binding. */
data class PlaybackSnapshot(
    val isPlaying: Boolean,
    val positionMs: Long,
    val durationMs: Long,
    val mediaId: String?,
    val title: String?,
    val artist: String?,
    /** Full play queue of track ids. */
    val queue: List<Long> = emptyList(),
    /** Index of current track inside [queue]; -1 by default. */
    val currentIndex: Int = -1,
) {
    /** The current item's track id; null when there is no item or its media id is not numeric. */
    val currentTrackId: Long? get() = mediaId?.toLongOrNull()

    /**
     * from coerces only position and duration to at least 0; position may still exceed duration,
     * and currentIndex is passed through unchecked.
     */
    companion object {
        /**
         * Starting value; currentIndex -1 matches the default and lies outside any queue,
         * including an empty one.
         */
        val EMPTY = PlaybackSnapshot(
            isPlaying = false,
            positionMs = 0L,
            durationMs = 0L,
            mediaId = null,
            title = null,
            artist = null,
            queue = emptyList(),
            currentIndex = -1,
        )

        /**
         * Safe factory that clamps [positionMs] and [durationMs] to >= 0.
         */
        fun from(
            isPlaying: Boolean,
            positionMs: Long,
            durationMs: Long,
            mediaId: String?,
            title: String?,
            artist: String?,
            queue: List<Long> = emptyList(),
            currentIndex: Int = -1,
        ): PlaybackSnapshot = PlaybackSnapshot(
            isPlaying = isPlaying,
            positionMs = positionMs.coerceAtLeast(0L),
            durationMs = durationMs.coerceAtLeast(0L),
            mediaId = mediaId,
            title = title,
            artist = artist,
            queue = queue,
            currentIndex = currentIndex,
        )
    }
}
