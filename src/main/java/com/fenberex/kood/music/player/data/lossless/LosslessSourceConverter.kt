/*
 * Contract pairing a cache-path lookup by identity key with a suspending conversion of a source
 * file, which may throw IOException.
 */
package com.fenberex.kood.music.player.data.lossless

import java.io.File
import java.io.IOException

/** 转换器契约：缓存输出路径与转换。
 *  [identityKey] 为源身份键；[source] 为源文件。 */
interface LosslessSourceConverter {
    fun cacheFile(identityKey: String, format: LosslessFormat): File

    @Throws(IOException::class)
    suspend fun convert(source: File, format: LosslessFormat): File
}
