package com.fenberex.kood.music.player.data.tag

import kotlinx.serialization.Serializable

/**
 * The tags of one audio file. Its JSON is what the native tag library reads and writes; a null
 * field means the file has no such tag.
 */
@Serializable
data class TagData(
    val title: String? = null,
    val artist: String? = null,
    val album: String? = null,
    val albumArtist: String? = null,
    val genre: String? = null,
    val year: Int? = null,
    val trackNo: Int? = null,
    val discNo: Int? = null,
    val hasArtwork: Boolean = false,
    val lyrics: String? = null,
)
