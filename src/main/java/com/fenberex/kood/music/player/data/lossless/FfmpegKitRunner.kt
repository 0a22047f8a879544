package com.fenberex.kood.music.player.data.lossless

import com.arthenica.ffmpegkit.FFmpegKit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 基于 FFmpegKit 的 [FfmpegRunner]；同步执行，放在 IO 线程。 */
class FfmpegKitRunner : FfmpegRunner {
    override suspend fun run(args: List<String>): FfmpegResult = withContext(Dispatchers.IO) {
        val session = FFmpegKit.executeWithArguments(args.toTypedArray())
        FfmpegResult(session.returnCode.value)
    }
}
