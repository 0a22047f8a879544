package com.fenberex.kood.music.player.data.cue

/** Track plus the end of its playback range in milliseconds, or null when unknown. */
data class CueTrackRange(
    val track: CueTrack,
    val endMs: Long?,
)
