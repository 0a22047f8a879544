/*
 * Stand-in for the FFmpegKit library (com.arthenica:ffmpeg-kit), which no registry serves.
 * Only what FfmpegKitRunner calls: FFmpegKit.executeWithArguments, FFmpegSession.returnCode and
 * ReturnCode.value. It hands the arguments to the `ffmpeg` program on the PATH (Debian package
 * ffmpeg) and reports its exit code.
 */
package com.arthenica.ffmpegkit

import java.io.File

object FFmpegKit {
    /** Runs ffmpeg with [arguments] (without the program name) and waits for it to end. */
    @JvmStatic
    fun executeWithArguments(arguments: Array<String>): FFmpegSession {
        val process = ProcessBuilder(listOf("ffmpeg", "-nostdin", "-hide_banner") + arguments)
            .redirectInput(File("/dev/null"))
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .start()
        return FFmpegSession(ReturnCode(process.waitFor()))
    }
}

class FFmpegSession(val returnCode: ReturnCode)

class ReturnCode(val value: Int)
