package com.fenberex.kood.music.player.playback

import com.fenberex.kood.music.player.data.db.TrackEntity

/**
 * Pure play-range selection for a [TrackEntity]: non-CUE files play
 * whole (null → no clipping), CUE sub-tracks get their start offset and, when
 * known, their end offset.  CUE sub-tracks without a start offset are not
 * clipped either.
 */
fun clipRangeOf(track: TrackEntity): ClipRange? {
    // Matched exactly against lowercase "cue"; any other spelling plays the whole file.
    if (track.sourceType != TrackEntity.SOURCE_CUE_VIRTUAL) return null
    val startMs = track.cueStartMs ?: return null
    return ClipRange(startMs, track.cueEndMs)
}
