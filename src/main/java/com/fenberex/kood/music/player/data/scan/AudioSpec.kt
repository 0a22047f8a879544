package com.fenberex.kood.music.player.data.scan

/**
 * [AudioProbe]'s result. `format` is the file extension (or "alac" for an
 * `.m4a` holding an ALAC track). `channels`/`bitDepth` are nullable because
 * they are only known when the header could be parsed; null means "unknown".
 */
data class AudioSpec(
    val durationMs: Long,
    val sampleRate: Int?,
    val channels: Int?,
    val bitDepth: Int?,
    val bitrate: Int?,
    val format: String,
)
