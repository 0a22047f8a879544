package com.fenberex.kood.music.player.data.cue

/**
 * Replacement text for a region's TRACK-level tags. A null field is left untouched;
 * a non-null field that is blank (or whitespace-only) removes the tag line.
 */
data class CueTrackEdit(
    val title: String? = null,
    val artist: String? = null,
)
