package com.fenberex.kood.music.player.data.lossless

import java.io.File
import java.io.IOException

/**
 * 用 FFmpeg 把 ALAC 转成 FLAC。缓存文件位于 [rootDir]/cache/flac/<键>.flac，
 * 比 [rootDir] 深两层：仓库把缓存文件的祖父目录当作缓存根，清空时连同根的上一层里的
 * lossless-src 一起删除，两者都留在 [rootDir] 之内。
 */
class FfmpegLosslessConverter(
    private val rootDir: File,
    private val runner: FfmpegRunner = FfmpegKitRunner(),
) : LosslessSourceConverter {
    override fun cacheFile(identityKey: String, format: LosslessFormat): File =
        File(rootDir, "cache/flac/$identityKey.flac")

    /** 输出写在源副本旁边；失败时删掉残缺输出并抛出。 */
    @Throws(IOException::class)
    override suspend fun convert(source: File, format: LosslessFormat): File {
        val output = File(source.parentFile, "${source.nameWithoutExtension}.flac")
        val result = runner.run(LosslessFfmpegCommand.arguments(source, output))
        if (result.returnCode != 0) {
            output.delete()
            throw IOException("FFmpeg 退出码 ${result.returnCode}")
        }
        return output
    }
}
