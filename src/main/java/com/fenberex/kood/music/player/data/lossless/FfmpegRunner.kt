package com.fenberex.kood.music.player.data.lossless

/** 运行一条 FFmpeg 命令；[args] 不含程序名。 */
interface FfmpegRunner {
    suspend fun run(args: List<String>): FfmpegResult
}

/** FFmpeg 的退出码；0 为成功。 */
data class FfmpegResult(val returnCode: Int)
