/*
 * Renders a waveform PNG for an audio file by passing the optional start and end times to
 * RingtoneCommand.waveform and running the resulting arguments. The output file is checked before
 * it is returned.
 */
package com.fenberex.kood.music.player.playback.ringtone

import com.fenberex.kood.music.player.data.lossless.FfmpegRunner
import java.io.File
import java.io.IOException

/**
 * 用 FFmpeg 为音频生成波形 PNG。
 */
class WaveformGenerator(
    private val runner: FfmpegRunner,
    private val outputDir: File,
) {
    companion object {
        const val DEFAULT_WIDTH = 800
        const val DEFAULT_HEIGHT = 160
    }

    /** 返回生成的 PNG 文件，失败抛异常。 */
    suspend fun generate(
        input: File,
        startMs: Long?,
        endMs: Long?,
        width: Int = DEFAULT_WIDTH,
        height: Int = DEFAULT_HEIGHT,
    ): File {
        // The nanosecond timestamp gives each call its own file name in the shared output
        // directory.
        val out = File(outputDir, "waveform-${System.nanoTime()}.png")
        out.parentFile?.mkdirs()
        val args = RingtoneCommand.waveform(input, out, width, height, startMs, endMs)
        val result = runner.run(args)
        // A zero return code is not enough on its own: a missing or empty file also counts as
        // failure, and any leftover file is deleted before the IOException is thrown.
        if (result.returnCode != 0 || !out.isFile || out.length() == 0L) {
            out.delete()
            throw IOException("波形生成失败")
        }
        return out
    }
}
