/*
 * Names the tag fields that an update can set or explicitly clear.
 */
package com.fenberex.kood.music.player.data.tag

enum class TagField {
    TITLE, ARTIST, ALBUM, ALBUM_ARTIST, TRACK_NO, DISC_NO, YEAR, GENRE
}
