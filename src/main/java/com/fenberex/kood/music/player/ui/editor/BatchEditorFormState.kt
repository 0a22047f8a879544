/*
 * Holds every field as raw text, year included, each defaulting to empty.
 */
package com.fenberex.kood.music.player.ui.editor

data class BatchEditorFormState(
    val artist: String = "",
    val album: String = "",
    val albumArtist: String = "",
    val year: String = "",
    val genre: String = "",
)
