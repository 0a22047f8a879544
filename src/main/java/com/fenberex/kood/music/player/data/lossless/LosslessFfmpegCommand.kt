/*
 * Builds ffmpeg arguments that overwrite the output with the source's first audio stream, encoded
 * as FLAC at compression level 5.
 */
package com.fenberex.kood.music.player.data.lossless

import java.io.File

object LosslessFfmpegCommand {
    fun arguments(source: File, output: File): List<String> = listOf(
        "-y",
        "-i", source.absolutePath,
        "-map", "0:a:0",
        "-c:a", "flac",
        "-compression_level", "5",
        output.absolutePath,
    )
}
