package com.fenberex.kood.music.player.data.cue

/** Result of interpreting one .cue text file. `Success` carries the
 * referenced FILE plus the album data and track list. `Unsupported` and
 * `Invalid` carry the reason the sheet was not accepted. */
sealed interface CueParseResult {
    data class Success(
        val file: String,
        val album: String?,
        val albumArtist: String?,
        val tracks: List<CueTrack>,
    ) : CueParseResult

    data class Unsupported(val reason: String) : CueParseResult
    data class Invalid(val reason: String) : CueParseResult
}
