/*
 * Holds one track's proposed metadata, every field nullable, plus a confidence score and a note.
 */
package com.fenberex.kood.music.player.ai

data class AiSuggestion(
    val title: String?,
    val artist: String?,
    val album: String?,
    val albumArtist: String?,
    val year: String?,
    val genre: String?,
    val trackNo: String?,
    val confidence: Double?,
    val note: String?
)
