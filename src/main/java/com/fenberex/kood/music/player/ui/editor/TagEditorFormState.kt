package com.fenberex.kood.music.player.ui.editor

/**
 * Raw, unparsed text of the eight tag fields; numbers are validated only when saving.
 */
data class TagEditorFormState(
    val title: String = "",
    val artist: String = "",
    val album: String = "",
    val albumArtist: String = "",
    val trackNo: String = "",
    val discNo: String = "",
    val year: String = "",
    val genre: String = "",
)
