package com.fenberex.kood.music.player.data.cue

/** One parsed track, with its start time in milliseconds. */
data class CueTrack(
    val number: Int,
    val title: String?,
    val performer: String?,
    val startMs: Long,
)
