/*
 * Describes one track's file name, its current tag values (each nullable), its duration in
 * milliseconds and its format string.
 */
package com.fenberex.kood.music.player.ai

data class AiTrackInput(
    val fileName: String,
    val title: String?,
    val artist: String?,
    val album: String?,
    val albumArtist: String?,
    val year: String?,
    val genre: String?,
    val trackNo: String?,
    val durationMs: Long,
    val format: String
)
