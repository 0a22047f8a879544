package com.fenberex.kood.music.player.data.cue

/**
 * Decoded `.cue` text together with the [CueEncoding] it was read from, so a
 * writer can re-encode the (possibly edited) text back to the file's original
 * encoding.
 */
data class CueText(val text: String, val encoding: CueEncoding)
