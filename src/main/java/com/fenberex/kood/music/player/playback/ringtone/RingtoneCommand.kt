/*
 * Builds ffmpeg argument lists for cutting a faded ringtone clip and for drawing a waveform image,
 * and clamps and checks the chosen time range. clampToCue and selectionError work on the range
 * that export later turns into -ss/-to arguments, while fadeFilter and the two seconds formatters
 * are shared helpers. Every function is pure and the object keeps no state.
 */
package com.fenberex.kood.music.player.playback.ringtone

import java.io.File
import java.util.Locale

object RingtoneCommand {
    const val MIN_SELECTION_MS = 5_000L
    const val LONG_SELECTION_MS = 60_000L
    const val MAX_FADE_MS = 2_000
    private const val ACCENT_HEX = "9D8CFF"

    /**
     * Converts a waveform-relative range to an absolute range clamped to the
     * cue bounds (or the track duration when the cue has no end).
     */
    fun clampToCue(
        relativeStartMs: Long,
        relativeEndMs: Long,
        cueStartMs: Long,
        cueEndMs: Long?,
        durationMs: Long,
    ): LongRange {
        val cueStart = cueStartMs.coerceAtLeast(0)
        // A null cue end falls back to the track duration, and the outer clamp keeps the end at or
        // after the start. For example, cue start 10000 with no end and duration 8000 gives end
        // 10000, so any range collapses to 10000..10000.
        val cueEnd = (cueEndMs ?: durationMs.coerceAtLeast(cueStart)).coerceAtLeast(cueStart)
        val absoluteStart = (cueStart + relativeStartMs).coerceIn(cueStart, cueEnd)
        // The lower bound is absoluteStart, so the range is never inverted: cue 1000..9000 with
        // relative 3000 and 2000 gives 4000..4000.
        val absoluteEnd = (cueStart + relativeEndMs).coerceIn(absoluteStart, cueEnd)
        return absoluteStart..absoluteEnd
    }

    fun export(
        input: File,
        output: File,
        startMs: Long,
        endMs: Long,
        fadeInMs: Int,
        fadeOutMs: Int,
    ): List<String> = buildList {
        // Placed before -i, these act as input options, so the trimmed stream starts at 0, which
        // is why fadeFilter times its fades from 0.
        add("-ss"); add(seconds3(startMs))
        add("-to"); add(seconds3(endMs))
        add("-i"); add(input.absolutePath)
        // Audio only: a cover picture in the source can't be muxed into the .m4a.
        add("-map"); add("0:a:0")
        fadeFilter(startMs = startMs, endMs = endMs, fadeInMs = fadeInMs, fadeOutMs = fadeOutMs)?.let {
            add("-af"); add(it)
        }
        add("-c:a"); add("aac")
        add("-b:a"); add("192k")
        add("-ar"); add("44100")
        add("-ac"); add("2")
        add("-y"); add(output.absolutePath)
    }

    fun waveform(
        input: File,
        output: File,
        width: Int,
        height: Int,
        startMs: Long?,
        endMs: Long?,
    ): List<String> = buildList {
        if (startMs != null) {
            add("-ss")
            add(seconds3(startMs))
        }
        if (endMs != null) {
            add("-t")
            // -t takes a length, not an end time, so the start is subtracted and a negative result
            // becomes 0; start 2000 and end 7000 give "5.000".
            add(seconds3((endMs - (startMs ?: 0)).coerceAtLeast(0)))
        }
        add("-i")
        add(input.absolutePath)
        add("-filter_complex")
        add("showwavespic=s=${width}x$height:colors=#$ACCENT_HEX")
        add("-frames:v"); add("1")
        add("-y"); add(output.absolutePath)
    }

    private fun fadeFilter(startMs: Long, endMs: Long, fadeInMs: Int, fadeOutMs: Int): String? {
        val durationMs = (endMs - startMs).coerceAtLeast(0)
        // Each fade is clamped to 0..MAX_FADE_MS and then to the clip length; a requested 5000 ms
        // on a 1500 ms clip becomes 1500.
        val fadeIn = fadeInMs.coerceIn(0, MAX_FADE_MS).toLong().coerceAtMost(durationMs)
        val fadeOut = fadeOutMs.coerceIn(0, MAX_FADE_MS).toLong().coerceAtMost(durationMs)
        return buildList {
            if (fadeIn > 0) add("afade=t=in:st=0:d=${seconds1(fadeIn)}")
            if (fadeOut > 0) {
                // The fade-out ends at the clip end: duration 30000 and fade 2000 give
                // st=28.0:d=2.0. Values are rounded to tenths of a second.
                add("afade=t=out:st=${seconds1(durationMs - fadeOut)}:d=${seconds1(fadeOut)}")
            }
        }.joinToString(",").takeIf { it.isNotEmpty() }
    }

    /**
     * Locale.US keeps the decimal separator a dot whatever the device locale.
     */
    private fun seconds3(ms: Long): String = String.format(Locale.US, "%.3f", ms / 1000.0)
    private fun seconds1(ms: Long): String = String.format(Locale.US, "%.1f", ms / 1000.0)

    /** Returns an error message when the current range is not exportable. */
    fun selectionError(startMs: Long, endMs: Long): String? = when {
        endMs <= startMs -> "请选择有效的片段"
        endMs - startMs < MIN_SELECTION_MS -> "片段至少需要 5 秒"
        else -> null
    }
}
