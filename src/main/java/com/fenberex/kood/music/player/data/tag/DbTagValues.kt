package com.fenberex.kood.music.player.data.tag

/**
 * 现有的标签字段值。
 *
 * title 非空；其它字段可为 null。
 */
data class DbTagValues(
    val title: String,
    val artist: String?,
    val album: String?,
    val albumArtist: String?,
    val trackNo: Int?,
    val discNo: Int?,
    val year: Int?,
    val genre: String?,
)
