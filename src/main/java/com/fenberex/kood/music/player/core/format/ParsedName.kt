/*
 * Holds the title and the optional artist that FileNameParser derives from a file name.
 */
package com.fenberex.kood.music.player.core.format

data class ParsedName(
    val title: String,
    val artist: String?,
)
