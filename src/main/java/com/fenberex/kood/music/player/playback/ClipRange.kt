package com.fenberex.kood.music.player.playback

/**
 * Play range for an item.  [startMs] is where playback begins within the
 * source file; [endMs] is where it stops, or `null` to play to the end of the
 * file.
 */
data class ClipRange(val startMs: Long, val endMs: Long?)
