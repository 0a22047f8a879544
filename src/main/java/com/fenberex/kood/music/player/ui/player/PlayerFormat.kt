/*
 * Turns positions and track metadata into display text, passing clock text to formatDuration.
 * Remaining time gets a leading minus, and the spec joins an upper-cased format with bit depth and
 * sample rate, giving null when the track is null or none of these is set.
 */
package com.fenberex.kood.music.player.ui.player

import com.fenberex.kood.music.player.data.db.TrackEntity
import com.fenberex.kood.music.player.ui.home.formatDuration

import java.util.Locale

fun formatElapsedTime(positionMs: Long): String = formatDuration(positionMs)

fun formatRemainingTime(
    positionMs: Long,
    durationMs: Long,
): String {
    if (durationMs <= 0L) return "-0:00"
    // Position 250000 of 200000 gives 0, and a negative position counts as 0.
    val remaining = (durationMs - positionMs.coerceAtLeast(0L)).coerceIn(0L, durationMs)
    return "-${formatDuration(remaining)}"
}

fun formatSpec(track: TrackEntity?): String? {
    if (track == null) return null
    val parts = mutableListOf<String>()
    track.format?.takeIf { it.isNotBlank() }?.let { parts += it.uppercase(Locale.US) }
    when {
        track.bitDepth != null && track.sampleRate != null -> parts += "${track.bitDepth}bit/${formatSampleRateKhz(track.sampleRate)}"
        track.bitDepth != null -> parts += "${track.bitDepth}bit"
        track.sampleRate != null -> parts += formatSampleRateKhz(track.sampleRate)
    }
    return parts.joinToString(" ").takeIf { it.isNotEmpty() }
}

fun formatSampleRateKhz(rate: Int): String {
    val k = rate / 1000.0
    // 44100 gives 44.1kHz, and 48000 gives 48kHz.
    val text = if (rate % 1000 == 0) (rate / 1000).toString() else k.toString().removeSuffix(".0")
    return "${text}kHz"
}
