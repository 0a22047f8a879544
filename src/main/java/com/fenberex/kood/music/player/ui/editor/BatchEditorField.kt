/*
 * Names the five fields of the batch editor form, one entry each.
 */
package com.fenberex.kood.music.player.ui.editor

enum class BatchEditorField {
    ARTIST,
    ALBUM,
    ALBUM_ARTIST,
    YEAR,
    GENRE,
}
