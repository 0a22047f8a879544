/*
 * Holds a requested tag edit; each field defaults to null, false or an empty set, so callers pass
 * only what applies.
 */
package com.fenberex.kood.music.player.data.tag

data class TagUpdate(
    val title: String? = null,
    val artist: String? = null,
    val album: String? = null,
    val albumArtist: String? = null,
    val trackNo: Int? = null,
    val discNo: Int? = null,
    val year: Int? = null,
    val genre: String? = null,
    val coverJpeg: ByteArray? = null,
    val removeCover: Boolean = false,
    val clearFields: Set<TagField> = emptySet(),
)
