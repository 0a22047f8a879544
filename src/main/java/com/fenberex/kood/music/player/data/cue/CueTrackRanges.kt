/*
 * Gives each CUE track an end time taken from the next kept track's start, clipped to the total
 * duration when that is positive. Tracks starting at or past the duration are dropped first, so
 * the last kept track gets a null end. A zero or negative duration drops nothing and clips
 * nothing.
 */
package com.fenberex.kood.music.player.data.cue

fun cueTrackRanges(tracks: List<CueTrack>, totalDurationMs: Long): List<CueTrackRange> {
    val usableDuration = totalDurationMs.takeIf { it > 0 }
    // Starts 0, 180000 and 400000 with a duration of 300000 keep two tracks, ending at 180000 and
    // null.
    val usableTracks = tracks
        .filter { usableDuration == null || it.startMs < usableDuration }
    return usableTracks
        .mapIndexed { index, track ->
            val next = usableTracks.getOrNull(index + 1)
            val rawEnd = next?.startMs
            CueTrackRange(
                track = track,
                endMs = when {
                    rawEnd == null -> null
                    usableDuration == null -> rawEnd
                    else -> minOf(rawEnd, usableDuration)
                }
            )
        }
}
