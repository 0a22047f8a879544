package com.fenberex.kood.music.player.data.lossless

import java.io.File
import java.security.MessageDigest

/**
 * 缓存身份：键由相对路径、大小与修改时间得出，源文件一变键就变；
 * 缓存文件以键命名，所以旧文件不再新鲜。
 */
object LosslessCachePolicy {
    fun key(relPath: String, sizeBytes: Long, modifiedAt: Long): String {
        val digest = MessageDigest.getInstance("SHA-1")
            .digest("$relPath|$sizeBytes|$modifiedAt".toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }

    /** 文件存在、非空，且文件名（去扩展名）正是 [key]。 */
    fun isFresh(file: File, key: String): Boolean =
        file.isFile && file.length() > 0L && file.nameWithoutExtension == key
}
